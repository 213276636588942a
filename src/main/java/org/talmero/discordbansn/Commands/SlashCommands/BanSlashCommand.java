/*
 * Handles Discord slash commands that moderate players on a Bukkit server: ban, unban, mute,
 * unmute, warn, unwarn and tempban. Each branch reads its options from the interaction event and
 * requires the invoking member to hold one of the role IDs listed under that command's own config
 * key. It then checks the player's current state through static helpers of the matching in-game
 * command classes and hands the action to those classes. Every reply this class sends is
 * ephemeral, built from a config message template with $player$, $reason$, $time$ or $id$
 * placeholders substituted, and the class keeps no fields of its own.
 */
package org.talmero.discordbansn.Commands.SlashCommands;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;

import org.bukkit.Bukkit;
import org.talmero.discordbansn.Commands.BanCommand;
import org.talmero.discordbansn.Commands.MuteCommand;
import org.talmero.discordbansn.Commands.TempBanCommand;
import org.talmero.discordbansn.Commands.UnMuteCommand;
import org.talmero.discordbansn.Commands.UnWarnCommand;
import org.talmero.discordbansn.Commands.UnbanCommand;
import org.talmero.discordbansn.Commands.WarnCommand;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Listener.EventListener;
import org.talmero.discordbansn.Managers.BanInfo;
import org.talmero.discordbansn.Managers.parseDuration;

/**
 * Acts as a JDA listener; only onSlashCommandInteraction is overridden, so every other event type
 * falls through to the empty defaults of ListenerAdapter.
 */
public class BanSlashCommand extends ListenerAdapter {

    public BanSlashCommand() {
    }

