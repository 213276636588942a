/*
 * Plugin entry point: onEnable loads the YAML config, optionally checks for a newer version,
 * starts the Discord bot, opens the database, then wires listeners, in-game commands, tab
 * completers, slash commands, metrics and a repeating warn cleanup task. The order matters because
 * the listener and command objects are built with the database manager and JDA client, and the bot
 * reads its token and URLs from the config. config and logger are static so the command classes
 * read them directly. onDisable closes the database and shuts the bot down.
 */
package org.talmero.discordbansn;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Objects;
import java.util.logging.Logger;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.requests.restaction.CommandListUpdateAction;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.talmero.discordbansn.Commands.BanCommand;
import org.talmero.discordbansn.Commands.DiscordBansCommand;
import org.talmero.discordbansn.Commands.MuteCommand;
import org.talmero.discordbansn.Commands.SlashCommands.BanSlashCommand;
import org.talmero.discordbansn.Commands.TempBanCommand;
import org.talmero.discordbansn.Commands.UnMuteCommand;
import org.talmero.discordbansn.Commands.UnWarnCommand;
import org.talmero.discordbansn.Commands.UnbanCommand;
import org.talmero.discordbansn.Commands.WarnCommand;
import org.talmero.discordbansn.Commands.WarnsCommand;
import org.talmero.discordbansn.Listener.EventListener;
import org.talmero.discordbansn.Managers.WarnCleaner;
import org.talmero.discordbansn.Managers.databaseManager;
import org.talmero.discordbansn.Managers.tabCompleter;
import org.talmero.libs.metrics.bukkit.Metrics;
import org.talmero.libs.yaml.YamlDocument;
import org.talmero.libs.yaml.settings.dumper.DumperSettings;
import org.talmero.libs.yaml.settings.general.GeneralSettings;
import org.talmero.libs.yaml.settings.loader.LoaderSettings;
import org.talmero.libs.yaml.settings.updater.UpdaterSettings;

public final class DiscordBansN extends JavaPlugin {
    private databaseManager DatabaseManager;
    public static Logger logger;
    public static YamlDocument config;
    /**
     * Compared as an exact string with the first line of the remote version file, and shown by
     * /discordbans.
     */
    public static final String CURRENT_VERSION = "2.15";
    private static final String VERSION_FILE_URL = "https://updates.example/discordbans/version.txt";
    public JDA jda;

