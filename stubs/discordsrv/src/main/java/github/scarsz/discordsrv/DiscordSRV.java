// Stand-in for the DiscordSRV plug-in: its account links come from plugins/DiscordSRV/linkedaccounts.properties.
package github.scarsz.discordsrv;

import java.io.File;

import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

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
    }

    public AccountLinkManager getAccountLinkManager() {
        return accountLinkManager;
    }
}
