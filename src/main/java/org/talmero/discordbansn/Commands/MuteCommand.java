/*
 * Mutes a player by name: the in-game command turns a duration into an absolute unmute time in
 * epoch milliseconds, and mutePlayer stores the mute, confirms to the admin, posts a Discord embed
 * and tells the player. The database manager and JDA client are static fields set by the
 * constructor, so the static methods work only after a MuteCommand has been created. An existing
 * mute, found through EventListener.checkMute, stops a second insert. When DiscordSRV links the
 * player to a Discord account, the embed mentions that user and the configured mute role is
 * granted.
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

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.UserSnowflake;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Listener.EventListener;
import org.talmero.discordbansn.Managers.databaseManager;
import org.talmero.discordbansn.Managers.parseDuration;

public class MuteCommand implements CommandExecutor {
    private static databaseManager DatabaseManager;
    private static JDA jda;

    public MuteCommand(databaseManager DatabaseManager, JDA jda) {
        this.DatabaseManager = DatabaseManager;
        this.jda = jda;
    }
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false makes Bukkit print the command's usage text.
        if (args.length < 2) {
            return false;
        }

        String playername = args[0];
        String durationString = args[1];
        // Words from the third argument on form the reason; with exactly two arguments the range
        // is empty and the reason is an empty string.
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        // parseDuration reports an unreadable duration as -1; any other value is added to the
        // current time as milliseconds, so 3,600,000 gives an unmute time one hour from now.
        long muteDuration = parseDuration.ParseDuration(durationString);
        if (muteDuration == -1) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-time-format-error"));
            return true;
        }

        long unmuteTime = System.currentTimeMillis() + muteDuration;

        // Only the sender's name is passed on; mutePlayer resolves it again through getSender, and
        // the console's name maps back to the console.
        mutePlayer(playername, sender.getName(), reason, unmuteTime, durationString);
        return true;
    }
    /**
     * When discord-channel-id is missing or empty, nothing is sent and no one is told.
     */
    public static void sendMuteToDiscord(String player, String sendername , String reason, long unmuteTime ){
        EmbedBuilder embedBuilder = new EmbedBuilder();
        // toEpochSecond drops the milliseconds, so an unmute time of 90,500 ms becomes <t:90:R>,
        // which Discord renders as a relative time.
        OffsetDateTime unmuteTimestamp = Instant.ofEpochMilli(unmuteTime).atOffset(ZoneOffset.UTC);
        embedBuilder.setColor(Color.decode("#bdb12f"));
        embedBuilder.setAuthor(DiscordBansN.config.getString("mute-embed-title").replace("$player$", player), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
        embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
        embedBuilder.addField(DiscordBansN.config.getString("mute-embed-time-field"), "<t:" + unmuteTimestamp.toEpochSecond() + ":R>", true);
        embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"),sendername , true);
        String channelId = DiscordBansN.config.getString("discord-channel-id");
        if (channelId != null && !channelId.isEmpty()) {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                if (DiscordBansN.checkDiscordSRV()){
                    // The link is looked up by the UUID Bukkit reports for the name; an unlinked
                    // player gets the plain embed without a mention or role.
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(player).getUniqueId());
                    if (discordId !=null){
                        // The user comes from DiscordSRV's JDA client, while the channel and guild
                        // come from this plugin's own client.
                        User user = DiscordUtil.getJda().getUserById(discordId);
                            if (user != null) {
                                channel.sendMessage(user.getAsMention()).addEmbeds(embedBuilder.build()).queue();
                            } else {
                                channel.sendMessageEmbeds(embedBuilder.build()).queue();
                            }
                            // The role is granted in the first guild of this plugin's bot whenever
                            // the player is linked, even if the user lookup above returned null.
                            Guild guild = jda.getGuilds().getFirst();
                            if (guild != null && DiscordBansN.config.getString("mute-role-id") !=null) {
                                Role role = guild.getRoleById(DiscordBansN.config.getString("mute-role-id"));
                                if (role != null) {
                                        guild.addRoleToMember(UserSnowflake.fromId(discordId), role).queue();
                                    }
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
                // An unresolved channel is reported only to an online player with the admin's
                // name; the console gets no notice.
                if (Bukkit.getPlayer(sendername) !=null){
                    Bukkit.getPlayer(sendername).sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
                }
            }
        }
    }
    /**
     * Steps run in order: duplicate check, insert, admin confirmation, Discord notice, player
     * message. Every step after the insert runs only if the insert succeeds.
     */
    public static void mutePlayer(String playername, String sendername, String reason, long unmuteTime, String durationString) {
        CommandSender sender = DiscordBansN.getSender(sendername);
        // An existing mute returns before the insert, so nothing is stored or posted to Discord.
        if (EventListener.checkMute(playername).isPresent()){
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("mute-already-muted"));
            }
            return;
        }
        try (var connection = DatabaseManager.getConnection()) {
            var muteStatement = connection.prepareStatement("INSERT INTO mutes (player, admin, reason, unmute_time) VALUES (?, ?, ?, ?)");
            muteStatement.setString(1, playername);
            muteStatement.setString(2, sendername);
            muteStatement.setString(3, reason);
            muteStatement.setLong(4, unmuteTime);

            muteStatement.executeUpdate();

            // getSender returns null for an admin who is offline, so the confirmation is skipped.
            if (sender !=null){
                sender.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("mute-success-muted").replace("$player$", playername).replace("$reason$",reason).replace("$time$", durationString));
            }

            sendMuteToDiscord(playername, sendername, reason, unmuteTime);

            Player player = Bukkit.getPlayerExact(playername);
            if (player != null) {
                player.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("mute-player-message").replace("$admin$", sendername).replace("$reason$",reason).replace("$time$", durationString));
            }
        } catch (SQLException e) {
            if (sender !=null){
                sender.sendMessage(DiscordBansN.config.getString("error-database"));
            }
            e.printStackTrace();
        }
    }
}
