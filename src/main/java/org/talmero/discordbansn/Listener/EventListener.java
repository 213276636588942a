/*
 * Enforces the bans, temporary bans and mutes stored in the database on Bukkit player events, and
 * can show a player their warns on join. Pre-login refuses a player whose name has a permanent ban
 * from BanCommand.checkBan, and otherwise one with an active temporary ban. Chat is cancelled for
 * muted players. The static lookups read a database manager held in a static field that the
 * constructor fills, so they depend on an instance having been created first. Remaining times are
 * rendered by formatDuration.
 */
package org.talmero.discordbansn.Listener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPreLoginEvent;
import org.talmero.discordbansn.Commands.BanCommand;
import org.talmero.discordbansn.Commands.WarnsCommand;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Managers.BanInfo;
import org.talmero.discordbansn.Managers.databaseManager;

public class EventListener implements Listener {

    /**
     * Static so the static check methods can reach it; each new EventListener replaces the value
     * for all of them.
     */
    private static databaseManager DatabaseManager;
    public EventListener(databaseManager DatabaseManager){
        EventListener.DatabaseManager = DatabaseManager;
    }

    @EventHandler
public void onPlayerPreConnect(PlayerPreLoginEvent event) {
    String playerName = event.getName();

    // The permanent ban is checked first; when it is present the temporary-ban query never runs.
    Optional<BanInfo> banInfo = BanCommand.checkBan(playerName);

    if (banInfo.isPresent()) {
        // KICK_BANNED refuses the login, and the configured template has its $reason$ and $admin$
        // placeholders filled from the ban row.
        event.disallow(PlayerPreLoginEvent.Result.KICK_BANNED, DiscordBansN.config.getString("banned-player-join")
        .replace("$reason$", banInfo.get().getReason())
        .replace("$admin$", banInfo.get().getAdmin()));
        return;
    }
    // This lookup deletes a temporary ban it finds expired and returns empty, so an expired ban
    // lets the player in and clears the record in the same step.
    Optional<BanInfo> tempBanInfo = checkTempBan(playerName);
    if(tempBanInfo.isPresent()){
        event.disallow(PlayerPreLoginEvent.Result.KICK_BANNED, DiscordBansN.config.getString("tempbanned-player-join")
        .replace("$reason$", tempBanInfo.get().getReason())
        .replace("$admin$", tempBanInfo.get().getAdmin())
        .replace("$time$", tempBanInfo.get().getTimeLeft()));
        return;
    }
}
@EventHandler
public void onPlayerChat(AsyncPlayerChatEvent e) {
    // The mute lookup queries the database on the thread that delivers this chat event.
    Optional<BanInfo> muteInfo = checkMute(e.getPlayer().getName());

    if (muteInfo.isPresent()) {
        // Cancelling keeps the message from being broadcast; only the sender receives the
        // configured mute notice.
        e.setCancelled(true);
        e.getPlayer().sendMessage(ChatColor.RED + DiscordBansN.config.getString("muted-player-message")
                .replace("$admin$", muteInfo.get().getAdmin())
                .replace("$reason$", muteInfo.get().getReason())
                .replace("$time$", muteInfo.get().getTimeLeft()));
    }
}
        
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event){
        // Whether the warn list is shown is read from config on every join.
        if(DiscordBansN.config.getBoolean("warns-on-player-join")){
            WarnsCommand.sendWarnList(event.getPlayer(), event.getPlayer().getName());
        }
    }
    /**
     * Builds info from the first mutes row for the name, with time left as unmute_time minus the
     * current epoch milliseconds; that difference is not compared with zero here. A SQLException
     * is printed and gives empty, so callers treat a failed lookup as not muted.
     */
    public static Optional<BanInfo> checkMute(String playername) {
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement checkMuteStatement = connection.prepareStatement(
                     "SELECT reason, admin, unmute_time FROM mutes WHERE player = ?")) {
    
            checkMuteStatement.setString(1, playername);
            try (ResultSet resultSet = checkMuteStatement.executeQuery()) {
                if (resultSet.next()) {
                    String reason = resultSet.getString("reason");
                    String admin = resultSet.getString("admin");
                    long unmuteTime = resultSet.getLong("unmute_time");
                    long timeRemaining = unmuteTime - System.currentTimeMillis();
                    String timeLeft = formatDuration(timeRemaining);
    
                    return Optional.of(new BanInfo(reason, admin, timeLeft));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    
        return Optional.empty();
    }

    /**
     * Returns info only while the current time is before unban_time; otherwise it deletes the
     * player's tempbans rows and returns empty. A SQLException also yields empty, so the login
     * proceeds.
     */
    public static Optional<BanInfo> checkTempBan(String playername){
        try(Connection connection = DatabaseManager.getConnection();
        PreparedStatement checkStatement = connection.prepareStatement("SELECT reason, admin, unban_time FROM tempbans WHERE player = ?")){
            checkStatement.setString(1, playername);
            try(ResultSet resultSet = checkStatement.executeQuery()){
                if(resultSet.next()){
                    String reason = resultSet.getString("reason");
                    String admin = resultSet.getString("admin");
                    long unbanTime = resultSet.getLong("unban_time");

                    long currentTime = System.currentTimeMillis();
                    // Example: unban_time 3,600,000 ms in the future gives timeRemaining 3,600,000
                    // and the text "0d 1h 0m".
                    if (currentTime < unbanTime) {
                        long timeRemaining = unbanTime - currentTime;
                        String timeLeft = formatDuration(timeRemaining);

                        return Optional.of(new BanInfo(reason, admin, timeLeft));
                    } else {
                        // Runs on the same connection while the select's result set is still open,
                        // and removes every tempbans row for the player, not just the one read.
                        try (PreparedStatement deleteStatement = connection.prepareStatement(
                                "DELETE FROM tempbans WHERE player = ?")) {
                            deleteStatement.setString(1, playername);
                            deleteStatement.executeUpdate();
                        }
                    }
                }
        }
    } catch (SQLException e) {
        e.printStackTrace();
    }

        return Optional.empty();
    }

    /**
     * Seconds are dropped and days are not capped. Example: 90,061,000 ms gives 1 day, 25 % 24 = 1
     * hour, 1501 % 60 = 1 minute, so "1d 1h 1m".
     */
    public static String formatDuration(long millis) {
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;

        return String.format("%dd %dh %dm", days, hours, minutes);
    }
}
