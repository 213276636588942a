/*
 * Temporarily bans a player by name: the command validates arguments and duration, refuses if
 * BanCommand reports an existing temp ban or ban, and otherwise calls tempbanPlayer. tempbanPlayer
 * turns the duration into an absolute unban time, inserts a tempbans row, confirms to the admin,
 * kicks the player if online and posts an embed to the configured Discord channel. Its database
 * manager, JDA client and plugin are static fields set by the constructor, so tempbanPlayer needs
 * an instance to have been created first.
 */
package org.talmero.discordbansn.Commands;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.util.DiscordUtil;

import java.awt.Color;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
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
import org.talmero.discordbansn.Managers.BanInfo;
import org.talmero.discordbansn.Managers.databaseManager;
import org.talmero.discordbansn.Managers.parseDuration;

public class TempBanCommand implements CommandExecutor {
    private static databaseManager DatabaseManager;
    private static JDA jda;
    private static DiscordBansN plugin;
    public TempBanCommand(databaseManager DatabaseManager, JDA jda, DiscordBansN plugin) {
        this.DatabaseManager = DatabaseManager;
        this.jda = jda;
        this.plugin = plugin;
    }
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Three arguments are required, so a reason of at least one word is mandatory; a short
        // command gets the configured usage text rather than Bukkit's.
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("tempban-usage"));
            return true;
        }

        String playername = args[0];
        String durationString = args[1];
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        // -1 marks an unreadable duration; any other value is used as milliseconds.
        long banDuration = parseDuration.ParseDuration(durationString);
        if (banDuration == -1) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-time-format-error"));
            return true;
        }
        Optional<BanInfo> tempbanInfo = BanCommand.checktempBan(playername);
        Optional<BanInfo> banInfo = BanCommand.checkBan(playername);
        // Both lookups must be empty; either a temp ban or a permanent ban sends
        // player-already-banned.
        if (!tempbanInfo.isPresent() && !banInfo.isPresent()) {
            tempbanPlayer(sender.getName(), banDuration,playername,reason, durationString);
            return true;
        } else {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("player-already-banned").replace("$player$", playername));
            return true;
        }
    }
    /**
     * The unban time is computed here, so callers pass a length in milliseconds, not a timestamp;
     * 86,400,000 gives an unban time one day from now.
     */
    public static void tempbanPlayer(String sendername, long banDuration, String playername, String reason, String durationString) {
        long unbanTime = System.currentTimeMillis() + banDuration;
        CommandSender sender = DiscordBansN.getSender(sendername);
        // The connection and the statement are both closed by the try block, including when the
        // insert throws.
        try (var connection = DatabaseManager.getConnection();
             var tempbanStatement = connection.prepareStatement("INSERT INTO tempbans (player, admin, reason, unban_time) VALUES (?, ?, ?, ?)")) {
            tempbanStatement.setString(1, playername);
            tempbanStatement.setString(2, sendername);
            tempbanStatement.setString(3, reason);
            tempbanStatement.setLong(4, unbanTime);
            tempbanStatement.executeUpdate();
            if (sender !=null){
                sender.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("tempban-successfully-banned").replace("$player$", playername).replace("$reason$", reason).replace("$time$", durationString));
            }
            Player minecraftPlayer = Bukkit.getPlayerExact(playername);
            if (minecraftPlayer != null && minecraftPlayer.isOnline()) {
                // runTask defers the kick to the server's main thread, where Bukkit expects it;
                // the row is already stored, and the kick text fills only $admin$ and $reason$.
                Bukkit.getScheduler().runTask(plugin, () ->
                        minecraftPlayer.kick(Component.text(DiscordBansN.config.getString("ban-kick-message").replace("$admin$", sendername).replace("$reason$", reason)))
                );
            }
            OffsetDateTime unbanTimestamp = Instant.ofEpochMilli(unbanTime).atOffset(ZoneOffset.UTC);
            EmbedBuilder embedBuilder = new EmbedBuilder();
            embedBuilder.setColor(Color.decode("#75080A"));
            embedBuilder.setAuthor(DiscordBansN.config.getString("tempban-embed-title").replace("$player$", playername), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", playername));
            embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
            // toEpochSecond drops milliseconds; an unban time of 90,500 ms becomes <t:90:R>, which
            // Discord shows as a relative time.
            embedBuilder.addField(DiscordBansN.config.getString("tempban-embed-time-field"), "<t:" + unbanTimestamp.toEpochSecond() + ":R>", true);
            embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);
            String channelId = DiscordBansN.config.getString("discord-channel-id");
            if (channelId != null && !channelId.isEmpty()) {
                TextChannel channel = jda.getTextChannelById(channelId);
                if (channel != null) {
                    if (DiscordBansN.checkDiscordSRV()){
                        // A DiscordSRV link only adds a mention of the player's Discord user; no
                        // role is given here.
                        String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(playername).getUniqueId());
                        if (discordId !=null){
                            User user = DiscordUtil.getJda().getUserById(discordId);
                            if (user != null) {
                                channel.sendMessage(user.getAsMention()).addEmbeds(embedBuilder.build()).queue();
                            }
                            else {
                                channel.sendMessageEmbeds(embedBuilder.build()).queue();
                            }
                        }
                        else {
                            channel.sendMessageEmbeds(embedBuilder.build()).queue();
                        }
                    }
                    else {
                        channel.sendMessageEmbeds(embedBuilder.build()).queue();
                    }
                }
                else {
                    // An unresolved channel is reported to the admin, console included, whenever
                    // getSender found them.
                    if (sender !=null){
                        sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (sender !=null){
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            }
        }
    }
}
