/*
 * Handles the unmute command. With exactly one argument, it finds the named player's row in the
 * mutes table, deletes it, tells the issuing sender, and posts a green embed to the configured
 * Discord channel. The constructor stores the database manager and JDA client in static fields, so
 * the static unMutePlayer and sendUnMuteToDiscord only work once an UnMuteCommand has been
 * constructed. When DiscordSRV is available and the player has a linked account, the embed
 * mentions that user. The configured mute role is also removed from them in the bot's first guild.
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
import java.util.UUID;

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
import org.talmero.discordbansn.Managers.databaseManager;

public class UnMuteCommand implements CommandExecutor {
    /**
     * Static, so it is shared by every instance and by the static methods below.
     */
    private static databaseManager DatabaseManager;
    private static JDA jda;

    /**
     * Writes into the static fields, so each new instance replaces the database manager and JDA
     * client used by all callers.
     */
    public UnMuteCommand(databaseManager DatabaseManager, JDA jda) {
        this.DatabaseManager = DatabaseManager;
        this.jda = jda;
    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any argument count other than one prints the configured usage text; returning true stops
        // Bukkit from also printing the command's own usage.
        if (args.length != 1){
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unmute-usage"));
            return true;
        }
        String player = args[0];

        // Only the sender's name is passed on; unMutePlayer turns it back into a sender through
        // DiscordBansN.getSender to send feedback.
        unMutePlayer(player, sender.getName());
        return true;
    }

    /**
     * Builds the unmute embed and picks one of three delivery paths: embed with a mention, embed
     * alone, or an in-game warning when the channel is missing.
     */
    public static void sendUnMuteToDiscord(String player, String sendername) {
        EmbedBuilder embedBuilder = new EmbedBuilder();

        embedBuilder.setColor(Color.GREEN);
        // $player$ is substituted in both the author title and the author icon URL, so the icon
        // can be a per-player image.
        embedBuilder.setAuthor(DiscordBansN.config.getString("unmute-embed-title").replace("$player$", player), null,
                DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
        embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);
        String channelId = DiscordBansN.config.getString("discord-channel-id");
        // With no channel id configured, nothing is sent and no one is told.
        if (channelId != null && !channelId.isEmpty()) {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                if (DiscordBansN.checkDiscordSRV()) {
                    // Resolves the player's UUID from the name so DiscordSRV can look up the
                    // linked Discord account.
                    UUID playerUUID = Bukkit.getOfflinePlayer(player).getUniqueId();
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(playerUUID);
                    if (discordId != null) {
                        // A null user here only drops the mention; the embed is still sent.
                        User discordUser = DiscordUtil.getJda().getUserById(discordId);
                        if (discordUser != null) {
                            channel.sendMessage(discordUser.getAsMention()).addEmbeds(embedBuilder.build()).queue();
                        } else {
                            channel.sendMessageEmbeds(embedBuilder.build()).queue();
                        }
                        // Lift the Discord mute role from the linked account
                        Guild targetGuild = jda.getGuilds().getFirst();
                        // Role removal happens only in this linked-account branch; unlinked
                        // players keep any Discord mute role.
                        if (targetGuild != null) {
                            // Skips role removal when no mute role id is configured.
                            if (DiscordBansN.config.getString("mute-role-id") != null) {
                                Role roleToRemove = targetGuild.getRoleById(DiscordBansN.config.getString("mute-role-id"));

                                if (roleToRemove != null) {
                                    // UserSnowflake.fromId targets the member by id alone, and the
                                    // removal is queued asynchronously.
                                    targetGuild.removeRoleFromMember(UserSnowflake.fromId(discordId), roleToRemove).queue();
                                }
                            }

                        }
                    }
                    else {
                        channel.sendMessageEmbeds(embedBuilder.build()).queue();
                    }
                } else {
                    channel.sendMessageEmbeds(embedBuilder.build()).queue();
                }
            } else {
                // The channel id is set but does not resolve, so the admin is warned in-game if
                // they are online.
                Player adminPlayer = Bukkit.getPlayer(sendername);
                if (adminPlayer != null) {
                    adminPlayer.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
                }
            }
        }

    }


    /**
     * Deletes the player's mute and then notifies both the sender and Discord. Nothing is posted
     * to Discord when no mute exists or the database fails.
     */
    public static void unMutePlayer(String player, String sendername) {
        CommandSender senderPlayer = DiscordBansN.getSender(sendername);

        try (Connection connection = DatabaseManager.getConnection()) {
            String selectQuery = "SELECT * FROM mutes WHERE player = ?";
            try (PreparedStatement selectStatement = connection.prepareStatement(selectQuery)) {
                selectStatement.setString(1, player);

                try (ResultSet resultSet = selectStatement.executeQuery()) {
                    // Only the first matching row is deleted, so if a player has two mute rows,
                    // one remains and the player stays muted.
                    if (resultSet.next()) {
                        int id = resultSet.getInt("id");

                        String deleteQuery = "DELETE FROM mutes WHERE id = ?";
                        try (PreparedStatement deleteStatement = connection.prepareStatement(deleteQuery)) {
                            deleteStatement.setInt(1, id);
                            deleteStatement.executeUpdate();

                            if (senderPlayer != null) {
                                senderPlayer.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("unmute-success-unmuted").replace("$player$", player));
                            }
                            // Called only after the delete ran without an exception.
                            sendUnMuteToDiscord(player, sendername);
                        }
                    } else {
                        if (senderPlayer != null) {
                            senderPlayer.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unmute-player-not-muted").replace("$player$", player));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Any SQL failure lands here, so the sender gets the generic database error and no
            // Discord message is sent.
            e.printStackTrace();
            if (senderPlayer != null) {
                senderPlayer.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            }
        }
    }
}
