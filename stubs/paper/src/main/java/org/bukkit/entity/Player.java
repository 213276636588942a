// Stand-in for Bukkit's Player: an online player of the stand-in server, whose messages and kick are printed.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender, OfflinePlayer {
    private final String name;

    public Player(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }

    public boolean isOnline() {
        return Bukkit.getPlayerExact(name) == this;
    }

    /** Like Paper, refuses a kick from another thread than the server's. */
    public void kick(Component message) {
        if (!Bukkit.getServer().isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous player kick!");
        }
        System.out.println(name + " was kicked: " + (message instanceof TextComponent text ? text.content() : message));
        Bukkit.getServer().leave(name);
    }
}
