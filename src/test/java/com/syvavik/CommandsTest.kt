/*
 * Checks the /za subcommands through HostRun scripts by matching the chat and console lines they
 * print. For points and bans it also checks the files they write. Permission is varied with `op`
 * levels and `perm` nodes, and a sender without it is answered as if the command did not exist.
 * Some tests run a second script on the same HostRun to show that saved points and bans are read
 * back on the next start.
 */
package com.syvavik

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandsTest {
    @Test
    fun `za prompts for the GUI and help shows the simulate line only to who may simulate`() {
        val out = HostRun().run("""
            join Alice
            join Admin
            op Admin 2
            as Alice za
            as Alice za help
            as Admin za help
        """)
        out.has("[Alice] ZA Royale controls: [Open ZA GUI] or run /zagui. {click: /zagui}")
        val line = "Simulate rewards (permission): /za simulate win|lose <0-25> [player]"
        // Alice, who is not an operator, sees no help line with the simulate usage, while Admin at
        // op level 2 does.
        assertTrue(out.after("as Alice za help").none { line in it })
        out.has("[Admin] $line")
    }

    @Test
    fun `rank, record and points of a player`() {
        val out = HostRun().run("""
            join Alice
            join Bob
            as Alice za rank
            as Alice za rank Bob
            as Alice za record
            as Alice za points
            perm Alice syvavik.rank.others false
            as Alice za rank Bob
        """)
        out.has("[Alice] ZA Royale rank: Z (0 points).")
        out.has("[Alice] Bob is rank Z (0 points).")
        out.has("[Alice] ZA record: 0W-0L (0 battles).")
        out.has("[Alice] ZA Royale points: 0.")
        // Once syvavik.rank.others is set false, the form naming another player is no longer known
        // at all.
        out.has("[Alice] ERROR: Unknown or incomplete command: za rank Bob")
    }

    @Test
    fun `admins set, add and subtract points, clamped and saved`() {
        val host = HostRun()
        // Bob cannot set points before he is given a permission. Setting 26500 ends at 25999 and
        // subtracting 99999 from the console stops at 0, so totals stay between 0 and 25999, and
        // the admin's change is also announced to Bob.
        val out = host.run("""
            join Admin
            join Bob
            as Bob za points set Bob 100
            op Admin 2
            as Admin za points set Bob 26500
            as Admin za points subtract Bob 1000
            as Admin za points add Bob 3000
            console za points subtract Bob 99999
            perm Bob syvavik.points.admin true
            as Bob za points add Bob 2100
            as Bob za rank
        """)
        out.has("[Bob] ERROR: Unknown or incomplete command: za points set Bob 100")
        out.has("[Admin] Set ZA points for Bob: 0 -> 25999.")
        out.has("[Bob] Your ZA points were updated by an admin. New total: 25999.")
        out.has("[Admin] Removed 1000 ZA points from Bob: 25999 -> 24999.")
        out.has("[Admin] Added 3000 ZA points to Bob: 24999 -> 25999.")
        out.has("[console] Removed 99999 ZA points from Bob: 25999 -> 0.")
        // Granting syvavik.points.admin lets Bob add to his own points: 0 + 2100 gives rank V.
        out.has("[Bob] ZA Royale rank: V (2100 points).")
        val saved = Files.readString(host.file("world/cobblemonplayerdata/${offlineUuid("Bob")}.json"))
        assertTrue(saved.contains("\"points\": 2100"), saved)
        // A second run on the same host reads back the saved 2100.
        host.run("""
            join Bob
            as Bob za points
        """).has("[Bob] ZA Royale points: 2100.")
    }

    @Test
    fun `toggle flips or sets whether challenges are accepted`() {
        val out = HostRun().run("""
            join Bob
            as Bob za toggle
            as Bob za toggle off
            as Bob za toggle
            as Bob za toggle on
        """)
        val off = "[Bob] You are no longer accepting incoming ZA Royale challenges. (/za toggle on to re-enable.)"
        val on = "[Bob] You are now accepting incoming ZA Royale challenges. (/za toggle off to opt out.)"
        assertEquals(listOf(off), out.after("as Bob za toggle off"))
        // A bare toggle flips the state; accepting starts on, so the first toggle turns it off. An
        // explicit on or off sets the state and prints its message even when already set, which
        // gives off, off, on, on.
        assertEquals(listOf(off, off, on, on), out.lines.filter { it == on || it == off })
    }

    @Test
    fun `shinyboost reports rank, rolls and chance`() {
        val out = HostRun().run("""
            join Alice
            console za points set Alice 11000
            as Alice za shinyboost
        """)
        out.has("[Alice] ZA shiny boost -> Rank: K, Rolls: 2.023, Effective chance: ~1 in 2,025.")
    }

    @Test
    fun `duel bans are kept in their file across starts`() {
        val host = HostRun()
        // The second ban is reported as already done, and the ban is written to the bans file as
        // Bob's uuid.
        val out = host.run("""
            join Bob
            console za ban Bob
            console za ban Bob
        """)
        out.has("[console] Banned from ZA Royale duels: Bob.")
        out.has("[Bob] You have been banned from ZA Royale duels.")
        out.has("[console] Bob is already banned from ZA Royale duels.")
        assertTrue(Files.readString(host.file("config/syvavik/duel_participant_bans.json")).contains(offlineUuid("Bob").toString()))
        // The next start reads the ban back, so banning again says already banned; unban works
        // once, and reload reports what it reloaded.
        val again = host.run("""
            join Bob
            console za ban Bob
            console za unban Bob
            console za unban Bob
            console za reload
        """)
        again.has("[console] Bob is already banned from ZA Royale duels.")
        again.has("[console] Removed ZA Royale duel ban: Bob.")
        again.has("[console] Bob is not banned from ZA Royale duels.")
        again.has("[console] ZA Royale config, rewards, and nametags reloaded.")
        // The two uuids have no comma between them, so the file fails to parse; the error is
        // logged and the unchanged text is kept in a .bak copy.
        val broken = """{"bannedPlayerUuids": ["${offlineUuid("Bob")}" "${offlineUuid("Carol")}"]}"""
        val typo = HostRun().config("duel_participant_bans.json", broken)
        assertTrue(typo.run("join Dave\nconsole za ban Dave").log.any { "Failed to parse duel_participant_bans.json" in it })
        assertEquals(broken, Files.readString(typo.file("config/syvavik/duel_participant_bans.json.bak")))
    }

    @Test
    fun `clearcd without a cooldown says none exists`() {
        HostRun().run("""
            join Alice
            join Bob
            console za clearcd Alice Bob
        """).has("[console] No ZA rematch cooldown exists between Alice and Bob.")
    }
}
