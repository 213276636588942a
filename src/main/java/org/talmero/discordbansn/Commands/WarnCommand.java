/*
 * Handles a three-level warning command for Minecraft players: each warn is stored as a row in a
 * warns table and announced in game and in a Discord channel. onCommand parses the arguments and
 * hands off to one of three static handlers. The handlers share the static database manager and
 * JDA client set by the constructor, so the constructor must run before any handler is called.
 * Yellow and orange warns carry an expiry time, while red warns are stored with an unwarn_time of
 * 0. A third orange warn triggers handleRedWarn and deletes the player's orange rows; a third red
 * warn deletes all of the player's warns, records a ban and kicks the player if online.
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
import java.sql.Statement;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;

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
import org.talmero.discordbansn.Managers.databaseManager;
import org.talmero.discordbansn.Managers.parseDuration;

/**
 * Bukkit command executor whose handlers are public and static, so they can also be called with a
 * sender name instead of a CommandSender. getSender resolves the name back to a sender, and every
 * message to that sender is guarded by a null check.
 */
public class WarnCommand implements CommandExecutor {
    /**
     * Shared by every instance and by the static handlers; each new WarnCommand overwrites it, so
     * the manager from the last constructed instance is the one used.
     */
    public static databaseManager DatabaseManager;
    /**
     * Used only to find the announcement channel; linked Discord users are looked up through
     * DiscordUtil.getJda() instead, a separate client reference.
     */
    private static JDA jda;
    /**
     * Stores both collaborators in static fields; nothing else in this class sets them, so a
     * handler called before any construction dereferences null.
     */
    public WarnCommand(databaseManager databaseManager, JDA JDA) {
        DatabaseManager = databaseManager;
        jda = JDA;
    }

    /**
     * Expected layout is type, player name, then either a duration and a reason (yellow, orange)
     * or just a reason (red). Always returns true, so Bukkit never prints the command's own usage
     * text; errors go out as configured messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Three arguments is the minimum for any type. Red needs only the type, the player and one
        // reason word, while yellow and orange are checked again below for a fourth argument.
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("warn-usage"));
            return true;
        }

        // The name is passed on exactly as typed; nothing here checks that such a player has ever
        // joined.
        String player = args[1];

        switch (args[0].toLowerCase()) {
            case "yellow":
                // Joins everything after the duration into the reason, e.g. [yellow, Steve, X,
                // too, loud] gives "too loud". With exactly three arguments, copyOfRange(args, 3,
                // 3) returns an empty array rather than throwing, so the length check that follows
                // still runs and rejects the missing reason.
                String yellowReason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("warn-usage"));
                    return true;
                }
                handleYellowWarn(sender.getName(), player, args[2], yellowReason);
                break;
            case "orange":
                String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("warn-usage"));
                    return true;
                }
                handleOrangeWarn(sender.getName(), player, args[2], reason);
                break;
            case "red":
                // Red warns take no duration, so the reason starts at index 2: [red, Steve,
                // griefing, spawn] gives "griefing spawn".
                String redReason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("warn-usage"));
                    return true;
                }
                handleRedWarn(sender.getName(), player, redReason);
                break;
            // Unknown type keywords land here; this message is sent without the red colour prefix
            // the other errors use.
            default:
                sender.sendMessage(DiscordBansN.config.getString("warn-invalid-type"));
        }

        return true;
    }

    /**
     * Records a yellow warn that expires after the given duration and announces it. The raw
     * duration text is kept in timenoformat next to the computed expiry; only the yellow insert
     * stores that column.
     */
    public static void handleYellowWarn(String sendername, String player, String duration, String reason) {
        CommandSender sender = DiscordBansN.getSender(sendername);
        // -1 is the parse-failure value checked below. unwarnTime is computed before that check,
        // but it is only used once parsing has succeeded.
        long warnDuration = parseDuration.ParseDuration(duration);
        long unwarnTime = System.currentTimeMillis() + warnDuration;
        if (warnDuration == -1) {
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-time-format-error"));
            }
            return;
        }

