// Stand-in for DiscordSRV's AccountLinkManager: player name = Discord user id, one a line, in a properties file.
package github.scarsz.discordsrv.objects.managers;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.Bukkit;

public class AccountLinkManager {
    private final Properties links = new Properties();

    public AccountLinkManager(File linksFile) {
        if (linksFile.isFile()) {
            try (Reader reader = Files.newBufferedReader(linksFile.toPath())) {
                links.load(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getDiscordId(UUID player) {
        for (String name : links.stringPropertyNames()) {
            // Matches on the UUID this stub's server derives from each name, while DiscordSRV keys
            // its links by player UUID directly.
            if (Bukkit.getOfflinePlayer(name).getUniqueId().equals(player)) {
                return links.getProperty(name);
            }
        }
        return null;
    }
}
