// Stand-in for Bukkit's PluginManager: loads plug-ins from their plugin.yml, holds their commands and calls their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /**
     * Loads the plug-ins in these jars (or class folders) as Paper does: the main class and the commands that each
     * plugin.yml names, one class loader for all so that a plug-in sees the classes of another, and a data folder
     * pluginsFolder/name.
     */
    public void loadPlugins(File pluginsFolder, List<URL> pluginJars) throws Exception {
        ClassLoader loader = new URLClassLoader(pluginJars.toArray(URL[]::new), getClass().getClassLoader());
        for (URL jar : pluginJars) {
            PluginDescriptionFile description;
            try (URLClassLoader jarOnly = new URLClassLoader(new URL[]{jar}, null);
                 InputStream pluginYml = jarOnly.getResourceAsStream("plugin.yml")) {
                description = new PluginDescriptionFile(pluginYml);
            }
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(description, new File(pluginsFolder, description.getName()));
            description.getCommands().forEach((name, settings) -> commands.put(name,
                    new PluginCommand(name, settings == null ? "/" + name : String.valueOf(settings.get("usage")))));
            plugins.put(description.getName(), plugin);
        }
    }

    public void enablePlugins() {
        plugins.values().forEach(plugin -> plugin.setEnabled(true));
    }

    public void disablePlugins() {
        plugins.values().forEach(plugin -> plugin.setEnabled(false));
    }

    /** Hands the event to every registered listener method that takes it, and returns it. */
    public <T> T callEvent(T event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return event;
    }
}
