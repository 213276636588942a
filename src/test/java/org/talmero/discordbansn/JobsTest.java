/*
 * Drives each command end to end through StandInRun. run executes a console line and returns what
 * it printed, mark and await read the shared captured output from a position onwards, and tick
 * advances the scheduler so that tasks queued with runTask, such as kicks, actually run. Every
 * test shares one server, database and Discord, so each uses its own player names to stay clear of
 * the others' bans, mutes and warns. Discord output is read with await because it arrives on other
 * threads. OrderAnnotation runs unannotated tests first and the Integer.MAX_VALUE one last.
 */
package org.talmero.discordbansn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talmero.discordbansn.StandInRun.LURKER;
import static org.talmero.discordbansn.StandInRun.MODERATOR;
import static org.talmero.discordbansn.StandInRun.assertContains;
import static org.talmero.discordbansn.StandInRun.await;
import static org.talmero.discordbansn.StandInRun.id;
import static org.talmero.discordbansn.StandInRun.mark;
import static org.talmero.discordbansn.StandInRun.output;
import static org.talmero.discordbansn.StandInRun.run;
import static org.talmero.discordbansn.StandInRun.slash;
import static org.talmero.discordbansn.StandInRun.tick;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.discord.DiscordStandIn;

// One test a job of shared/JOBS.md, each started as a server admin, a player or a Discord moderator starts it.
// Run after RulesTest (plugin/pom.xml), as its last test stops the plug-in.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    /**
     * The mention text of the member that Start.configure links to Steve.
     */
    private static final String MENTION = "<@" + DiscordStandIn.MEMBER_ID + ">";

    @BeforeAll
    static void start() throws Exception {
        // start returns at once if the server is already up, so RulesTest and this class share one
        // running plug-in.
        StandInRun.start();
    }

    @Test
    void startWritesConfigAndRegistersEverything() throws Exception {
        // Start.configure writes only Discord settings, so a ban-kick-message key shows the
        // plug-in added its own defaults on start.
        String config = Files.readString(new File(StandInRun.plugins, "DiscordBansN/config.yml").toPath());
        assertContains(config, "discord-channel-id: '" + DiscordStandIn.CHANNEL_ID + "'", "ban-kick-message:");
        assertTrue(new File(StandInRun.plugins, "DiscordBansN/database.db").isFile());
        assertContains(output(), "JDA successfully enabled", "Completer registered",
                "[Discord] slash commands registered: [/ban, /unban, /mute, /unmute, /warn, /unwarn, /tempban]",
                "DiscordBansReloaded successfully enabled");
        PluginManager plugins = StandInRun.server.getServer().getPluginManager();
        // Every one of these nine commands must have an executor.
        for (String name : List.of("ban", "unban", "tempban", "discordbans", "warn", "unwarn", "warns", "mute", "unmute")) {
            PluginCommand command = plugins.getCommand(name);
            assertNotNull(command.getExecutor(), name);
            // ban, tempban, warn and unwarn must have a tab completer, and the other five must
            // have none.
            assertEquals(List.of("ban", "tempban", "warn", "unwarn").contains(name), command.getTabCompleter() != null, name);
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopClosesTheDatabase() {
        // The -wal file exists while the database is open. It must be gone once plugins are
        // disabled, which shows the database was closed.
        Path wal = new File(StandInRun.plugins, "DiscordBansN/database.db-wal").toPath();
        assertTrue(Files.exists(wal));
        StandInRun.server.getServer().getPluginManager().disablePlugins();
        assertFalse(Files.exists(wal));
    }

    @Test
    void banKicksTellsLogsAndRefusesASecondBan() throws Exception {
        // Griefer joins first so the ban has someone to kick.
        run("join Griefer");
        int mark = mark();
        // The sender's confirmation is printed synchronously, so run's own output holds it.
        assertContains(run("as " + MODERATOR + " ban Griefer griefing the spawn"), "[to Moderator] §aGriefer was banned for: griefing the spawn");
        // One tick runs the kick that banPlayer queued with runTask.
        tick(1);
        // The Discord side prints embeds as "title | field: value | ...", read from mark so the
        // kick printed earlier is included.
        assertContains(await(mark, "[embed: Griefer was banned | Reason: griefing the spawn | Admin: Moderator]"),
                "Griefer was kicked: You were banned by Moderator for: griefing the spawn");
        // The second ban is refused by onCommand's existing-ban check.
        assertContains(run("as " + MODERATOR + " ban Griefer again"), "§cGriefer is already banned");
        run("join Bystander");
        // "Bystand" is only a prefix of the online name. Since the kick uses an exact lookup,
        // Bystander must still be able to chat after the tick.
        run("ban Bystand grief");
        tick(1);
        assertContains(run("chat Bystander still here"), "<Bystander> still here");
    }

    @Test
    void tempBanKicksAndLogsTheUnbanTime() throws Exception {
        run("join Xrayer");
        int mark = mark();
        assertContains(run("as " + MODERATOR + " tempban Xrayer 1h xray"), "[to Moderator] §aXrayer was banned for 1h for: xray");
        tick(1);
        String output = await(mark, "[embed: Xrayer was temporarily banned | Reason: xray | Unban: <t:");
        assertContains(output, "Xrayer was kicked: You were banned by Moderator for: xray");
        Matcher unban = Pattern.compile("Unban: <t:(\\d+):R>").matcher(output);
        assertTrue(unban.find());
        // For "1h" the embed's Discord timestamp <t:seconds:R> must be now + 3600 seconds, within
        // 5 seconds.
        assertEquals(System.currentTimeMillis() / 1000 + 3600, Long.parseLong(unban.group(1)), 5);
        // A temp ban is refused while one is already active.
        assertContains(run("as " + MODERATOR + " tempban Xrayer 2h again"), "§cXrayer is already banned");
    }

    @Test
    void unbanLiftsBansAndTempBans() throws Exception {
        run("ban Forgiven cheating");
        // One permanent ban and one temp ban, both from the console, so that unban is shown to
        // lift each kind.
        run("tempban Pardoned 1d spam");
        int mark = mark();
        assertContains(run("as " + MODERATOR + " unban Forgiven appealed"), "[to Moderator] §aForgiven was unbanned");
        await(mark, "[embed: Forgiven was unbanned | Reason: appealed | Admin: Moderator]");
        // Unban also works without a reason.
        run("unban Pardoned");
        // Both players may join afterwards.
        assertContains(run("join Forgiven") + run("join Pardoned"), "Forgiven joined the game", "Pardoned joined the game");
    }

    /**
     * Steve is linked to MEMBER_ID, so the log line starts with his mention and the Muted role
     * goes to that member.
     */
    @Test
    void muteTellsLogsWithMentionAndAddsTheRole() throws Exception {
        run("join Steve");
        int mark = mark();
        assertContains(run("as " + MODERATOR + " mute Steve 1h spam"),
                "[to Moderator] §aSteve was muted for 1h for: spam", "[to Steve] §aYou were muted by Moderator for 1h for: spam");
        assertContains(await(mark, "[Discord] role Muted added to " + MENTION),
                "[Discord #moderation-log] " + MENTION + " [embed: Steve was muted | Reason: spam | Unmute: <t:");
        // Unmutes Steve again so that later tests using him start unmuted.
        run("unmute Steve");
    }

    @Test
    void unmuteLogsAndRemovesTheRole() throws Exception {
        run("mute Steve 1h spam");
        int mark = mark();
        assertContains(run("as " + MODERATOR + " unmute Steve"), "[to Moderator] §aSteve was unmuted");
        assertContains(await(mark, "[Discord] role Muted removed from " + MENTION),
                "[Discord #moderation-log] " + MENTION + " [embed: Steve was unmuted | Admin: Moderator]");
        // Chat goes through once the mute is lifted.
        assertContains(run("join Steve") + run("chat Steve hello"), "<Steve> hello");
        // Lurker is linked to the moderator's Discord id, which DiscordSRV hasn't cached.
        run("mute " + LURKER + " 1h spam");
        mark = mark();
        run("unmute " + LURKER);
        // The role is still removed from the moderator's id, but the log line has an empty mention
        // (two spaces), and the admin is CONSOLE because the console ran unmute.
        assertContains(await(mark, "[Discord] role Muted removed from <@" + DiscordStandIn.MODERATOR_ID + ">"),
                "[Discord #moderation-log]  [embed: Lurker was unmuted | Admin: CONSOLE]");
    }

    @Test
    void warnStoresTheWarnWithItsId() throws Exception {
        run("join Swearer");
        int mark = mark();
        String output = run("as " + MODERATOR + " warn yellow Swearer 1h swearing");
        // id() takes the number after the first "#" following the prefix, here the new warn's id.
        String id = id(output, "[to Moderator] §eSwearer got yellow warn");
        assertContains(output, "[to Swearer] §eYou got yellow warn #" + id + " from Moderator for: swearing");
        await(mark, "[embed: Swearer got yellow warn #" + id + " | Expires: <t:");
        // The listing shows the id, the coloured type, the reason, the admin and the given
        // duration.
        assertContains(run("warns Swearer"), "#" + id + " §eYellow - swearing (by Moderator) 1h");
    }

    @Test
    void unwarnRemovesTheWarn() throws Exception {
        String id = id(run("as " + MODERATOR + " warn orange Unwarned 1h rude"), "Unwarned got orange warn");
        int mark = mark();
        assertContains(run("as " + MODERATOR + " unwarn Unwarned " + id), "[to Moderator] §aWarn #" + id + " of Unwarned was removed");
        await(mark, "[embed: Warn #" + id + " of Unwarned was removed | Admin: Moderator]");
        assertFalse(run("warns Unwarned").contains("#" + id));
    }

    @Test
    void warnsListsTypeReasonAdminAndTimeLeft() {
        String id = id(run("as " + MODERATOR + " warn yellow Listed 2h spam"), "Listed got yellow warn");
        assertContains(run("as " + MODERATOR + " warns Listed"),
                "[to Moderator] Warns of Listed:", "[to Moderator] #" + id + " §eYellow - spam (by Moderator) 2h expires in 0d 1h 59m");
    }

    @Test
    void discordbansShowsTheVersionAndReloadsTheConfig() throws Exception {
        assertContains(run("discordbans version"), "DiscordBans v.2.15");
        Path config = new File(StandInRun.plugins, "DiscordBansN/config.yml").toPath();
        // Only warns-usage is rewritten, so the reloaded text proves the reload read the file
        // again.
        Files.writeString(config, Files.readString(config).replaceFirst("warns-usage: .*", "warns-usage: 'Reloaded usage'"));
        assertContains(run("discordbans reload"), "Config was reloaded");
        // warns with no argument prints warns-usage.
        assertContains(run("warns"), "Reloaded usage");
    }

    @Test
    void tabCompletionSuggestsWhatTheArgumentTakes() {
        run("join Tabby");
        String id = id(run("as " + MODERATOR + " warn red Tabby tabbing"), "Tabby got red warn");
        // Suggestions are online names matching the typed prefix. "tab" in lowercase also finds
        // Tabby.
        assertContains(run("tab ban Tab"), "Suggestions: [Tabby]");
        assertContains(run("tab tempban tab"), "Suggestions: [Tabby]");
        // The first warn argument suggests the three warn types, and the second suggests player
        // names.
        assertContains(run("tab warn "), "Suggestions: [yellow, orange, red]");
        assertContains(run("tab warn red Tab"), "Suggestions: [Tabby]");
        // After a player name, unwarn suggests that player's warn ids.
        assertContains(run("tab unwarn Tabby "), "Suggestions: [" + id + "]");
    }

    @Test
    void bannedPlayersCantJoin() {
        run("ban Refused hacking");
        run("tempban Waiting 1h spam");
        // A permanent ban refuses login with its admin and reason.
        assertContains(run("join Refused"), "Refused was refused: You are banned by CONSOLE for: hacking");
        // A temp ban also shows the time left, with 1h read moments later as 0d 0h 59m.
        assertContains(run("join Waiting"), "Waiting was refused: You are banned by CONSOLE for: spam. Time left: 0d 0h 59m");
    }

    @Test
    void mutedPlayersCantChat() {
        // A mute given before the player ever joins still applies once they join.
        run("mute Loud 1h caps");
        run("join Loud");
        String output = run("chat Loud HELLO");
        assertContains(output, "[to Loud] §cYou are muted by CONSOLE for: caps. Time left: 0d 0h 59m");
        // The muted line is not broadcast at all.
        assertFalse(output.contains("<Loud> HELLO"));
    }

    @Test
    void warnsAreShownOnJoin() {
        String id = id(run("as " + MODERATOR + " warn red Returning cheating"), "Returning got red warn");
        // The warns are listed to the player on join. A red warn given without a duration shows no
        // time.
        assertContains(run("join Returning"), "[to Returning] Warns of Returning:", "[to Returning] #" + id + " §cRed - cheating (by Moderator)");
    }

    @Test
    void warnCleanerLiftsExpiredMutesAndWarns() throws Exception {
        // Everything is given for 1s and the sleep lets it expire. tick(400) then gives the
        // scheduled cleaner ticks to run in.
        run("mute Expired 1s m");
        String orange = id(run("as " + MODERATOR + " warn orange Expired 1s o"), "Expired got orange warn");
        String yellow = id(run("as " + MODERATOR + " warn yellow Expired 1s y"), "Expired got yellow warn");
        Thread.sleep(1100);
        int mark = mark();
        tick(400);
        await(mark, "[embed: Expired was unmuted | Admin: CONSOLE]");
        await(mark, "[embed: Warn #" + orange + " of Expired was removed | Admin: CONSOLE]");
        // The yellow expiry is awaited by the end of its embed, since its title isn't fixed here.
        await(mark, "| Reason: A yellow warn expired | Admin: CONSOLE]");
        String warns = run("warns Expired");
        // The orange and yellow ids are gone. The trailing space after each id avoids matching a
        // longer id that begins with the same digits.
        assertFalse(warns.contains("#" + orange + " ") || warns.contains("#" + yellow + " "), warns);
        // After the cleanup, the list holds a yellow warn and a red warn, both from CONSOLE with
        // reason "A yellow warn expired".
        assertContains(warns, "§eYellow - A yellow warn expired (by CONSOLE) 1s", "§cRed - A yellow warn expired (by CONSOLE)");
    }

    @Test
    void slashCommandsActOnTheServer() throws Exception {
        // Slash replies are ephemeral, and the admin is the Discord user "moderator".
        assertContains(slash("moderator ban player=Slashed reason=grief", "reply (ephemeral): Slashed was banned for: grief"),
                "[embed: Slashed was banned | Reason: grief | Admin: moderator]");
        // Unban without a reason logs "No reason given".
        assertContains(slash("moderator unban player=Slashed", "reply (ephemeral): Slashed was unbanned"),
                "[embed: Slashed was unbanned | Reason: No reason given | Admin: moderator]");
        slash("moderator tempban player=Slashed time=1h reason=xray", "reply (ephemeral): Slashed was banned for 1h for: xray");
        // The slash temp ban really blocks login.
        assertContains(run("join Slashed"), "Slashed was refused");
        int mark = mark();
        slash("moderator mute player=Slashed time=1h reason=caps", "reply (ephemeral): Slashed was muted for 1h for: caps");
        await(mark, "[embed: Slashed was muted | Reason: caps | Unmute: <t:");
        slash("moderator unmute player=Slashed", "reply (ephemeral): Slashed was unmuted");
        // A slash mute without a reason is refused, so the console unmute then finds no mute.
        slash("moderator mute player=Slashed time=1h", "reply (ephemeral): Give a player and a reason");
        assertContains(run("unmute Slashed"), "§cSlashed is not muted");
        // The warn id is read from the Discord embed.
        String id = id(slash("moderator warn type=orange player=Slashed reason=rude time=1h", "reply (ephemeral): Slashed got orange warn"),
                "[embed: Slashed got orange warn");
        slash("moderator unwarn player=Slashed id=" + id, "reply (ephemeral): Warn #" + id + " of Slashed was removed");
        assertFalse(run("warns Slashed").contains("#" + id));
    }

    @Test
    void updateCheckLogsItsErrorAndStartGoesOn() {
        String start = output();
        // The update check fails and logs SEVERE, but the error is printed before the enabled
        // line, so start carries on.
        assertContains(start, "Checking for new version", "[SEVERE] [DiscordBansN] Error for check last version");
        assertTrue(start.indexOf("Error for check last version") < start.indexOf("DiscordBansReloaded successfully enabled"));
    }

    @Test
    void metricsAreStarted() throws Exception {
        // Metrics writes its config with a server UUID and enabled: true.
        assertContains(Files.readString(new File(StandInRun.plugins, "bStats/config.yml").toPath()), "serverUuid:", "enabled: true");
    }
}
