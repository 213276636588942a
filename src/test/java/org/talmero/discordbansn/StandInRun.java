package org.talmero.discordbansn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import github.scarsz.discordsrv.DiscordSRV;

import standin.StandInServer;
import standin.discord.DiscordStandIn;
import standin.discord.Start;

// The plug-in as it runs: enabled by the stand-in server from its plugin.yml, set up against the Discord stand-in
// by the start command's own code, with the DiscordSRV stand-in linking Steve and Lurker. Started once for all tests.
final class StandInRun {
    /**
     * Moderator joins at start and sends every "as Moderator" line.
     */
    static final String MODERATOR = "Moderator";
    static final String LURKER = "Lurker";
    /**
     * Everything printed since start. mark() and the substring calls index into its decoded text.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    static DiscordStandIn discord;
    static StandInServer server;
    static File plugins;

    private StandInRun() {
    }

    static synchronized void start() throws Exception {
        // synchronized with this check, so both test classes share one server and one plugins
        // folder.
        if (server != null) {
            return;
        }
        PrintStream console = System.out;
        // A tee, so the console still shows the output. Overriding the array write keeps bulk
        // writes from being copied a byte at a time.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                OUTPUT.write(b);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                console.write(bytes, offset, length);
                OUTPUT.write(bytes, offset, length);
            }
        }, true, StandardCharsets.UTF_8));
        discord = new DiscordStandIn(0, 0);
        plugins = Files.createTempDirectory("plugins").toFile();
        Start.configure(plugins, discord);
        // Lurker is linked to the moderator's account, a member that DiscordSRV hasn't cached
        Files.writeString(new File(plugins, "DiscordSRV/linkedaccounts.properties").toPath(), LURKER + "=" + DiscordStandIn.MODERATOR_ID + "\n",
                StandardOpenOption.APPEND);
        server = new StandInServer(plugins, List.of(DiscordBansN.class.getProtectionDomain().getCodeSource().getLocation(),
                DiscordSRV.class.getProtectionDomain().getCodeSource().getLocation()));
        // Tests may send slash commands only once the plug-in has registered them.
        await(0, "[Discord] slash commands registered");
        server.execute("join " + MODERATOR);
    }

    static String output() {
        return OUTPUT.toString(StandardCharsets.UTF_8);
    }

    static int mark() {
        // Counted in characters of the decoded output, the same unit the substring calls use.
        return output().length();
    }

    /** Runs a console line of the stand-in server and returns what it printed. */
    static String run(String line) {
        int mark = mark();
        server.execute(line);
        return output().substring(mark);
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.getServer().getScheduler().tick();
        }
    }

    /** Sends a slash command from the Discord stand-in's console and returns all printed since mark once it shows expected. */
    static String slash(String line, String expected) throws InterruptedException {
        int mark = mark();
        discord.console(line);
        return await(mark, expected);
    }

    /** What was printed since mark, once it holds expected (Discord's side runs on JDA's threads) or after 10 s. */
    static String await(int mark, String expected) throws InterruptedException {
        // 200 tries at 50 ms each give up after 10 s. assertContains then fails with the full
        // output.
        for (int i = 0; i < 200 && !output().substring(mark).contains(expected); i++) {
            Thread.sleep(50);
        }
        assertContains(output().substring(mark), expected);
        return output().substring(mark);
    }

    static void assertContains(String output, String... expected) {
        for (String text : expected) {
            assertTrue(output.contains(text), "expected \"" + text + "\" in:\n" + output);
        }
    }

    /** The number after the first "#" that follows prefix. */
    static String id(String output, String prefix) {
        // [^#]* stops at the first "#" after the prefix: "Tabby got red warn #12" gives "12".
        Matcher matcher = Pattern.compile(Pattern.quote(prefix) + "[^#]*#(\\d+)").matcher(output);
        assertTrue(matcher.find(), "no id after \"" + prefix + "\" in:\n" + output);
        return matcher.group(1);
    }
}