    /**
     * Loads config.yml from the data folder with the copy bundled in the jar as defaults;
     * requireNonNull fails here if that resource is absent. The document is saved and then
     * update() runs, with auto-update enabled in the loader settings.
     */
    public void configoperation() throws IOException {
        config = YamlDocument.create(new File(getDataFolder(), "config.yml"), Objects.requireNonNull(getClass().getResourceAsStream("/config.yml")),
                GeneralSettings.DEFAULT,
                LoaderSettings.builder().setAutoUpdate(true).build(),
                DumperSettings.DEFAULT,
                UpdaterSettings.builder().build());
        config.save();
        config.update();
    }
    public void enableJDA(){
        try {
            // The bot token is read from discord-bot-id; the empty list requests no gateway
            // intents, and BanSlashCommand receives the bot's events.
            JDABuilder builder = JDABuilder.createDefault(config.getString("discord-bot-id"), Collections.emptyList()).addEventListeners(new BanSlashCommand());
            String apiUrl = config.getString("discord-api-url");
            if (apiUrl != null && !apiUrl.isEmpty()) {
                builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl));
            }
            String gatewayUrl = config.getString("discord-gateway-url");
            if (gatewayUrl != null && !gatewayUrl.isEmpty()) {
                // Overriding getGateway sends gateway connections to the configured URL.
                builder.setSessionController(new ConcurrentSessionController() {
                    @Override
                    public String getGateway() {
                        return gatewayUrl;
                    }
                });
            }
            jda = builder.build();
            // awaitReady blocks the enabling thread until the bot is ready. Any failure is only
            // logged: jda stays null if build threw, and enabling carries on.
            jda.awaitReady();
            logger.info("JDA successfully enabled");
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Failed to enable JDA");
        }
    }
    public void initializeDataBase() {
        // Every command, listener and completer built later shares this one manager.
        DatabaseManager = new databaseManager(getDataFolder().getPath());
        DatabaseManager.initialize();
    }
    public void disconnectdatabase(){
        try {
            DatabaseManager.disconnect();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    public void registerMetrics(){
        int pluginId = 23567;
        new Metrics(this, pluginId);
    }
    /**
     * Runs synchronously during enabling with 5-second connect and read timeouts, so a slow host
     * can delay startup by several seconds.
     */
    public void checkForUpdates() {
        logger.info("Checking for new version");
        try {
            URL url = new URL(VERSION_FILE_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                // Only the trimmed first line counts, and any difference from CURRENT_VERSION,
                // older or newer, logs a warning. An empty response gives a null line, and the
                // resulting exception lands in the catch below like a network error.
                String latestVersion = reader.readLine().trim();

                if (CURRENT_VERSION.equals(latestVersion)) {
                    logger.info("You have last version.");
                } else {
                    logger.warning("New version of plugin! Current: " + CURRENT_VERSION + ", latest: " + latestVersion);
                }
            }
        } catch (Exception e) {
            getLogger().severe("Error for check last version: " + e.getMessage());
        }
    }
    public void registerEvents(){
        getServer().getPluginManager().registerEvents(new EventListener(DatabaseManager), this);
    }

    /**
     * updateCommands replaces the bot's whole global command list with these seven; options marked
     * true are required in Discord.
     */
    public void registerSlashCommands(){
        try {
            CommandListUpdateAction commands = jda.updateCommands();
            commands.addCommands(
                    Commands.slash("ban", "Ban a player")
                            .addOption(OptionType.STRING, "player", "Player", true)
                            .addOption(OptionType.STRING, "reason", "Reason", true),
                    Commands.slash("unban", "Unban a player")
                            .addOption(OptionType.STRING, "player", "Player", true)
                            .addOption(OptionType.STRING, "reason", "Reason", false),
                    Commands.slash("mute", "Mute a player")
                            .addOption(OptionType.STRING, "player", "Player", true)
                            .addOption(OptionType.STRING, "time", "Duration", true)
                            .addOption(OptionType.STRING, "reason", "reason", true),
                    Commands.slash("unmute", "Unmute a player")
                            .addOption(OptionType.STRING, "player", "Player", true),
                    Commands.slash("warn", "Warn a player")
                            .addOption(OptionType.STRING, "type", "Type of warn", true)
                            .addOption(OptionType.STRING, "player", "Player", true)
                            .addOption(OptionType.STRING, "reason", "Reason", true)
                            .addOption(OptionType.STRING, "time", "Duration(dont need if type red)", false),
                    Commands.slash("unwarn", "Unwarn a player")
                            .addOption(OptionType.STRING, "player", "Player", true)
                            .addOption(OptionType.INTEGER, "id", "Warn id", true),
                    Commands.slash("tempban", "Tempban player")
                            .addOption(OptionType.STRING, "player", "Player", true)
                            .addOption(OptionType.STRING, "time", "Duration", true)
                            .addOption(OptionType.STRING, "reason", "Reason", true)
            );
            // queue sends asynchronously, so the success line is logged before Discord answers; a
            // null jda throws above and is caught and printed.
            commands.queue();
            logger.info("SlashCommands successfully registered");
        } catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Each name must be declared in plugin.yml, because getCommand returns null otherwise.
     * Constructing these objects also sets the static database and JDA fields their static methods
     * use.
     */
    public void registerCommands() {
        getCommand("ban").setExecutor(new BanCommand(DatabaseManager, jda, this));
        getCommand("unban").setExecutor(new UnbanCommand(DatabaseManager, jda));
        getCommand("tempban").setExecutor(new TempBanCommand(DatabaseManager, jda, this));
        getCommand("discordbans").setExecutor(new DiscordBansCommand());
        getCommand("warn").setExecutor(new WarnCommand(DatabaseManager, jda));
        getCommand("unwarn").setExecutor(new UnWarnCommand(DatabaseManager, jda));
        getCommand("warns").setExecutor(new WarnsCommand(DatabaseManager));
        getCommand("mute").setExecutor(new MuteCommand(DatabaseManager,jda));
        getCommand("unmute").setExecutor(new UnMuteCommand(DatabaseManager, jda));
    }
    /**
     * Each of the four commands gets its own tabCompleter over the same database manager.
     */
    public void registerCompleter() {
        getCommand("ban").setTabCompleter(new tabCompleter(DatabaseManager));
        getCommand("warn").setTabCompleter(new tabCompleter(DatabaseManager));
        getCommand("tempban").setTabCompleter(new tabCompleter(DatabaseManager));
        getCommand("unwarn").setTabCompleter(new tabCompleter(DatabaseManager));
        logger.info("Completer registered");
    }
    public static boolean checkDiscordSRV(){
        // Checks only that a plugin named DiscordSRV is known to the plugin manager, not that it
        // is enabled.
        Plugin discordSRVPlugin = Bukkit.getPluginManager().getPlugin("DiscordSRV");
        if (discordSRVPlugin != null) {
            return true;
        }
        return false;
    }
    // Who issued a command by that name: the console, or the online player
    public static CommandSender getSender(String sendername) {
        // The console's name is CONSOLE, so names from sender.getName() map back; an offline
        // player yields null, which callers check before messaging.
        return "CONSOLE".equals(sendername) ? Bukkit.getConsoleSender() : Bukkit.getPlayer(sendername);
    }
    @Override
    public void onEnable(){
        logger = getLogger();
        try {
            configoperation();
            logger.info("Config successfully loaded");
        } catch (IOException e) {
            e.printStackTrace();
            logger.info("Config was not loaded. If its bug please report it in Discord");
        }
        if (config.getBoolean("check-for-updates")){
            checkForUpdates();
        }
        // JDA starts before the commands are registered, because registerCommands and
        // registerSlashCommands use the jda field.
        enableJDA();
        initializeDataBase();
        registerEvents();
        registerCommands();
        registerCompleter();
        registerSlashCommands();
        registerMetrics();
        // The cleaner runs once at once and then every 400 ticks, which is 20 seconds at the
        // normal 20 ticks per second.
        new WarnCleaner(DatabaseManager).runTaskTimer(this, 0L, 400L);
        logger.info("DiscordBansReloaded successfully enabled");
    }

    @Override
    public void onDisable() {
        // The database is disconnected first; JDA is shut down only if enableJDA assigned it.
        disconnectdatabase();
        if (jda != null) {
            jda.shutdown();
        }
    }
}
