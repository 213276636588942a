/*
 * Owns the SQLite file database.db inside the given folder. The constructor creates the folder and
 * builds the JDBC URL. initialize opens a connection and creates the bans, tempbans, mutes and
 * warns tables when they are missing, and getConnection hands further connections to the commands.
 */
package org.talmero.discordbansn.Managers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class databaseManager {
    private final String url;
    private Connection connection;

    public databaseManager(String folder) {
        new File(folder).mkdirs();
        this.url = "jdbc:sqlite:" + new File(folder, "database.db").getPath();
    }

    public void initialize() {
        try {
            // The connection opened here stays in the field until disconnect closes it, while
            // callers close the ones they get from getConnection.
            connection = getConnection();
            try (Statement statement = connection.createStatement()) {
                // WAL lets a connection write while another one still reads, as the warn escalations do
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("CREATE TABLE IF NOT EXISTS bans (player TEXT NOT NULL, admin TEXT, reason TEXT)");
                statement.execute("CREATE TABLE IF NOT EXISTS tempbans (player TEXT NOT NULL, admin TEXT, reason TEXT, unban_time INTEGER)");
                statement.execute("CREATE TABLE IF NOT EXISTS mutes (id INTEGER PRIMARY KEY AUTOINCREMENT, player TEXT NOT NULL, admin TEXT, reason TEXT, unmute_time INTEGER)");
                statement.execute("CREATE TABLE IF NOT EXISTS warns (id INTEGER PRIMARY KEY AUTOINCREMENT, player TEXT NOT NULL, admin TEXT, reason TEXT, unwarn_time INTEGER, type TEXT, timenoformat TEXT NOT NULL DEFAULT '')");
            }
        } catch (SQLException e) {
            // A failure here is only printed, so the plug-in carries on without the tables.
            e.printStackTrace();
        }
    }

    // Each call gives a connection of its own, which the caller closes
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }

    public void disconnect() throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }
}
