/*
 * Handles the unwarn command. It takes a player name and a numeric warning id and deletes that
 * warning from the warns table only if the warning belongs to that player. The lookup and the
 * delete use two separate connections. The sender is told the outcome, and on success a green
 * embed is posted to the configured Discord channel, mentioning the linked account when DiscordSRV
 * knows one. The constructor fills static fields that the static UnWarnPlayer and
 * sendUnwarnToDiscord depend on, so an instance must be created before those are called.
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
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Managers.databaseManager;

public class UnWarnCommand implements CommandExecutor {
    /**
     * Static, shared with the static methods; set by the constructor.
     */
    private static databaseManager DatabaseManager;
    private static JDA jda;

    /**
     * Each construction overwrites the shared static fields for all callers.
     */
    public UnWarnCommand(databaseManager DatabaseManager, JDA jda) {
        this.DatabaseManager = DatabaseManager;
        this.jda = jda;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Expects exactly two arguments: the player name and the warning id.
        if (args.length != 2) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unwarn-usage"));
            return true;
        }
        String player = args[0];
        int warnid;
        try {
            // Non-numeric ids such as "abc" stop here with the must-be-number message, so
            // UnWarnPlayer always receives a parsed int.
            warnid = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unwarn-id-mustbe-number"));
            return true;
        }
        // Passes both forms of the id. For "Steve 07", warnid is 7 while warningId stays "07", so
        // chat messages show "07" and the Discord embed shows 7.
        UnWarnPlayer(warnid, player, args[1], sender.getName());
        return true;
    }

    /**
     * Checks that the warning exists for this player, deletes it on a fresh connection, and then
     * reports to the sender and to Discord.
     */
    public static void UnWarnPlayer(Integer warnid, String player, String warningId, String sendername) {
        CommandSender senderPlayer = DiscordBansN.getSender(sendername);
        try {
            // -1 marks that no matching row was found.
            int foundId = -1;
            try (Connection connection = DatabaseManager.getConnection()) {
                // Filtering on both id and player means an id that belongs to another player's
                // warning is reported as not found.
                String selectQuery = "SELECT id FROM warns WHERE id = ? AND player = ?";
                try (PreparedStatement selectStatement = connection.prepareStatement(selectQuery)) {
                    selectStatement.setInt(1, warnid);
                    selectStatement.setString(2, player);
                    try (ResultSet resultSet = selectStatement.executeQuery()) {
                        if (resultSet.next()) {
                            foundId = resultSet.getInt("id");
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                if (senderPlayer != null) {
                    senderPlayer.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
                }
                // Returning here keeps a failed lookup from going on to the delete.
                return;
            }

            if (foundId != -1) {
                // Opens a second connection; the first one was already closed by
                // try-with-resources.
                try (Connection connection = DatabaseManager.getConnection()) {
                    String deleteQuery = "DELETE FROM warns WHERE id = ? AND player = ?";
                    try (PreparedStatement deleteStatement = connection.prepareStatement(deleteQuery)) {
                        deleteStatement.setInt(1, warnid);
                        deleteStatement.setString(2, player);
                        int affectedRows =deleteStatement.executeUpdate();
                        // If the row disappeared between the lookup and the delete, zero rows are
                        // affected and the sender gets the not-found message instead of a success.
                        if (affectedRows > 0){
                            if (senderPlayer != null) {
                                senderPlayer.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("unwarn-success").replace("$id$", warningId).replace("$player$", player));
                            }
                            // foundId came from the row matched by warnid, so it is the same
                            // number as the parsed id.
                            sendUnwarnToDiscord(sendername, player, foundId);
                        }else {
                            if (senderPlayer != null) {
                                senderPlayer.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unwarn-id-not-found").replace("$id$", warningId).replace("$player$", player));

                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    if (senderPlayer != null) {
                        senderPlayer.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));

                    }
                }
            } else {
                // No row matched the id and player pair.
                if (senderPlayer != null) {
                    senderPlayer.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unwarn-id-not-found").replace("$id$", warningId).replace("$player$", player));

                }
            }
        } catch (NumberFormatException e) {
            if (senderPlayer != null) {
                senderPlayer.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unwarn-id-mustbe-number"));

            }
        }
    }

    /**
     * Builds the unwarn embed and sends it with a mention when the player's linked Discord user is
     * known, or alone otherwise. Unlike the unmute path, it changes no Discord roles.
     */
    public static void sendUnwarnToDiscord(String sendername, String player, Integer warnId) {
        EmbedBuilder embedBuilder = new EmbedBuilder();
        embedBuilder.setColor(Color.GREEN);
        // The title fills both $player$ and $id$; the id is the numeric form, so leading zeros
        // typed by the admin are dropped.
        embedBuilder.setAuthor(DiscordBansN.config.getString("unwarn-embed-title").replace("$player$", player).replace("$id$", String.valueOf(warnId)), null,
                DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
        embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);
        String channelId = DiscordBansN.config.getString("discord-channel-id");
        // When no channel id is configured, the method returns without sending anything or telling
        // the admin.
        if (channelId != null && !channelId.isEmpty()) {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                if (DiscordBansN.checkDiscordSRV()){
                    UUID playerUUID = Bukkit.getOfflinePlayer(player).getUniqueId();
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(playerUUID);
                    if (discordId != null) {
                        // A null user only removes the mention; the embed is still posted.
                        User discordUser = DiscordUtil.getJda().getUserById(discordId);
                        if (discordUser != null) {
                            channel.sendMessage(discordUser.getAsMention()).addEmbeds(embedBuilder.build()).queue();
                        } else {
                            channel.sendMessageEmbeds(embedBuilder.build()).queue();
                        }
                    }
                    else {
                        channel.sendMessageEmbeds(embedBuilder.build()).queue();
                    }
                }else {
                    channel.sendMessageEmbeds(embedBuilder.build()).queue();
                }
            }else {
              // The channel id did not resolve, so the admin is warned in-game only if they are
              // online.
              if (Bukkit.getPlayer(sendername)!= null){
                  Bukkit.getPlayer(sendername).sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
              }
            }
        }
    }
}
