// The start command of the stand-in run: starts the Discord stand-in, sets the plug-in up against it, links one player
// to the plain Discord member in the DiscordSRV stand-in, starts the stand-in server on plugins/, and reads the
// console: a line that begins with "discord" goes to the Discord stand-in, any other to the server.
package standin.discord;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

import standin.StandInServer;

public class Start {
    public static final String LINKED_PLAYER = "Steve";

    public static void main(String[] args) throws Exception {
        DiscordStandIn discord = new DiscordStandIn(18080, 18081);
        File plugins = new File("plugins");
        configure(plugins, discord);
        StandInServer server = StandInServer.fromFolder(plugins);
        server.startTicking();
        System.out.println("Discord console: discord moderator|member <slash command> [option=value ...]");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.startsWith("discord ")) {
                discord.console(line.substring("discord ".length()));
            } else {
                server.console(line);
            }
        }
    }

    /** Writes the plug-in's Discord settings, unless it has a config.yml already, and the DiscordSRV link and member. */
    public static void configure(File plugins, DiscordStandIn discord) throws IOException {
        File config = new File(plugins, "DiscordBansN/config.yml");
        if (!config.exists()) {
            config.getParentFile().mkdirs();
            StringBuilder settings = new StringBuilder()
                    .append("discord-bot-id: stand-in-token\n")
                    .append("discord-channel-id: '").append(DiscordStandIn.CHANNEL_ID).append("'\n")
                    .append("mute-role-id: '").append(DiscordStandIn.MUTE_ROLE_ID).append("'\n")
                    .append("discord-api-url: ").append(discord.apiUrl()).append("\n")
                    .append("discord-gateway-url: ").append(discord.gatewayUrl()).append("\n");
            for (String command : new String[]{"ban", "unban", "tempban", "mute", "unmute", "warn", "unwarn"}) {
                settings.append(command).append("slash-role-id: ['").append(DiscordStandIn.MODERATOR_ROLE_ID).append("']\n");
            }
            Files.writeString(config.toPath(), settings);
        }
        File links = new File(plugins, "DiscordSRV/linkedaccounts.properties");
        if (!links.exists()) {
            links.getParentFile().mkdirs();
            Files.writeString(links.toPath(), LINKED_PLAYER + "=" + DiscordStandIn.MEMBER_ID + "\n");
            Files.writeString(new File(plugins, "DiscordSRV/members.txt").toPath(), DiscordStandIn.MEMBER_ID + "\n");
        }
    }
}
