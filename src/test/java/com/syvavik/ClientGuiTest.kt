/*
 * Drives HostRun scripts, one host command per line, and checks the printed lines for the
 * duel-center screen and the challenge picker on a client. The checks cover when each screen opens
 * and closes, what a `screen` dump shows, and how the server answers actions sent from them.
 * screens cuts the output into one list per dump. clientSends builds an action that sends a
 * ZaGuiActionPayload from inside the host's class loader. Such actions go to run through `at`,
 * keyed by a comment line of the script.
 */
package com.syvavik

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClientGuiTest {
    /**
     * Expected both where the host reports this screen opening or closing and as the screen title
     * in a dump.
     */
    private val title = "ZA Royale Duel Center"

    /** What each `screen` line printed, in order. */
    private fun Output.screens() = lines.indices.filter { lines[it] == "> screen" }
        .map { i -> lines.drop(i + 1).takeWhile { !it.startsWith("> ") }.filter(String::isNotEmpty) }

    /** after() without the empty line that ends the output. */
    private fun Output.after(input: String) = after(input).filter(String::isNotEmpty)

    /** An action for HostRun's `at`: the client sends this GUI action (the host's classes live in its own loader). */
    private fun clientSends(action: String, target: String): () -> Unit = {
        val loader = Thread.currentThread().contextClassLoader
        val payload = loader.loadClass("com.syvavik.network.ZaGuiActionPayload")
            .getConstructor(String::class.java, String::class.java).newInstance(action, target)
        loader.loadClass("net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking")
            .getMethod("send", loader.loadClass("net.minecraft.class_8710")).invoke(null, payload)
    }

    @Test
    fun `zagui and za gui open the screen on a client with the mod, others are told in chat`() {
        // Bob has no client set up, so his zagui is answered in chat; after `client Alice`, both
        // zagui and the za gui form open the screen for Alice.
        val out = HostRun().run("""
            join Alice
            join Bob
            as Bob zagui
            client Alice
            as Alice zagui
            close
            as Alice za gui
        """)
        out.has("[Bob] The ZA Royale GUI is not available on this client.")
        assertEquals(listOf("[host] screen opened: $title"), out.after("as Alice zagui"))
        assertEquals(listOf("[host] screen opened: $title"), out.after("as Alice za gui"))
    }

    @Test
    fun `the key, the client command and the 20-tick refresh update the open screen in place, and the key opens it empty offline`() {
        // The key opens the screen, Carol joins while the Players tab is open, and `ccmd zagui`
        // must bring her into that same screen. A blank-target challenge then sets an error, the
        // Rules tab is turned to page 2, and the client ticks show when the refresh lands.
        val out = HostRun().run("""
            join Alice
            join Bob 3 64 0
            client Alice
            key
            click Players
            join Carol
            ccmd zagui
            screen
            click Challenge single
            click Rules
            click >
            ctick 19
            screen
            ctick 1
            screen
            leave Alice
            key
            screen
        """)
        assertEquals(listOf("[host] screen opened: $title"), out.after("key"))
        // The four dumps are, in order: the Players tab after the refresh, the screen after 19
        // client ticks, the screen after the 20th tick, and the screen after Alice has left.
        val (players, before, refreshed, offline) = out.screens()
        assertTrue("[screen] button: Choose Carol" in players, players.toString())
        val error = "[screen] text: Error: Enter the name of an online opponent first."
        // Cutting the label at '/' keeps only the current page, so the page total may vary with
        // the rules list.
        val shown = { screen: List<String> -> screen.filter { it == error || it.startsWith("[screen] text: Page ") }.map { it.substringBefore('/') } }
        // After 19 ticks the error is still shown; after the 20th the refreshed payload no longer
        // carries it, while page 2 is kept.
        assertEquals(listOf(error, "[screen] text: Page 2"), shown(before))
        assertEquals(listOf("[screen] text: Page 2"), shown(refreshed))
        // Offline the screen still opens, with the title both as screen title and as centred text
        // plus the no-data line, and no tabs or rows.
        assertEquals(listOf("[screen] title: $title", "[screen] text: $title", "[screen] text: No ZA Royale data: not connected to a ZA Royale server."), offline)
    }

    @Test
    fun `under another screen the key is drained and a closeGui reply leaves that screen open`() {
        // The picker is opened on Bob first, so the key press comes while another screen is up;
        // the action at '# reply closes' sends a challenge whose answer tells the client to close
        // its GUI.
        val out = HostRun().run("""
            join Alice
            join Bob 3 64 0
            client Alice
            interact Alice Bob press
            key
            # reply closes
            close
            ctick 2
            screen
        """, at = mapOf("# reply closes" to clientSends("challenge_single", "Bob")))
        out.has("[Bob] Alice has challenged you to a ZA Royale challenge. (Single) [Accept] {click: /za accept Alice}")
        // Only the picker closes, and only through the explicit `close`; the duel center was never
        // opened.
        assertEquals(listOf("[host] screen closed: ZA Royale Challenge"), out.after("close"))
        // Two client ticks later no screen is open, so the drained key press did not open the duel
        // center afterwards.
        assertEquals(listOf(listOf("[screen] none")), out.screens())
    }

    @Test
    fun `through the screen a player toggles, challenges the chosen player and accepts a challenge`() {
        val out = HostRun().run("""
            join Alice
            join Bob 3 64 0
            party Alice pikachu
            party Bob pikachu
            client Alice
            as Alice zagui
            click Toggle challenges
            screen
            click Players
            click Choose Bob
            click Challenge double
            client Bob
            as Bob zagui
            click Accept Alice
        """)
        // One toggle changes both the status line and the accepting row of the same screen.
        val (toggled) = out.screens()
        assertTrue("[screen] text: Status: Incoming ZA Royale challenges are disabled." in toggled
            && "[screen] text: Accepting challenges: off" in toggled, toggled.toString())
        // A successful challenge answers both players in chat and then closes the screen.
        assertEquals(listOf(
            "[Alice] ZA Royale challenge request sent to Bob.",
            "[Bob] Alice has challenged you to a ZA Royale challenge. (Double) [Accept] {click: /za accept Alice}",
            "[host] screen closed: $title",
        ), out.after("click Challenge double"))
        // Bob's accept starts a doubles battle, the format Alice chose, and closes Bob's screen.
        assertEquals(listOf(
            "[host] battle started: Bob vs Alice (doubles, level 50)",
            "[Alice] ZA Royale challenge accepted.",
            "[Bob] ZA Royale challenge accepted.",
            "[host] screen closed: $title",
        ), out.after("click Accept Alice"))
    }

    @Test
    fun `a failed challenge or accept leaves the screen open with the error shown`() {
        // Neither player is given a party, so accepting Bob's challenge fails at the battle setup,
        // and the Players challenge with no target chosen fails as well; neither failure closes
        // the screen.
        val out = HostRun().run("""
            join Alice
            join Bob 3 64 0
            client Alice
            as Bob za challenge Alice
            as Alice zagui
            click Accept Bob
            screen
            click Players
            click Challenge single
            screen
        """)
        val (accept, blank) = out.screens()
        assertTrue("[screen] text: Error: Cobblemon rejected the battle setup. Check your party and try again." in accept, accept.toString())
        assertTrue("[screen] text: Error: Enter the name of an online opponent first." in blank, blank.toString())
        out.hasNot("[host] screen closed: $title")
    }

    @Test
    fun `a draw is offered and accepted through the screen, and its errors keep the screen open`() {
        // The ZA battle is started by command before any screen opens, so Alice's screen shows the
        // in-battle row with its draw button.
        val out = HostRun().run("""
            join Alice
            join Bob 3 64 0
            party Alice pikachu
            party Bob pikachu
            as Alice za challenge Bob
            as Bob za accept Alice
            client Alice
            as Alice zagui
            click Offer draw
            click Offer draw
            screen
            client Bob
            as Bob zagui
            tp Alice 100 64 0
            click Accept draw
            screen
            tp Alice 0 64 0
            click Accept draw
            screen
        """)
        out.has("[Bob] Alice offered a draw in your ZA Royale battle. (expires in 10s) [Accept draw] {click: /za draw accept}")
        // The dumps are Alice's screen after offering twice, Bob's while 100 blocks away, and
        // Bob's after moving back.
        val (again, range, accepted) = out.screens()
        assertTrue("[screen] text: Error: ZA Royale draw offer already sent to Bob." in again, again.toString())
        // The refused accept leaves the offer row on screen with its time left.
        assertTrue("[screen] text: Error: You must be within 30 blocks to accept a draw." in range
            && "[screen] text: Alice offers a draw (10s left)" in range, range.toString())
        out.has("[Bob] ZA Royale battle ended in a mutual draw. No rank points were changed.")
        // After the accepted draw the open screen shows the no-battle row, so it was refreshed in
        // place.
        assertTrue("[screen] text: Not in a ZA battle" in accepted, accepted.toString())
    }

    @Test
    fun `the leaderboard lists online players live and saved ones by name or uuid, by points then name`() {
        val host = HostRun()
        // Writes a player data file named by the offline uuid, placing the given JSON text inside
        // extraData as it is.
        val save = { name: String, data: String ->
            Files.createDirectories(host.file("world/cobblemonplayerdata"))
            Files.writeString(host.file("world/cobblemonplayerdata/${offlineUuid(name)}.json"), """{"uuid": "${offlineUuid(name)}", "extraData": {$data}}""")
        }
        val now = System.currentTimeMillis()
        save("Carol", """"syvavik": {"points": 5000, "zaWins": 3, "zaLosses": 1, "zaBattles": 4, "lastZaBattleEpochMs": $now}""")
        save("Dave", """"syvavik": {"points": 7000}""")
        // Erin has no syvavik data and junk.json is not valid JSON; Erin is still listed with 0
        // points, and the junk file adds no entry.
        save("Erin", "")
        Files.writeString(host.file("world/cobblemonplayerdata/junk.json"), "{ not json")
        // Carol joins and leaves so her name is known, while Dave and Erin never join and are
        // shown by the first eight characters of their uuid.
        val out = host.run("""
            join Carol
            leave Carol
            join Alice
            console za points set Alice 5000
            client Alice
            as Alice zagui
            click Leaderboard
            screen
        """)
        // Dave leads on points, Alice and Carol tie at 5000 and are ordered by name, and Erin
        // comes last; drop(1) skips the title text that starts the dump.
        assertEquals(listOf(
            "[screen] text: 1. ${offlineUuid("Dave").toString().take(8)}  O  7000 pts  0W 0L (0 battles)",
            "[screen] text: 2. Alice  R  5000 pts  0W 0L (0 battles)  (online)",
            "[screen] text: 3. Carol  R  5000 pts  3W 1L (4 battles)",
            "[screen] text: 4. ${offlineUuid("Erin").toString().take(8)}  Z  0 pts  0W 0L (0 battles)",
        ), out.screens().single().filter { it.startsWith("[screen] text: ") }.drop(1))
    }

    @Test
    fun `the challenge picker pages wrap and its button sends the chosen format for the target's uuid`() {
        // From the first page, < wraps to the last page, which shows Doubles and Bob; > returns to
        // Singles, and a final < goes back to Doubles, so Challenge sends a double challenge.
        val out = HostRun().run("""
            join Alice
            join Bob 3 64 0
            client Alice
            interact Alice Bob press
            click <
            screen
            click >
            screen
            click <
            click Challenge
        """)
        val (back, forward) = out.screens()
        assertEquals(listOf("[screen] text: Doubles", "[screen] text: Bob"), back.filter { it == "[screen] text: Doubles" || it == "[screen] text: Bob" })
        assertTrue("[screen] text: Singles" in forward, forward.toString())
        assertEquals(listOf(
            "[Alice] ZA Royale challenge request sent to Bob.",
            "[Bob] Alice has challenged you to a ZA Royale challenge. (Double) [Accept] {click: /za accept Alice}",
            "[host] screen closed: ZA Royale Challenge",
        ), out.after("click Challenge"))
    }

    @Test
    fun `the picker and the interact actions answer in chat when the server cannot take them, the uuid is bad or the target left`() {
        val unavailable = HostRun().run("""
            join Alice
            join Bob 3 64 0
            client Alice
            interact Alice Bob press
            # server drops the payload
            click Challenge
            screen
        """, at = mapOf("# server drops the payload" to {
            // With the static connectedAs field set to null in the host's loader, the click is
            // answered in chat and the picker stays open, as its title in the later dump shows.
            Thread.currentThread().contextClassLoader.loadClass("net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking")
                .getField("connectedAs").set(null, null)
        }))
        assertEquals(listOf("[Alice] ZA Royale challenges are not available on this server."), unavailable.after("click Challenge"))
        unavailable.has("[screen] title: ZA Royale Challenge")

        val out = HostRun().run("""
            join Alice
            join Bob 3 64 0
            client Alice
            # bad uuids
            # sent
            interact Alice Bob press
            leave Bob
            click Challenge
        """, at = mapOf("# sent" to {
            // A malformed uuid and an empty target get the same invalid-target answer, two lines
            // in all.
            clientSends("interact_challenge_single", "not-a-uuid")()
            clientSends("interact_accept", "")()
        }))
        assertEquals(List(2) { "[Alice] That ZA Royale challenge target is invalid." }, out.after("# bad uuids"))
        // Bob leaves while the picker shows him, so the challenge is refused in chat and the
        // picker closes.
        assertEquals(listOf("[Alice] That trainer is no longer online.", "[host] screen closed: ZA Royale Challenge"), out.after("click Challenge"))
    }
}
