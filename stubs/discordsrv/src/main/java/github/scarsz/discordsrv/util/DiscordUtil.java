// Stand-in for DiscordSRV's DiscordUtil.
package github.scarsz.discordsrv.util;

import github.scarsz.discordsrv.dependencies.jda.api.JDA;

public class DiscordUtil {
    /**
     * Always ready here; DiscordSRV's getJda gives null before its bot connects.
     */
    private static final JDA JDA = new JDA();

    public static JDA getJda() {
        return JDA;
    }
}
