/*
 * Suggests tab completions. For the player argument (the second for warn, the first otherwise) it
 * offers the names of online players. For warn's first argument it offers the three warn colours,
 * and for unwarn's second argument the warn ids stored for the player named first. The list is
 * then narrowed to entries starting with the word being typed, ignoring case.
 */
package org.talmero.discordbansn.Managers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class tabCompleter implements TabCompleter {
    private final databaseManager DatabaseManager;

    public tabCompleter(databaseManager DatabaseManager) {
        this.DatabaseManager = DatabaseManager;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> suggestions = new ArrayList<>();
        // args.length includes the word being typed, so for "/warn red St" it is 2 and player
        // names are offered.
        int playerArgument = command.getName().equalsIgnoreCase("warn") ? 2 : 1;
        if (args.length == playerArgument) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                suggestions.add(player.getName());
            }
        } else if (command.getName().equalsIgnoreCase("warn") && args.length == 1) {
            suggestions.addAll(List.of("yellow", "orange", "red"));
        } else if (command.getName().equalsIgnoreCase("unwarn") && args.length == 2) {
            try (Connection connection = DatabaseManager.getConnection();
                 PreparedStatement warnsStatement = connection.prepareStatement("SELECT id FROM warns WHERE player = ?")) {
                warnsStatement.setString(1, args[0]);
                try (ResultSet resultSet = warnsStatement.executeQuery()) {
                    while (resultSet.next()) {
                        suggestions.add(String.valueOf(resultSet.getInt("id")));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        suggestions.removeIf(suggestion -> !suggestion.toLowerCase().startsWith(typed));
        return suggestions;
    }
}
