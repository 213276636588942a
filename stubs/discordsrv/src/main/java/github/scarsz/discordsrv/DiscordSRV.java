// Stand-in for the DiscordSRV plug-in: its account links come from plugins/DiscordSRV/linkedaccounts.properties, the
// members of its guild from plugins/DiscordSRV/members.txt.
package github.scarsz.discordsrv;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import github.scarsz.discordsrv.objects.managers.AccountLinkManager;
import github.scarsz.discordsrv.util.DiscordUtil;

import org.bukkit.plugin.java.JavaPlugin;

public class DiscordSRV extends JavaPlugin {
    private static DiscordSRV plugin;
    private AccountLinkManager accountLinkManager;

    public static DiscordSRV getPlugin() {
        return plugin;
    }

    @Override
    public void onEnable() {
        plugin = this;
        accountLinkManager = new AccountLinkManager(new File(getDataFolder(), "linkedaccounts.properties"));
        File members = new File(getDataFolder(), "members.txt");
        try {
            if (members.isFile()) {
                Files.readAllLines(members.toPath()).forEach(DiscordUtil.getJda()::cacheMember);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public AccountLinkManager getAccountLinkManager() {
        return accountLinkManager;
    }
}