        // Try-with-resources closes the connection and statement. RETURN_GENERATED_KEYS lets the
        // new row's id be read back for the messages and embed.
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement tempwarnStatement = connection.prepareStatement("INSERT INTO warns (player, admin, reason, unwarn_time, type, timenoformat) VALUES (?, ?, ?, ?, 'yellow', ?)", Statement.RETURN_GENERATED_KEYS)) {
            tempwarnStatement.setString(1, player);
            tempwarnStatement.setString(2, sendername);
            tempwarnStatement.setString(3, reason);
            tempwarnStatement.setLong(4, unwarnTime);
            tempwarnStatement.setString(5, duration);
            tempwarnStatement.executeUpdate();

            // Stays -1 if the driver returns no key, and then -1 is what the player, the sender
            // and the Discord embed show as the warn id.
            int generatedId = -1;
            try (ResultSet generatedKeys = tempwarnStatement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    generatedId = generatedKeys.getInt(1);
                }
            }

            // getPlayerExact matches the full name only, so a warn for an offline or differently
            // spelled name is still stored, but no player message is sent.
            Player warnedPlayer = Bukkit.getPlayerExact(player);
            if (warnedPlayer != null && warnedPlayer.isOnline()) {
                warnedPlayer.sendMessage(ChatColor.YELLOW + DiscordBansN.config.getString("ywarn-player-message").replace("$reason$", reason).replace("$admin$", sendername).replace("$id$", String.valueOf(generatedId)));
            }
            if (sender != null) {
                sender.sendMessage(ChatColor.YELLOW + DiscordBansN.config.getString("ywarn-success").replace("$player$", player).replace("$id$", String.valueOf(generatedId)));
            }

            // Converts epoch milliseconds to UTC. toEpochSecond below drops the milliseconds, e.g.
            // 1700000000123 becomes 1700000000, and the <t:...:R> markup makes Discord render that
            // as a relative time.
            OffsetDateTime unwarnTimestamp = Instant.ofEpochMilli(unwarnTime).atOffset(ZoneOffset.UTC);

            EmbedBuilder embedBuilder = new EmbedBuilder();
            embedBuilder.setColor(Color.YELLOW);
            embedBuilder.setAuthor(DiscordBansN.config.getString("ywarn-embed-title").replace("$player$", player).replace("$id$", String.valueOf(generatedId)), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
            embedBuilder.addField(DiscordBansN.config.getString("ywarn-embed-time-field"), "<t:" + unwarnTimestamp.toEpochSecond() + ":R>", true);
            embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
            embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);

            // An absent or empty channel id skips the Discord post without any message. An id that
            // matches no channel tells the sender instead.
            String channelId = DiscordBansN.config.getString("discord-channel-id");
            if (channelId != null && !channelId.isEmpty()) {
                TextChannel channel = jda.getTextChannelById(channelId);
                if (channel != null) {
                    // When DiscordSRV is available and the player's Minecraft account is linked,
                    // the post mentions the linked Discord user above the embed; in every other
                    // case the embed is posted alone. The offline-player lookup by name supplies
                    // the UUID the link manager is keyed on.
                    if (DiscordBansN.checkDiscordSRV()) {
                        String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(player).getUniqueId());
                        if (discordId != null) {
                            User user = DiscordUtil.getJda().getUserById(discordId);
                            if (user != null) {
                                // queue() sends asynchronously, so a failed send is not reported
                                // here and never reaches the SQLException handler.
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
                } else if (sender != null) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
                }
            }
        } catch (SQLException e) {
            // Any database failure skips the rest of the method, including the Discord post,
            // because the announcement code sits inside the same try block.
            e.printStackTrace();
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            }
        }
    }

    /**
     * Follows the same flow as the yellow handler, plus escalation. After this warn is stored and
     * announced, the player's orange rows are counted, and at three or more a red warn is issued
     * and all orange rows are deleted.
     */
    public static void handleOrangeWarn(String sendername, String player, String duration, String reason) {
        long warnDuration = parseDuration.ParseDuration(duration);
        long unwarnTime = System.currentTimeMillis() + warnDuration;
        CommandSender sender = DiscordBansN.getSender(sendername);
        if (warnDuration == -1) {
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-time-format-error"));
            }
            return;
        }

        // Both statements are prepared up front on one connection, but the count query runs only
        // after the insert, so the new warn is part of the total.
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement checkWarnsStatement = connection.prepareStatement("SELECT COUNT(*) FROM warns WHERE player = ? AND type = 'orange'");
             PreparedStatement tempwarnStatement = connection.prepareStatement("INSERT INTO warns (player, admin, reason, unwarn_time, type) VALUES (?, ?, ?, ?, 'orange')", Statement.RETURN_GENERATED_KEYS)) {
            tempwarnStatement.setString(1, player);
            tempwarnStatement.setString(2, sendername);
            tempwarnStatement.setString(3, reason);
            tempwarnStatement.setLong(4, unwarnTime);
            // Unlike the yellow insert, this one leaves timenoformat unset.
            tempwarnStatement.executeUpdate();

            int generatedId = -1;
            try (ResultSet generatedKeys = tempwarnStatement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    generatedId = generatedKeys.getInt(1);
                }
            }

            Player warnedPlayer = Bukkit.getPlayerExact(player);
            if (warnedPlayer != null && warnedPlayer.isOnline()) {
                warnedPlayer.sendMessage(ChatColor.GOLD + DiscordBansN.config.getString("owarn-player-message").replace("$reason$", reason).replace("$admin$", sendername).replace("$id$", String.valueOf(generatedId)));
            }
            if (sender != null) {
                sender.sendMessage(ChatColor.GOLD + DiscordBansN.config.getString("owarn-success").replace("$player$", player).replace("$id$", String.valueOf(generatedId)));
            }

            OffsetDateTime unwarnTimestamp = Instant.ofEpochMilli(unwarnTime).atOffset(ZoneOffset.UTC);

            EmbedBuilder embedBuilder = new EmbedBuilder();
            embedBuilder.setColor(Color.ORANGE);
            embedBuilder.setAuthor(DiscordBansN.config.getString("owarn-embed-title").replace("$player$", player).replace("$id$", String.valueOf(generatedId)), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
            embedBuilder.addField(DiscordBansN.config.getString("owarn-embed-time-field"), "<t:" + unwarnTimestamp.toEpochSecond() + ":R>", true);
            embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
            embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);

            String channelId = DiscordBansN.config.getString("discord-channel-id");
            if (channelId != null && !channelId.isEmpty()) {
                TextChannel channel = jda.getTextChannelById(channelId);
                if (channel != null) {
                    if (DiscordBansN.checkDiscordSRV()) {
                        String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(player).getUniqueId());
                        if (discordId != null) {
                            User user = DiscordUtil.getJda().getUserById(discordId);
                            if (user != null) {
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
                } else if (sender != null) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
                }
            }

            // Three orange warns turn into a red warn
            checkWarnsStatement.setString(1, player);
            try (ResultSet resultSet = checkWarnsStatement.executeQuery()) {
                if (resultSet.next()) {
                    // The count query has no unwarn_time condition, so any orange row still in the
                    // table counts, whether or not its expiry has passed. Two earlier rows plus
                    // this one gives 3, which escalates.
                    int warnCount = resultSet.getInt(1);
                    if (warnCount >= 3) {
                        // The red warn runs first, on its own connection and with the configured
                        // escalation reason. It can therefore trigger the three-red ban itself
                        // before the orange rows are cleared.
                        handleRedWarn(sendername, player, DiscordBansN.config.getString("owarn-give-red"));
                        // Opens a second connection while the outer one is still held. A failure
                        // here is only printed, so the red warn stays recorded even if the orange
                        // rows remain.
                        try (Connection connection1 = DatabaseManager.getConnection();
                             PreparedStatement deleteOrangeWarnsStatement = connection1.prepareStatement("DELETE FROM warns WHERE player = ? AND type = 'orange'")) {
                            deleteOrangeWarnsStatement.setString(1, player);
                            deleteOrangeWarnsStatement.executeUpdate();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            }
        }
    }


    /**
     * Records a permanent red warn (unwarn_time 0). Once the player holds three or more red rows,
     * it deletes every warn of theirs, writes a ban row and kicks them. It is called both from the
     * command and from orange escalation; in the escalation case the reason comes from
     * configuration.
     */
    public static void handleRedWarn(String sendername, String player, String reason) {
        int generatedId = -1;
        CommandSender sender = DiscordBansN.getSender(sendername);
        // All three selects are prepared before the insert but executed only after it, so the red
        // count includes the warn just added.
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement selectRedWarnsStatement = connection.prepareStatement("SELECT id FROM warns WHERE player = ? AND type = 'red'");
             PreparedStatement selectOrangeWarnsStatement = connection.prepareStatement("SELECT id FROM warns WHERE player = ? AND type = 'orange'");
             PreparedStatement selectYellowWarnsStatement = connection.prepareStatement("SELECT id FROM warns WHERE player = ? AND type = 'yellow'");
             PreparedStatement redWarnStatement = connection.prepareStatement("INSERT INTO warns (player, admin, reason, unwarn_time, type) VALUES (?, ?, ?, 0, 'red')", Statement.RETURN_GENERATED_KEYS)) {

            selectRedWarnsStatement.setString(1, player);
            selectOrangeWarnsStatement.setString(1, player);
            selectYellowWarnsStatement.setString(1, player);

            redWarnStatement.setString(1, player);
            redWarnStatement.setString(2, sendername);
            redWarnStatement.setString(3, reason);
            redWarnStatement.executeUpdate();

            // generatedId keeps its initial -1 if no key comes back.
            try (ResultSet generatedKeys = redWarnStatement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    generatedId = generatedKeys.getInt(1);
                }
            }

            Player warnedPlayer = Bukkit.getPlayerExact(player);
            if (warnedPlayer != null && warnedPlayer.isOnline()) {
                warnedPlayer.sendMessage(ChatColor.RED + DiscordBansN.config.getString("rwarn-player-message").replace("$reason$", reason).replace("$admin$", sendername).replace("$id$", String.valueOf(generatedId)));

            }
            if (sender != null) {
                // Unlike the yellow and orange success messages, this one also fills in $reason$.
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("rwarn-success").replace("$reason$", reason).replace("$player$", player).replace("$id$", String.valueOf(generatedId)));
            }

            // No time field is added, since red warns have no expiry.
            EmbedBuilder embedBuilder = new EmbedBuilder();
            embedBuilder.setColor(Color.RED);
            embedBuilder.setAuthor(DiscordBansN.config.getString("rwarn-embed-title").replace("$player$", player).replace("$id$", String.valueOf(generatedId)), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
            embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
            embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);

            String channelId = DiscordBansN.config.getString("discord-channel-id");
            if (channelId != null && !channelId.isEmpty()) {
                TextChannel channel = jda.getTextChannelById(channelId);
                if (channel != null) {
                    if (DiscordBansN.checkDiscordSRV()) {
                        String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(player).getUniqueId());
                        if (discordId != null) {
                            User user = DiscordUtil.getJda().getUserById(discordId);
                            if (user != null) {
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
                } else if (sender != null) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
                }
            }

            // Three red warns clear all warns and ban the player
            try (ResultSet redResultSet = selectRedWarnsStatement.executeQuery()) {
                // Counts rows by stepping through the result set. For example, two earlier reds
                // plus this one gives 3, which enters the ban branch.
                int redWarnCount = 0;
                while (redResultSet.next()) {
                    redWarnCount++;
                }

                if (redWarnCount >= 3) {
                    // Runs the same query again to walk the ids for deletion. Executing a
                    // PreparedStatement again closes its previous result set, which has already
                    // been read to the end by this point.
                    try (ResultSet resultSet = selectRedWarnsStatement.executeQuery()) {
                        while (resultSet.next()) {
                            int warnId = resultSet.getInt("id");
                            // Deletes each row by id with its own short-lived statement, on the
                            // same connection as the selects.
                            try (PreparedStatement deleteRedWarnStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
                                deleteRedWarnStatement.setInt(1, warnId);
                                deleteRedWarnStatement.executeUpdate();
                            }
                        }

                        // Orange and yellow rows are removed the same way, so after the ban the
                        // player has no warns of any type left.
                        try (ResultSet orangeResultSet = selectOrangeWarnsStatement.executeQuery()) {
                            while (orangeResultSet.next()) {
                                int warnId = orangeResultSet.getInt("id");
                                try (PreparedStatement deleteOrangeWarnStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
                                    deleteOrangeWarnStatement.setInt(1, warnId);
                                    deleteOrangeWarnStatement.executeUpdate();
                                }
                            }
                        }

                        try (ResultSet yellowResultSet = selectYellowWarnsStatement.executeQuery()) {
                            while (yellowResultSet.next()) {
                                int warnId = yellowResultSet.getInt("id");
                                try (PreparedStatement deleteYellowWarnStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
                                    deleteYellowWarnStatement.setInt(1, warnId);
                                    deleteYellowWarnStatement.executeUpdate();
                                }
                            }
                        }
                        // The Discord ban notice is attributed to CONSOLE, while the bans row
                        // below records the admin who issued the final red warn.
                        BanCommand.sendBanToDiscord(player, DiscordBansN.config.getString("rwarn-reason-ban"), "CONSOLE");
                        // The bans row stores only player, admin and reason; no end time is
                        // written here.
                        try (PreparedStatement banStatement = connection.prepareStatement("INSERT INTO bans (player, admin, reason) VALUES (?, ?, ?)")) {
                            banStatement.setString(1, player);
                            banStatement.setString(2, sendername);
                            banStatement.setString(3, DiscordBansN.config.getString("rwarn-reason-ban"));
                            banStatement.executeUpdate();
                        }
                        if (warnedPlayer != null && warnedPlayer.isOnline()) {
                            // runTask defers the kick to the server's main thread on a later tick,
                            // where Bukkit expects player kicks to happen. The plugin is looked up
                            // by name, and the kick text fills $admin$ and $reason$, with the
                            // configured ban reason as the reason.
                            Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("DiscordBansN"), () ->
                                    warnedPlayer.kick(Component.text(DiscordBansN.config.getString("ban-kick-message").replace("$admin$", sendername).replace("$reason$", DiscordBansN.config.getString("rwarn-reason-ban")))));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // A database error anywhere in this method, including the deletes and the ban insert,
            // ends it here with a stack trace and the configured error message to the sender.
            e.printStackTrace();
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            }
        }
    }
}
