// Stand-in for Paper's server: its players, plug-ins and scheduler, and the host's part that the console drives
// (players joining, chatting and leaving, commands and tab completion).
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final CommandSender console = new ConsoleCommandSender();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private volatile Thread primaryThread = Thread.currentThread();

    public Server() {
        Bukkit.server = this;
    }

    /** Like Paper: the player of that name, else the online player whose name it begins with most closely. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        return exact != null ? exact : players.entrySet().stream()
                .filter(player -> player.getKey().startsWith(name.toLowerCase(Locale.ROOT)))
                .min(Comparator.comparingInt(player -> player.getKey().length()))
                .map(Map.Entry::getValue).orElse(null);
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** A server without authentication gives each name the UUID made from "OfflinePlayer:" and the name. */
    public OfflinePlayer getOfflinePlayer(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return () -> uuid;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** The server's main thread: the one that made it, until startTicking hands it to its own. */
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    public void setPrimaryThread(Thread thread) {
        primaryThread = thread;
    }

    /** A player logs in: refused when a pre-login listener disallows it, else online and the join event called. */
    public Player join(String name) {
        PlayerPreLoginEvent login = pluginManager.callEvent(new PlayerPreLoginEvent(name));
        if (login.getResult() != PlayerPreLoginEvent.Result.ALLOWED) {
            System.out.println(name + " was refused: " + login.getKickMessage());
            return null;
        }
        Player player = new Player(name);
        players.put(name.toLowerCase(Locale.ROOT), player);
        System.out.println(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void leave(String name) {
        if (players.remove(name.toLowerCase(Locale.ROOT)) != null) {
            System.out.println(name + " left the game");
        }
    }

    /** A chat line, broadcast unless a listener cancels it. */
    public void chat(Player player, String message) {
        // The event is called on the calling thread here, while Paper fires player chat off the
        // main thread.
        if (!pluginManager.callEvent(new AsyncPlayerChatEvent(player)).isCancelled()) {
            System.out.println("<" + player.getName() + "> " + message);
        }
    }

    /** Runs a command line as the sender; an executor that returns false gets the command's usage shown. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = pluginManager.getCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    /** The suggestions for the last word of a command line that is being typed. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = pluginManager.getCommand(words[0]);
        // Without a completer this suggests nothing, while Bukkit falls back to the names of
        // online players.
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
