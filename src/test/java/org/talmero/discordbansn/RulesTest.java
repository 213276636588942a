/*
 * Checks the rules the commands depend on: parseDuration on its own, then warn escalation,
 * temp-ban expiry at login, slash-command role checks and refused input. All of them run against
 * the same plug-in that StandInRun.start shares with JobsTest. Each test uses its own player names
 * so shared bans and warns don't clash. The one test that changes config.yml puts it back in a
 * finally block.
 */
package org.talmero.discordbansn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.talmero.discordbansn.StandInRun.MODERATOR;
import static org.talmero.discordbansn.StandInRun.assertContains;
import static org.talmero.discordbansn.StandInRun.await;
import static org.talmero.discordbansn.StandInRun.id;
import static org.talmero.discordbansn.StandInRun.mark;
import static org.talmero.discordbansn.StandInRun.run;
import static org.talmero.discordbansn.StandInRun.slash;
import static org.talmero.discordbansn.StandInRun.tick;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talmero.discordbansn.Managers.parseDuration;

// The rules the jobs rest on: durations, warn escalations, temp-ban expiry, slash role gates and refused input.
class RulesTest {
    @BeforeAll
    static void start() throws Exception {
        StandInRun.start();
    }

    @Test
    void parseDurationReadsNumbersWithUnitsAndRefusesTheRest() {
        // Units s, m, h and d give milliseconds, and units can be chained: 1d12h is 36 h =
        // 129,600,000 ms.
        assertEquals(45_000, parseDuration.ParseDuration("45s"));
        assertEquals(30 * 60_000, parseDuration.ParseDuration("30m"));
        assertEquals(2 * 3_600_000, parseDuration.ParseDuration("2h"));
        assertEquals(36 * 3_600_000, parseDuration.ParseDuration("1d12h"));
        // -1 marks refused input: null, empty, a number or unit alone, an unknown unit, a decimal,
        // a negative, a space, the unit first, or an overflowing number.
        for (String refused : new String[]{null, "", "5", "h", "1x", "1.5h", "-1d", "1d 2h", "d1", "99999999999999999999d"}) {
            assertEquals(-1, parseDuration.ParseDuration(refused), refused);
        }
    }

    @Test
    void threeOrangeWarnsGiveARedWarnAndClearTheOranges() throws Exception {
        int mark = mark();
        for (int i = 0; i < 3; i++) {
            // Three orange warns from the same admin.
            run("as " + MODERATOR + " warn orange Escalated 1h rude");
        }
        // The red warn's output is awaited, and its id is read from the moderator's message.
        String red = id(await(mark, "Escalated got red warn"), "[to Moderator] §cEscalated got red warn");
        String warns = run("warns Escalated");
        // The red warn has reason "Three orange warns" and keeps the admin, and no orange warns
        // remain.
        assertContains(warns, "#" + red + " §cRed - Three orange warns (by Moderator)");
        assertFalse(warns.contains("Orange"), warns);
    }

    @Test
    void threeRedWarnsClearAllWarnsAndBan() throws Exception {
        run("join Banished");
        run("warn yellow Banished 1h a");
        int mark = mark();
        String output = run("warn red Banished b") + run("warn red Banished c");
        // One yellow plus two red warns from the console does not kick.
        assertFalse(output.contains("was kicked"), output);
        // The third red warn comes by slash command.
        slash("moderator warn type=red player=Banished reason=d", "reply (ephemeral): Banished got red warn");
        tick(1);
        // The ban embed names CONSOLE as admin, while the kick names moderator.
        assertContains(await(mark, "[embed: Banished was banned | Reason: Three red warns | Admin: CONSOLE]"),
                "Banished was kicked: You were banned by moderator for: Three red warns");
        // All warns are cleared, so the listing is empty.
        assertEquals("", run("warns Banished"));
        assertContains(run("join Banished"), "Banished was refused: You are banned by moderator for: Three red warns");
    }