    /**
     * Dispatches on the command name; a name matching none of the cases produces no reply at all.
     * Each branch returns right after its first failed check, so the interaction receives one
     * reply per path.
     */
    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
            switch (event.getName()) {
                case "ban": {
                    // Permission gate: passes only when the member is present (getMember is null
                    // outside a guild) and at least one of their role IDs appears in the
                    // configured list, so an empty list denies everyone.
                    List<String> requiredRoleIds = DiscordBansN.config.getStringList("banslash-role-id");
                    boolean hasRequiredRole = event.getMember() != null &&
                            event.getMember().getRoles().stream()
                                    .anyMatch(role -> requiredRoleIds.contains(role.getId()));
                    if (!hasRequiredRole) {
                        event.reply(DiscordBansN.config.getString("slash-no-permission"))
                                .setEphemeral(true).queue();
                        return;
                    }

                    // getOption with a mapper returns null when the option was not supplied, which
                    // the null check below turns into the missing-options reply.
                    String player = event.getOption("player", OptionMapping::getAsString);
                    String reason = event.getOption("reason", OptionMapping::getAsString);
                    String sendername = event.getUser().getName();
                    if (player == null || reason == null) {
                        event.reply(DiscordBansN.config.getString("banslash-missing")).setEphemeral(true).queue();
                        return;
                    }
                    // Both permanent and temporary ban records are looked up, so a player already
                    // under either kind is refused instead of receiving a second ban.
                    Optional<BanInfo> tempbanInfo = BanCommand.checktempBan(player);
                    Optional<BanInfo> banInfo = BanCommand.checkBan(player);
                    if (tempbanInfo.isPresent() || banInfo.isPresent()) {
                        event.reply(DiscordBansN.config.getString("player-already-banned").replace("$player$", player)).setEphemeral(true).queue();
                        return;
                    }
                    // The sender passed is the online server player whose name equals the Discord
                    // username, which Bukkit returns as null when no such player is online; the
                    // Discord username is passed separately as well.
                    BanCommand.banPlayer(player, Bukkit.getPlayer(sendername), reason, sendername);
                    // The success message substitutes the player and reason supplied in the
                    // command options.
                    event.reply(DiscordBansN.config.getString("ban-successfully-baned")
                            .replace("$player$", player)
                            .replace("$reason$", reason))
                            .setEphemeral(true).queue();
                    break;
                }

                case "unban": {
                    List<String> requiredRoleIds = DiscordBansN.config.getStringList("unbanslash-role-id");
                    String player = event.getOption("player", OptionMapping::getAsString);
                    // The reason option is optional here; when it is omitted the configured
                    // unban-no-reason text is used in its place.
                    String reason = Optional.ofNullable(
                                    event.getOption("reason", OptionMapping::getAsString)
                            )
                            .orElse(DiscordBansN.config.getString("unban-no-reason"));
                    String sendername = event.getUser().getName();
                    // Options are read before the role check in this branch, but nothing is acted
                    // on until the check passes.
                    boolean hasRequiredRole = event.getMember() != null &&
                            event.getMember().getRoles().stream()
                                    .anyMatch(role -> requiredRoleIds.contains(role.getId()));
                    if (!hasRequiredRole) {
                        event.reply(DiscordBansN.config.getString("slash-no-permission"))
                                .setEphemeral(true).queue();
                        return;
                    }

                    if (player == null) {
                        event.reply(DiscordBansN.config.getString("unbanslash-missing")).setEphemeral(true).queue();
                        return;
                    }

                    Optional<BanInfo> tempbanInfo = BanCommand.checktempBan(player);
                    Optional<BanInfo> banInfo = BanCommand.checkBan(player);
                    // Unban proceeds only when at least one ban record, permanent or temporary,
                    // exists for the player.
                    if (!(tempbanInfo.isPresent() || banInfo.isPresent())) {
                        event.reply(DiscordBansN.config.getString("unban-player-not-banned")
                                .replace("$player$", player)).setEphemeral(true).queue();
                        return;
                    }
                    // The server console is passed as the command sender, with the Discord
                    // username given as its own argument.
                    UnbanCommand.UnbanPlayer(player, Bukkit.getConsoleSender(), reason, sendername);
                    event.reply(DiscordBansN.config.getString("unban-successfully")
                            .replace("$player$", player))
                            .setEphemeral(true).queue();
                    break;
                }

                case "mute": {
                    String player = event.getOption("player", OptionMapping::getAsString);
                    String time = event.getOption("time", OptionMapping::getAsString);
                    String reason = event.getOption("reason", OptionMapping::getAsString);
                    String sendername = event.getUser().getName();
                    List<String> requiredRoleIds = DiscordBansN.config.getStringList("muteslash-role-id");
                    boolean hasRequiredRole = event.getMember() != null &&
                            event.getMember().getRoles().stream()
                                    .anyMatch(role -> requiredRoleIds.contains(role.getId()));
                    if (!hasRequiredRole) {
                        event.reply(DiscordBansN.config.getString("slash-no-permission")).setEphemeral(true).queue();
                        return;
                    }
                    // ParseDuration converts the time option into a duration that is added to
                    // System.currentTimeMillis below, so it is in milliseconds; -1 marks a string
                    // it could not parse.
                    long muteDuration = parseDuration.ParseDuration(time);
                    if (muteDuration == -1) {
                        event.reply(DiscordBansN.config.getString("general-time-format-error")).setEphemeral(true).queue();
                        return;
                    }
                    // A player for whom checkMute returns a value is already muted and is refused
                    // without a new mute being written.
                    if (EventListener.checkMute(player).isPresent()) {
                        event.reply(DiscordBansN.config.getString("mute-already-muted")).setEphemeral(true).queue();
                        return;
                    }

                    // Skipped when an option is missing
                    if (player == null || time == null || reason == null) {
                        event.reply(DiscordBansN.config.getString("banslash-missing")).setEphemeral(true).queue();
                        return;
                    }
                    // muteTime is an absolute expiry timestamp: a parsed duration of 3,600,000 ms
                    // at a clock reading of 1,000,000 ms gives 4,600,000; the raw time string is
                    // passed along too and echoed in the reply.
                    long muteTime = System.currentTimeMillis() + muteDuration;
                    MuteCommand.mutePlayer(player, sendername, reason, muteTime, time);
                    event.reply(DiscordBansN.config.getString("mute-success-muted")
                            .replace("$player$", player).replace("$reason$", reason)
                            .replace("$time$", time)).setEphemeral(true).queue();
                    break;
                }
                case "unmute": {
                    String player = event.getOption("player", OptionMapping::getAsString);
                    String sendername = event.getUser().getName();
                    List<String> requiredRoleIds = DiscordBansN.config.getStringList("unmuteslash-role-id");
                    boolean hasRequiredRole = event.getMember() != null &&
                            event.getMember().getRoles().stream()
                                    .anyMatch(role -> requiredRoleIds.contains(role.getId()));
                    if (!hasRequiredRole) {
                        event.reply(DiscordBansN.config.getString("slash-no-permission")).setEphemeral(true).queue();
                        return;
                    }
                    if (player == null) {
                        event.reply(DiscordBansN.config.getString("unbanslash-missing")).setEphemeral(true).queue();
                        return;
                    }
                    // The inverse of the mute check: unmute continues only when checkMute finds a
                    // mute for the player.
                    if (EventListener.checkMute(player).isEmpty()) {
                        event.reply(DiscordBansN.config.getString("unmute-player-not-muted")
                                .replace("$player$", player)).setEphemeral(true).queue();
                        return;
                    }
                    // Mute removal is delegated with the Discord username as the actor; the reply
                    // then reports success.
                    UnMuteCommand.unMutePlayer(player, sendername);
                    event.reply(DiscordBansN.config.getString("unmute-success-unmuted")
                            .replace("$player$", player))
                            .setEphemeral(true).queue();
                    break;
                }

                case "warn": {
                    String player = event.getOption("player", OptionMapping::getAsString);
                    String sendername = event.getUser().getName();
                    String reason = event.getOption("reason", OptionMapping::getAsString);
                    // The type option selects the warning level in the nested switch below; time
                    // is read for the levels that use it.
                    String type = event.getOption("type", OptionMapping::getAsString);
                    List<String> requiredRoleIds = DiscordBansN.config.getStringList("warnslash-role-id");
                    boolean hasRequiredRole = event.getMember() != null &&
                            event.getMember().getRoles().stream()
                                    .anyMatch(role -> requiredRoleIds.contains(role.getId()));
                    String time = event.getOption("time", OptionMapping::getAsString);
                    if (!hasRequiredRole) {
                        event.reply(DiscordBansN.config.getString("slash-no-permission")).setEphemeral(true).queue();
                        return;
                    }
                    // The type is lowercased first, so "Yellow" and "YELLOW" both match; any value
                    // other than the three levels falls to default and sends no reply.
                    switch (type.toLowerCase()) {
                        case "yellow": {
                            // The parsed duration is used here only to reject a bad time format;
                            // the handler receives the raw time string, not the number.
                            long warnDuration = parseDuration.ParseDuration(time);
                            if (warnDuration == -1) {
                                event.reply(DiscordBansN.config.getString("general-time-format-error").replace("$player$", player)).setEphemeral(true).queue();
                                return;
                            }
                            WarnCommand.handleYellowWarn(sendername, player, time, reason);
                            event.reply(DiscordBansN.config.getString("ywarn-success")
                                    .replace("$player$", player)
                                    .replace("$time$", time)
                                    .replace("$reason$", reason))
                                    .setEphemeral(true).queue();
                            break;
                        }
                        case "orange": {
                            // Orange warnings follow the same validation as yellow: a time string
                            // that parses to -1 stops the command before anything is recorded.
                            long warnDuration = parseDuration.ParseDuration(time);
                            if (warnDuration == -1) {
                                event.reply(DiscordBansN.config.getString("general-time-format-error").replace("$player$", player)).setEphemeral(true).queue();
                                return;
                            }

                            WarnCommand.handleOrangeWarn(sendername, player, time, reason);
                            event.reply(DiscordBansN.config.getString("owarn-success")
                                    .replace("$player$", player)
                                    .replace("$time$", time)
                                    .replace("$reason$", reason))
                                    .setEphemeral(true).queue();
                            break;
                        }
                        // Red warnings take no duration, so the time option is neither read nor
                        // validated on this path.
                        case "red":
                            WarnCommand.handleRedWarn(sendername, player, reason);
                            event.reply(DiscordBansN.config.getString("rwarn-success")
                                    .replace("$player$", player)
                                    .replace("$reason$", reason))
                                    .setEphemeral(true).queue();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case "unwarn": {
                    String player = event.getOption("player", OptionMapping::getAsString);
                    String sendername = event.getUser().getName();
                    // The id option is read twice: as an Integer bound into the SQL query, and as
                    // a String for substituting into the $id$ placeholder of replies.
                    Integer id = event.getOption("id", OptionMapping::getAsInt);
                    String string_id = event.getOption("id", OptionMapping::getAsString);
                    List<String> requiredRoleIds = DiscordBansN.config.getStringList("unwarnslash-role-id");
                    boolean hasRequiredRole = event.getMember() != null &&
                            event.getMember().getRoles().stream()
                                    .anyMatch(role -> requiredRoleIds.contains(role.getId()));
                    if (!hasRequiredRole) {
                        event.reply(DiscordBansN.config.getString("slash-no-permission")).setEphemeral(true).queue();
                        return;
                    }
                    // The lookup matches both the id and the player, so an existing warning id
                    // that belongs to a different player is reported as not found.
                    // Try-with-resources closes the result set, statement and connection on every
                    // path, including the early return.
                    try (Connection connection = WarnCommand.DatabaseManager.getConnection();
                         PreparedStatement checkWarnStatement = connection.prepareStatement("SELECT id FROM warns WHERE id = ? AND player = ?")) {
                        checkWarnStatement.setInt(1, id);
                        checkWarnStatement.setString(2, player);
                        try (ResultSet resultSet = checkWarnStatement.executeQuery()) {
                            if (!resultSet.next()) {
                                event.reply(DiscordBansN.config.getString("unwarn-id-not-found")
                                        .replace("$id$", string_id)
                                        .replace("$player$", player)).setEphemeral(true).queue();
                                return;
                            }
                        }
                    } catch (SQLException e) {
                        // A database error prints the stack trace and sends the generic error
                        // reply; no unwarn is attempted after it.
                        e.printStackTrace();
                        event.reply(DiscordBansN.config.getString("error-database")).setEphemeral(true).queue();
                        return;
                    }
                    // Removal happens only after the lookup found a matching row and its
                    // connection was closed.
                    UnWarnCommand.UnWarnPlayer(id, player, string_id, sendername);
                    event.reply(DiscordBansN.config.getString("unwarn-success")
                            .replace("$id$", string_id)
                            .replace("$player$", player)).setEphemeral(true).queue();
                    break;
                }
                case "tempban": {
                    String player = event.getOption("player", OptionMapping::getAsString);
                    String sendername = event.getUser().getName();
                    String time = event.getOption("time", OptionMapping::getAsString);
                    String reason = event.getOption("reason", OptionMapping::getAsString);
                    List<String> requiredRoleIds = DiscordBansN.config.getStringList("tempbanslash-role-id");
                    boolean hasRequiredRole = event.getMember() != null &&
                            event.getMember().getRoles().stream()
                                    .anyMatch(role -> requiredRoleIds.contains(role.getId()));
                    if (!hasRequiredRole) {
                        event.reply(DiscordBansN.config.getString("slash-no-permission")).setEphemeral(true).queue();
                        return;
                    }
                    // Checks run in a fixed order: role, missing player or reason, time format,
                    // then existing ban, so the first failing check decides the reply.
                    if (player == null || reason == null) {
                        event.reply(DiscordBansN.config.getString("banslash-missing")).setEphemeral(true).queue();
                        return;
                    }
                    // Unlike mute, the parsed duration itself rather than an expiry timestamp is
                    // passed to tempbanPlayer, together with the raw time string used in messages.
                    long banDuration = parseDuration.ParseDuration(time);
                    if (banDuration == -1) {
                        event.reply(DiscordBansN.config.getString("general-time-format-error").replace("$player$", player)).setEphemeral(true).queue();
                        return;
                    }
                    // Both ban kinds are checked again, so a player already banned permanently
                    // cannot also be temp-banned, and a temp-banned player cannot be temp-banned
                    // twice.
                    Optional<BanInfo> tempbanInfo = BanCommand.checktempBan(player);
                    Optional<BanInfo> banInfo = BanCommand.checkBan(player);
                    if (tempbanInfo.isPresent() || banInfo.isPresent()) {
                        event.reply(DiscordBansN.config.getString("player-already-banned").replace("$player$", player)).setEphemeral(true).queue();
                        return;
                    }
                    TempBanCommand.tempbanPlayer(sendername, banDuration, player, reason, time);
                    // The success reply echoes the player, the reason and the time string exactly
                    // as the user typed them.
                    event.reply(DiscordBansN.config.getString("tempban-successfully-banned")
                            .replace("$player$", player)
                            .replace("$reason$", reason)
                            .replace("$time$", time))
                            .setEphemeral(true).queue();
                    break;
                }
            }
    }
}
