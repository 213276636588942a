// Stand-in for Discord, on localhost, that the real JDA logs in to: the REST routes JDA calls and a gateway with one
// guild (a log channel; moderator, mute and bot roles; the bot, a moderator and a plain member). It prints what the
// bot sends (messages with their embeds, role changes, interaction replies) and sends slash commands from its console.
package standin.discord;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DiscordStandIn {
    public static final String GUILD_ID = "100000000000000001";
    public static final String CHANNEL_ID = "100000000000000002";
    public static final String BOT_ID = "100000000000000003";
    public static final String BOT_ROLE_ID = "100000000000000004";
    public static final String MODERATOR_ROLE_ID = "100000000000000005";
    public static final String MUTE_ROLE_ID = "100000000000000006";
    public static final String MODERATOR_ID = "100000000000000007";
    public static final String MEMBER_ID = "100000000000000008";
    private static final Map<String, String> ROLE_NAMES = Map.of(MODERATOR_ROLE_ID, "Moderator", MUTE_ROLE_ID, "Muted");
    private static final Pattern OPTION = Pattern.compile("(\\w+)=(.*?)(?=\\s+\\w+=|$)");

    private final HttpServer rest;
    private final Gateway gateway;
    private final AtomicInteger sequence = new AtomicInteger();
    private final AtomicLong nextId = new AtomicLong(200000000000000000L);
    private volatile DataArray commands = DataArray.empty();

    public DiscordStandIn(int restPort, int gatewayPort) throws IOException, InterruptedException {
        rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        rest.createContext("/api/v10/", this::handle);
        rest.start();
        gateway = new Gateway(new InetSocketAddress("127.0.0.1", gatewayPort));
        gateway.start();
        gateway.started.await();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + rest.getAddress().getPort() + "/api/v10/";
    }

    public String gatewayUrl() {
        return "ws://127.0.0.1:" + gateway.getPort();
    }

    /** A console line: moderator|member command [option=value ...]. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words.length < 2 || !List.of("moderator", "member").contains(words[0])) {
            System.out.println("Discord console: discord moderator|member <slash command> [option=value ...]");
            return;
        }
        Matcher options = OPTION.matcher(words.length > 2 ? words[2] : "");
        DataArray values = DataArray.empty();
        while (options.find()) {
            values.add(DataObject.empty().put("name", options.group(1)).put("value", options.group(2)));
        }
        slash(words[0].equals("moderator"), words[1], values);
    }

    /** Sends the slash command as the moderator (who has the moderator role) or as the plain member. */
    public void slash(boolean moderator, String name, DataArray values) {
        DataObject command = commands.stream(DataArray::getObject)
                .filter(registered -> registered.getString("name").equals(name)).findFirst().orElse(null);
        if (command == null) {
            System.out.println("[Discord] no slash command /" + name + " is registered");
            return;
        }
        DataArray options = DataArray.empty();
        for (DataObject value : values.stream(DataArray::getObject).toList()) {
            int type = command.optArray("options").orElseGet(DataArray::empty).stream(DataArray::getObject)
                    .filter(option -> option.getString("name").equals(value.getString("name")))
                    .findFirst().map(option -> option.getInt("type")).orElse(3);
            options.add(DataObject.empty().put("name", value.getString("name")).put("type", type)
                    .put("value", type == 4 ? (Object) Long.parseLong(value.getString("value")) : value.getString("value")));
        }
        DataObject member = DataObject.empty()
                .put("user", moderator ? user(MODERATOR_ID, "moderator") : user(MEMBER_ID, "member"))
                .put("roles", moderator ? DataArray.empty().add(MODERATOR_ROLE_ID) : DataArray.empty());
        String id = String.valueOf(nextId.incrementAndGet());
        gateway.dispatch("INTERACTION_CREATE", DataObject.empty()
                .put("id", id).put("application_id", BOT_ID).put("token", "token" + id).put("type", 2).put("version", 1)
                .put("channel_id", CHANNEL_ID).put("channel", DataObject.empty().put("id", CHANNEL_ID).put("type", 0))
                .put("guild_id", GUILD_ID).put("guild", DataObject.empty().put("id", GUILD_ID))
                .put("member", member).put("context", 0).put("authorizing_integration_owners", DataObject.empty())
                .put("data", DataObject.empty().put("id", command.getString("id")).put("name", name).put("type", 1)
                        .put("options", options)));
    }

    /**
     * Every request is answered without checking its Authorization header, whereas Discord rejects
     * a missing or wrong bot token with 401.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/api/v10/".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] path = route.split("[ /]");
        Object answer = null;
        if (route.equals("GET users/@me")) {
            answer = user(BOT_ID, "DiscordBans").put("bot", true);
        } else if (route.matches("PUT applications/\\d+/commands")) {
            DataArray registered = DataArray.fromJson(new String(body, StandardCharsets.UTF_8));
            registered.stream(DataArray::getObject).forEach(command -> command.put("id", String.valueOf(nextId.incrementAndGet())));
            commands = registered;
            System.out.println("[Discord] slash commands registered: "
                    + registered.stream(DataArray::getObject).map(command -> "/" + command.getString("name")).toList());
            answer = registered;
        } else if (route.matches("POST channels/\\d+/messages")) {
            printMessage(DataObject.fromJson(body));
            // The reply carries no content and an empty embeds list whatever was posted, while
            // Discord returns the created message with its content and embeds.
            answer = DataObject.empty().put("id", String.valueOf(nextId.incrementAndGet())).put("type", 0)
                    .put("channel_id", path[2]).put("author", user(BOT_ID, "DiscordBans"))
                    .put("mentions", DataArray.empty()).put("mention_roles", DataArray.empty()).put("embeds", DataArray.empty());
        } else if (route.matches("(PUT|DELETE) guilds/\\d+/members/\\d+/roles/\\d+")) {
            System.out.println("[Discord] role " + ROLE_NAMES.getOrDefault(path[6], path[6])
                    + (path[0].equals("PUT") ? " added to <@" : " removed from <@") + path[4] + ">");
        } else if (route.matches("POST interactions/\\d+/[^/]+/callback")) {
            DataObject data = DataObject.fromJson(body).getObject("data");
            System.out.println("[Discord] reply" + ((data.getInt("flags", 0) & 64) != 0 ? " (ephemeral)" : "") + ": "
                    + data.getString("content", ""));
        } else {
            // An unknown route still gets an empty 204 answer below, where Discord answers with an
            // error status such as 404.
            System.out.println("[Discord] unknown route " + route);
        }
        byte[] response = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 204 : 200, answer == null ? -1 : response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private static void printMessage(DataObject message) {
        StringBuilder line = new StringBuilder("[Discord #moderation-log] ").append(message.getString("content", ""));
        for (DataObject embed : message.optArray("embeds").orElseGet(DataArray::empty).stream(DataArray::getObject).toList()) {
            line.append(" [embed: ").append(embed.optObject("author").map(author -> author.getString("name")).orElse(""));
            for (DataObject field : embed.optArray("fields").orElseGet(DataArray::empty).stream(DataArray::getObject).toList()) {
                line.append(" | ").append(field.getString("name")).append(": ").append(field.getString("value"));
            }
            line.append("]");
        }
        System.out.println(line);
    }

    private static DataObject user(String id, String name) {
        return DataObject.empty().put("id", id).put("username", name).put("discriminator", "0000");
    }

    private static DataObject role(String id, String name, int position, long permissions) {
        return DataObject.empty().put("id", id).put("name", name).put("position", position)
                .put("permissions", String.valueOf(permissions)).put("color", 0);
    }

    private static DataObject member(DataObject user, String... roles) {
        return DataObject.empty().put("user", user).put("roles", DataArray.fromCollection(List.of(roles)));
    }

    private static DataObject guild() {
        return DataObject.empty().put("id", GUILD_ID).put("name", "Minecraft server").put("afk_timeout", 300).put("member_count", 3)
                .put("roles", DataArray.fromCollection(List.of(role(GUILD_ID, "@everyone", 0, 0),
                        role(MODERATOR_ROLE_ID, "Moderator", 1, 0), role(MUTE_ROLE_ID, "Muted", 2, 0),
                        role(BOT_ROLE_ID, "DiscordBans", 3, 8))))
                .put("channels", DataArray.empty().add(DataObject.empty().put("id", CHANNEL_ID).put("type", 0)
                        .put("name", "moderation-log").put("position", 0).put("permission_overwrites", DataArray.empty())))
                .put("members", DataArray.fromCollection(List.of(member(user(BOT_ID, "DiscordBans"), BOT_ROLE_ID),
                        member(user(MODERATOR_ID, "moderator"), MODERATOR_ROLE_ID), member(user(MEMBER_ID, "member")))))
                .put("threads", DataArray.empty()).put("emojis", DataArray.empty())
                .put("guild_scheduled_events", DataArray.empty()).put("voice_states", DataArray.empty());
    }

    private final class Gateway extends WebSocketServer {
        private final CountDownLatch started = new CountDownLatch(1);

        private Gateway(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
        }

        private void dispatch(String type, DataObject data) {
            // One sequence counter and one broadcast serve every connected client, while Discord
            // keeps a session and sequence per connection.
            broadcast(DataObject.empty().put("op", 0).put("t", type).put("s", sequence.incrementAndGet()).put("d", data).toString());
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            connection.send(DataObject.empty().put("op", 10).put("d", DataObject.empty().put("heartbeat_interval", 41250)).toString());
        }

        @Override
        public void onMessage(WebSocket connection, String message) {
            DataObject payload = DataObject.fromJson(message);
            // Only heartbeat (1) and identify (2) are answered here. A resume (6) or any other
            // opcode gets nothing, whereas Discord replies to a resume.
            if (payload.getInt("op") == 1) {
                connection.send(DataObject.empty().put("op", 11).toString());
            } else if (payload.getInt("op") == 2) {
                dispatch("READY", DataObject.empty().put("v", 10).put("user", user(BOT_ID, "DiscordBans").put("bot", true))
                        .put("guilds", DataArray.empty().add(DataObject.empty().put("id", GUILD_ID).put("unavailable", true)))
                        .put("session_id", "stand-in").put("private_channels", DataArray.empty())
                        .put("application", DataObject.empty().put("id", BOT_ID).put("flags", 0)));
                dispatch("GUILD_CREATE", guild());
            }
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket connection, Exception error) {
            System.out.println("[Discord] gateway error: " + error);
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
