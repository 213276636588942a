/*
 * Runs the unban command: unless both of BanCommand's lookups, checktempBan and checkBan, come
 * back empty for the player, it deletes the player's rows from the bans and tempbans tables. It
 * then tells the sender and posts a green embed with the reason and admin to Discord through
 * BanCommand.sendEmbedToDiscord. The constructor stores its database manager and JDA in static
 * fields, and the static UnbanPlayer relies on them, so an instance must be built first.
 */
package org.talmero.discordbansn.Commands;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Managers.databaseManager;

public class UnbanCommand implements CommandExecutor {
    private static databaseManager DatabaseManager;
    private static JDA jda;
    public UnbanCommand(databaseManager DatabaseManager, JDA jda) {
        UnbanCommand.DatabaseManager = DatabaseManager;
        UnbanCommand.jda = jda;
    }
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unban-usage"));
            return true;
        }
        String playername = args[0];
        // Every word after the name joins into the reason with single spaces, so args [Steve,
        // griefing, spawn] give "griefing spawn". With only the name, the configured
        // unban-no-reason text is used.
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : DiscordBansN.config.getString("unban-no-reason");
        // Both lookups must be empty for the player to count as not banned, so a player found by
        // either one goes on to the unban.
        if (BanCommand.checktempBan(playername).isEmpty() && BanCommand.checkBan(playername).isEmpty()) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unban-player-not-banned").replace("$player$", playername));
            return true;
        }
        UnbanPlayer(playername, sender, reason, sender.getName());
        return true;
    }
    public static void UnbanPlayer(String player, CommandSender sender, String reason, String sendername) {
        // Both deletes run on one connection, and try-with-resources closes it. Deleting from both
        // tables clears either kind of ban, and a table with no row for the player simply deletes
        // nothing.
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement unbanStatement = connection.prepareStatement("DELETE FROM bans WHERE player = ?");
             PreparedStatement untempbanStatement = connection.prepareStatement("DELETE FROM tempbans WHERE player = ?")) {
            unbanStatement.setString(1, player);
            unbanStatement.executeUpdate();
            untempbanStatement.setString(1, player);
            untempbanStatement.executeUpdate();
            sender.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("unban-successfully").replace("$player$", player));
            EmbedBuilder embedBuilder = new EmbedBuilder();
            embedBuilder.setColor(Color.GREEN);
            embedBuilder.setAuthor(DiscordBansN.config.getString("unban-embed-title").replace("$player$", player), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
            embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
            embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);
            BanCommand.sendEmbedToDiscord(jda, embedBuilder, player, sendername);
        } catch (SQLException e) {
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
        }
    }
}
