/*
 * Lists a player's warns to the sender. onCommand needs exactly one argument, the player name, and
 * hands it to the static sendWarnList. sendWarnList reads every row for that player from the warns
 * table and sends a header and then one configured line per warn. Each line carries the warn's id,
 * colour-coded type, reason, admin and stored duration text, plus the time left when an unwarn
 * time is set. As in UnbanCommand, the database manager is a static field set by the constructor.
 */
package org.talmero.discordbansn.Commands;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Listener.EventListener;
import org.talmero.discordbansn.Managers.databaseManager;

public class WarnsCommand implements CommandExecutor {
    private static databaseManager DatabaseManager;
    public WarnsCommand(databaseManager DatabaseManager) {
        WarnsCommand.DatabaseManager = DatabaseManager;
    }
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("warns-usage"));
            return true;
        }
        sendWarnList(sender, args[0]);
        return true;
    }
    // Time left until the warn's unwarn time (epoch milliseconds)
    public static String formatDurationWarns(long unwarnTime) {
        // A time already past gives a negative difference, which is passed to
        // EventListener.formatDuration as it is.
        return EventListener.formatDuration(unwarnTime - System.currentTimeMillis());
    }
    public static void sendWarnList(CommandSender receiver, String player) {
            try (Connection connection = DatabaseManager.getConnection();
            PreparedStatement listWarnStatement = connection.prepareStatement("SELECT * FROM warns WHERE player = ?")
            ){
                listWarnStatement.setString(1, player);
                try(ResultSet resultSet = listWarnStatement.executeQuery()){
                    // A player with no warns gets no message at all, not even the header. The
                    // do-while below starts on the row this next() already moved to, so the first
                    // warn isn't skipped.
                    if(!resultSet.next()){
                        return;
                    }
                    receiver.sendMessage(DiscordBansN.config.getString("warns-warnlist").replace("$player$", player));
                    do {
                        int id = resultSet.getInt("id");
                        String admin = resultSet.getString("admin");
                        String reason = resultSet.getString("reason");
                        String timenoformat = resultSet.getString("timenoformat");
                        String type = resultSet.getString("type");
                        long unwarnTime = resultSet.getLong("unwarn_time");

                        String warnType;
                        // Types match case-insensitively, so "Orange" gives the gold-coloured
                        // orange text; any other text shows as Unknown.
                        switch (type.toLowerCase()) {
                            case "yellow":
                                warnType = ChatColor.YELLOW + DiscordBansN.config.getString("warns-yellow-warn");
                                break;
                            case "orange":
                                warnType = ChatColor.GOLD + DiscordBansN.config.getString("warns-orange-warn");
                                break;
                            case "red":
                                warnType = ChatColor.RED + DiscordBansN.config.getString("warns-red-warn");
                                break;
                            default:
                                warnType = "Unknown";
                                break;
                        }

                        // Only a positive unwarn_time adds the removal text. A value of 0, which
                        // getLong also returns for a NULL column, leaves $remainingtime$ empty.
                        String timeRemaining = unwarnTime > 0 ? 
                                            DiscordBansN.config.getString("warns-warn-will-be-remove").replace("$lefttime$", WarnsCommand.formatDurationWarns(unwarnTime)) : "";
                                    receiver.sendMessage(DiscordBansN.config.getString("warns-list")
                                    .replace("$id$", String.valueOf(id))
                                    .replace("$warntype$", warnType)
                                    .replace("$reason$", reason)
                                    .replace("$admin$", admin)
                                    .replace("$alltime$", timenoformat)
                                    .replace("$remainingtime$", timeRemaining));
                            } while (resultSet.next());
                } } catch (SQLException e) {
                e.printStackTrace();
                return;
            }
    }
}
