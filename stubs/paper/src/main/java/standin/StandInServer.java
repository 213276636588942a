// The stand-in server program (in place of Paper): loads plugins/*.jar, enables them, ticks 20 times a second and
// runs the console's lines on its main thread.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class StandInServer {
    private static final String HELP = "Console: <command> | as <player> <command> | join <player> | leave <player>"
            + " | chat <player> <message> | tab <command line> | stop";
    private final Server server = new Server();

    /** Loads and enables the plug-ins in these jars (or class folders), each with its data folder in pluginsFolder. */
    public StandInServer(File pluginsFolder, List<URL> pluginJars) throws Exception {
        server.getPluginManager().loadPlugins(pluginsFolder, pluginJars);
        server.getPluginManager().enablePlugins();
    }

    public static StandInServer fromFolder(File pluginsFolder) throws Exception {
        List<URL> jars = new ArrayList<>();
        File[] files = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : files == null ? new File[0] : files) {
            jars.add(jar.toURI().toURL());
        }
        return new StandInServer(pluginsFolder, jars);
    }

    public static void main(String[] args) throws Exception {
        StandInServer standIn = fromFolder(new File("plugins"));
        standIn.startTicking();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            standIn.console(line);
        }
    }

    public Server getServer() {
        return server;
    }

    /** Starts the main thread: one tick every 50 ms. */
    public void startTicking() {
        Thread mainThread = new Thread(() -> {
            while (true) {
                server.getScheduler().tick();
                try {
                    // A fixed 50 ms sleep after each tick, so slow ticks lower the rate below 20 a
                    // second; Paper's loop counts the tick's own time.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Server thread");
        server.setPrimaryThread(mainThread);
        mainThread.start();
        System.out.println("Done. " + HELP);
    }

    /** Hands a console line to the main thread. */
    public void console(String line) {
        // This scheduler accepts a null plugin, which Paper's scheduler refuses with an exception.
        server.getScheduler().runTask(null, () -> execute(line));
    }

    /** Runs a console line on the calling thread. */
    public void execute(String line) {
        String[] words = line.trim().split("\\s+", 3);
        // Paper's console has no join, leave, chat, as or tab words.
        switch (words[0]) {
            case "" -> { }
            case "stop" -> {
                server.getPluginManager().disablePlugins();
                // Exits at once, without Paper's world saving and player kicks on stop.
                System.exit(0);
            }
            case "tab" -> System.out.println("Suggestions: "
                    + server.tabComplete(server.getConsoleSender(), withoutSlash(line.stripLeading().substring(3).stripLeading())));
            case "join", "leave", "chat", "as" -> playerLine(words);
            default -> server.dispatch(server.getConsoleSender(), withoutSlash(line.trim()));
        }
    }

    private void playerLine(String[] words) {
        boolean nameOnly = Arrays.asList("join", "leave").contains(words[0]);
        if (words.length < (nameOnly ? 2 : 3)) {
            System.out.println(HELP);
            return;
        }
        Player player = server.getPlayerExact(words[1]);
        if (words[0].equals("join")) {
            server.join(words[1]);
        } else if (player == null) {
            System.out.println(words[1] + " is not online");
        } else if (words[0].equals("leave")) {
            server.leave(words[1]);
        } else if (words[0].equals("chat")) {
            server.chat(player, words[2]);
        } else {
            server.dispatch(player, withoutSlash(words[2]));
        }
    }

    private static String withoutSlash(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }
}
