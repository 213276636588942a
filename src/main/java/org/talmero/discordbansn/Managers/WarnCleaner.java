/*
 * A BukkitRunnable that, each time run is invoked, sweeps expired records in three passes: mutes,
 * then yellow warns, then orange warns. Each pass opens its own connection and catches its own
 * SQLException, so a failure in one pass is printed and the next pass still runs. Every expired
 * row is deleted by id, and then a follow-up call is made with "CONSOLE" as the acting name.
 */
package org.talmero.discordbansn.Managers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.scheduler.BukkitRunnable;
import org.talmero.discordbansn.Commands.UnMuteCommand;
import org.talmero.discordbansn.Commands.UnWarnCommand;
import org.talmero.discordbansn.Commands.WarnCommand;
import org.talmero.discordbansn.DiscordBansN;

public class WarnCleaner extends BukkitRunnable {

    /**
     * The connection source shared by all three passes.
     */
    private databaseManager DatabaseManager;

    public WarnCleaner(databaseManager DatabaseManager) {
        this.DatabaseManager = DatabaseManager;
    }

    @Override
    public void run() {
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement selectStatement = connection
                     .prepareStatement("SELECT * FROM mutes WHERE unmute_time <= ?")) {
            // The cutoff is the current epoch milliseconds; a row whose unmute_time is at or
            // before it counts as expired.
            selectStatement.setLong(1, System.currentTimeMillis());

            try (ResultSet resultSet = selectStatement.executeQuery()) {
                while (resultSet.next()) {
                    int muteId = resultSet.getInt("id");
                    String player = resultSet.getString("player");
                    // Rows are deleted one at a time by id while the select's result set stays
                    // open on the same connection.
                    try (PreparedStatement deleteStatement = connection
                            .prepareStatement("DELETE FROM mutes WHERE id = ?")) {
                        deleteStatement.setInt(1, muteId);
                        deleteStatement.executeUpdate();
                        // The unmute notice follows a successful delete; if executeUpdate throws,
                        // the notice is skipped and the remaining rows of this pass are left for a
                        // later run.
                        UnMuteCommand.sendUnMuteToDiscord(player, "CONSOLE");
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try (Connection connection = DatabaseManager.getConnection();
        PreparedStatement selectStatement = connection.prepareStatement("SELECT * FROM warns WHERE unwarn_time <= ? AND type = 'yellow'")){
            selectStatement.setLong(1, System.currentTimeMillis());

            try(ResultSet resultSet = selectStatement.executeQuery()){
                while(resultSet.next()){
                    int warnId = resultSet.getInt("id");
                    String player = resultSet.getString("player");
                    String duration = resultSet.getString("timenoformat");
                    try(PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")){
                        deleteStatement.setInt(1, warnId);
                        deleteStatement.executeUpdate();
                        // After the yellow warn row is gone, handleYellowWarn receives the stored
                        // duration, and then handleRedWarn is called, both with the configured
                        // expired reason and the player name.
                        WarnCommand.handleYellowWarn("CONSOLE", player, duration, DiscordBansN.config.getString("ywarn-reason-expired"));
                        WarnCommand.handleRedWarn("CONSOLE", player, DiscordBansN.config.getString("ywarn-reason-expired"));
                    }
                }

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Only the connection is declared as a resource here; the select statement is created
        // inside the block.
        try (Connection connection = DatabaseManager.getConnection()){
             PreparedStatement selectStatement = connection.prepareStatement("SELECT * FROM warns WHERE unwarn_time <= ? AND type = 'orange'");
            selectStatement.setLong(1, System.currentTimeMillis());

            try(ResultSet resultSet = selectStatement.executeQuery()){
                while(resultSet.next()){
                    int warnId = resultSet.getInt("id");
                    String player = resultSet.getString("player");
                    try(PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")){
                        deleteStatement.setInt(1, warnId);
                        deleteStatement.executeUpdate();
                        // The id passed on is that of the row just deleted, so it no longer exists
                        // in the warns table.
                        UnWarnCommand.sendUnwarnToDiscord("CONSOLE", player, warnId);
                    }
                }
            }   
        }catch (SQLException e){
            e.printStackTrace();
        }
    }
}
