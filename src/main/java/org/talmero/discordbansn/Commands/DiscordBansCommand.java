/*
 * Handles the /discordbans command: with no argument or "version" it replies with the plugin
 * version, and with "reload" it rereads the shared config from disk and writes it back.
 */
package org.talmero.discordbansn.Commands;

import java.io.IOException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbansn.DiscordBansN;

public class DiscordBansCommand implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(ChatColor.GREEN + "DiscordBans v." + DiscordBansN.CURRENT_VERSION);
            return true;
        }
        // Any other first argument falls through to the final return true, so the sender gets no
        // reply and Bukkit shows no usage text.
        switch (args[0]) {
            case "reload":
                try {
                    // An IOException from reload or save is rethrown unchecked, so the
                    // confirmation is sent only when both succeed.
                    DiscordBansN.config.reload();
                    DiscordBansN.config.save();
                    sender.sendMessage(ChatColor.GREEN + "Config was reloaded");
                    return true;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            case "version":
                sender.sendMessage(ChatColor.GREEN + "DiscordBans v." + DiscordBansN.CURRENT_VERSION);
                return true;
        }
        return true;
    }
}
