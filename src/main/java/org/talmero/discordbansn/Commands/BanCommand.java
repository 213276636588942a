/*
 * Runs the ban command: it checks the arguments, refuses a player who already has a permanent or a
 * temporary ban, adds a row to the bans table, tells the sender, kicks the player on the main
 * thread if they are online, then posts an embed to the configured Discord channel. Other code can
 * call checkBan, banPlayer and sendBanToDiscord without an instance. Those methods still read the
 * static database manager, JDA and plugin, which only the constructor sets, so an instance must be
 * built before any static call. Database errors are printed and reported to the sender when there
 * is one.
 */
package org.talmero.discordbansn.Commands;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.util.DiscordUtil;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Optional;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Listener.EventListener;
import org.talmero.discordbansn.Managers.BanInfo;
import org.talmero.discordbansn.Managers.databaseManager;

public class BanCommand implements CommandExecutor {
    /**
     * Static and shared by every caller, so each new instance overwrites them and the most
     * recently constructed one wins.
     */
    private static databaseManager DatabaseManager;
    private static JDA jda;
    private static DiscordBansN plugin;
    public BanCommand(databaseManager DatabaseManager, JDA jda, DiscordBansN plugin) {
        BanCommand.DatabaseManager = DatabaseManager;
        BanCommand.jda = jda;
        BanCommand.plugin = plugin;
    }
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A player name and at least one reason word are needed, so "/ban Griefer" alone only gets
        // the usage text. Returning true keeps Bukkit from also printing the command's own usage.
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("ban-usage"));
            return true;
        }
        String playername = args[0];
        // Joins every argument after the name with single spaces: ["Griefer", "griefing", "the",
        // "spawn"] gives "griefing the spawn".
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // Either kind of existing ban blocks a new one. banPlayer does not check this itself, so
        // this is the only guard against a second bans row from this command.
        if (checktempBan(playername).isPresent() || checkBan(playername).isPresent()) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("player-already-banned").replace("$player$", playername));
            return true;
        }
        banPlayer(playername, sender, reason, sender.getName());
        return true;
    }
    /**
     * Returns the first bans row whose player matches the given string, with an empty third
     * BanInfo value. On SQLException it prints the trace and returns empty, so a database failure
     * reads as "not banned".
     */
    public static Optional<BanInfo> checkBan(String player) {
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement checkStatement = connection.prepareStatement("SELECT reason, admin FROM bans WHERE player = ?")) {
            checkStatement.setString(1, player);
            try (ResultSet resultSet = checkStatement.executeQuery()) {
                if (resultSet.next()) {
                    return Optional.of(new BanInfo(resultSet.getString("reason"), resultSet.getString("admin"), ""));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Optional.empty();
    }
    /**
     * Delegates to EventListener.checkTempBan, so temporary bans follow that method's lookup and
     * its Optional contract.
     */
    public static Optional<BanInfo> checktempBan(String player) {
        return EventListener.checkTempBan(player);
    }
    /**
     * Accepts a null sender and then sends no chat feedback, while the admin name is passed
     * separately as sendername. Callers must check for an existing ban first.
     */
    public static void banPlayer(String player, CommandSender sender, String reason, String sendername) {
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement banStatement = connection.prepareStatement("INSERT INTO bans (player, admin, reason) VALUES (?, ?, ?)")) {
            banStatement.setString(1, player);
            banStatement.setString(2, sendername);
            banStatement.setString(3, reason);
            // The insert comes before any message, kick or Discord post. If it throws, none of
            // those happen and only error-database is reported.
            banStatement.executeUpdate();
            if (sender != null) {
                sender.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("ban-successfully-baned").replace("$player$", player).replace("$reason$", reason));
            }
            // Exact-name lookup: banning "Bystand" leaves an online "Bystander" alone.
            Player minecraftPlayer = Bukkit.getPlayerExact(player);
            if (minecraftPlayer != null && minecraftPlayer.isOnline()) {
                // runTask defers the kick to the server's main thread on a later tick instead of
                // kicking inside this call.
                Bukkit.getScheduler().runTask(plugin, () ->
                        minecraftPlayer.kick(Component.text(DiscordBansN.config.getString("ban-kick-message").replace("$admin$", sendername).replace("$reason$", reason)))
                );
            }
            // Reached whenever the insert succeeded, whether or not the player was online.
            sendBanToDiscord(player, reason, sendername);
        } catch (SQLException e) {
            e.printStackTrace();
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            }
        }
    }
    /**
     * Builds a red embed: the author line is ban-embed-title and the author link is
     * general-embed-author-url, both with $player$ replaced. Reason and admin follow as two inline
     * fields.
     */
    public static void sendBanToDiscord(String player, String reason, String sendername) {
        EmbedBuilder embedBuilder = new EmbedBuilder();
        embedBuilder.setColor(Color.RED);
        embedBuilder.setAuthor(DiscordBansN.config.getString("ban-embed-title").replace("$player$", player), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
        embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
        embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);
        sendEmbedToDiscord(jda, embedBuilder, player, sendername);
    }
    // Sends the embed to the log channel, with a mention of the player when DiscordSRV links them
    static void sendEmbedToDiscord(JDA jda, EmbedBuilder embedBuilder, String player, String sendername) {
        String channelId = DiscordBansN.config.getString("discord-channel-id");
        // A missing or empty channel id skips Discord entirely without telling anyone.
        if (channelId != null && !channelId.isEmpty()) {
            TextChannel channel = jda.getTextChannelById(channelId);
            // An unknown channel is reported only to an online player named like the admin, so a
            // console admin hears nothing.
            if (channel != null) {
                if (DiscordBansN.checkDiscordSRV()) {
                    // The link is found through the UUID that Bukkit returns for the player's
                    // name.
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(player).getUniqueId());
                    if (discordId != null) {
                        // The user is looked up in DiscordSRV's JDA rather than the jda passed in.
                        // A user that this lookup doesn't find (null) gets the embed without a
                        // mention.
                        User user = DiscordUtil.getJda().getUserById(discordId);
                        if (user != null) {
                            // queue() sends asynchronously, and this method does not handle
                            // failures.
                            channel.sendMessage(user.getAsMention()).addEmbeds(embedBuilder.build()).queue();
                        } else {
                            channel.sendMessageEmbeds(embedBuilder.build()).queue();
                        }
                    } else {
                        channel.sendMessageEmbeds(embedBuilder.build()).queue();
                    }
                } else {
                    channel.sendMessageEmbeds(embedBuilder.build()).queue();
                }
            } else if (Bukkit.getPlayer(sendername) != null) {
                Bukkit.getPlayer(sendername).sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
            }
        }
    }
}