    @Test
    void escalationsRunWithoutADiscordChannelAndReachOnlyTheWarnedName() throws Exception {
        Path config = new File(StandInRun.plugins, "DiscordBansN/config.yml").toPath();
        String settings = Files.readString(config);
        // An empty channel id makes Discord posts skip, and the reload applies it.
        Files.writeString(config, settings.replaceFirst("discord-channel-id: .*", "discord-channel-id: ''"));
        run("discordbans reload");
        try {
            // Unloggedfan is online and its name begins with "Unlogged", so it would catch any
            // prefix lookup.
            run("join Unloggedfan");
            String output = "";
            for (int i = 0; i < 3; i++) {
                output += run("as " + MODERATOR + " warn orange Unlogged 1h rude");
            }
            assertContains(run("warns Unlogged"), "§cRed - Three orange warns (by Moderator)");
            output += run("as " + MODERATOR + " warn red Unlogged a") + run("as " + MODERATOR + " warn red Unlogged b");
            int mark = mark();
            tick(1);
            // Adds what the tick printed, which is where a kick would appear.
            output += StandInRun.output().substring(mark);
            assertEquals("", run("warns Unlogged"));
            assertContains(run("join Unlogged"), "Unlogged was refused: You are banned by Moderator for: Three red warns");
            // The ban and messages reach only Unlogged, so lookups match the exact name.
            assertFalse(output.contains("[to Unloggedfan]") || output.contains("Unloggedfan was kicked"), output);
        } finally {
            // Restores config.yml and reloads so that later tests log to Discord again.
            Files.writeString(config, settings);
            run("discordbans reload");
        }
    }

    @Test
    void anExpiredTempBanIsClearedAtLogin() throws Exception {
        run("tempban Returned 1s short");
        assertContains(run("join Returned"), "Returned was refused");
        Thread.sleep(1100);
        // After the 1s ban has expired, login succeeds.
        assertContains(run("join Returned"), "Returned joined the game");
        // Unban then finds nothing, so the expired temp ban was cleared at that login.
        assertContains(run("as " + MODERATOR + " unban Returned"), "§cReturned is not banned");
    }

    @Test
    void slashCommandsNeedTheirRole() throws Exception {
        // Start.configure gives each of these seven commands the moderator role, which member
        // lacks, so every one is refused.
        for (String command : List.of("ban player=Gated reason=r", "unban player=Gated", "tempban player=Gated time=1h reason=r",
                "mute player=Gated time=1h reason=r", "unmute player=Gated", "warn type=red player=Gated reason=r",
                "unwarn player=Gated id=1")) {
            slash("member " + command, "reply (ephemeral): You do not have permission to use this command");
        }
        // None of the refused commands took effect.
        assertContains(run("join Gated") + run("chat Gated free"), "Gated joined the game", "<Gated> free");
        assertEquals("", run("warns Gated"));
    }

    @Test
    void badDurationsAreRefused() throws Exception {
        String asModerator = "as " + MODERATOR + " ";
        assertContains(run(asModerator + "tempban Timeless 1x grief"), "§cWrong time format");
        assertContains(run(asModerator + "mute Timeless forever spam"), "§cWrong time format");
        assertContains(run(asModerator + "warn yellow Timeless soon spam"), "§cWrong time format");
        // A console warn with a bad time prints nothing asserted, but the empty warns list below
        // shows it was refused.
        run("warn orange Timeless later spam");
        // A yellow warn by slash command without a time is refused.
        slash("moderator warn type=yellow player=Timeless reason=spam", "reply (ephemeral): Wrong time format");
        // No ban, mute or warn came from the refused commands.
        assertContains(run("join Timeless") + run("chat Timeless hi"), "Timeless joined the game", "<Timeless> hi");
        assertEquals("", run("warns Timeless"));
    }

    @Test
    void commandsRefuseWhatTheyCantDo() {
        String asModerator = "as " + MODERATOR + " ";
        run("ban Refusal grief");
        // tempban also refuses a player with a permanent ban.
        assertContains(run(asModerator + "tempban Refusal 1h grief"), "§cRefusal is already banned");
        assertContains(run(asModerator + "unban Innocent"), "§cInnocent is not banned");
        assertContains(run(asModerator + "unmute Innocent"), "§cInnocent is not muted");
        assertContains(run(asModerator + "unwarn Innocent one"), "§cThe warn id must be a number");
        assertContains(run(asModerator + "unwarn Innocent 99999"), "§cInnocent has no warn #99999");
        assertContains(run(asModerator + "warn purple Innocent 1h spam"), "The warn type must be yellow, orange or red");
        // A tempban without a reason gets the red usage line.
        assertContains(run(asModerator + "tempban Innocent 1h"), "§cUsage: /tempban <player> <duration> <reason>");
        // A mute without a duration gets a plain usage line.
        assertContains(run(asModerator + "mute Innocent"), "[to Moderator] /mute <player> <duration> [reason]");
    }
}
