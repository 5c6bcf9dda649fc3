/*
 * Tests ZA Royale duels end to end: each test feeds a console script of join, party, as, battle,
 * win, tick and sleep lines to a fresh host through HostRun. It then compares the lines printed
 * after one input line, using Output.after. Output.after picks the nth occurrence counted from 1,
 * so a repeated input is chosen by its position in the script. ZA_DUELISTS sets up Alice and Bob
 * five blocks apart with one Pokémon each. ZA_BATTLE adds a challenge and an accept to that, so a
 * ZA battle is already running when the test's own lines begin. The checks cover messages,
 * refusals, banlist rules, draws, expiry and the nametag record.
 */
package com.syvavik

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Two duelists in range, each with a Pokémon. */
internal const val ZA_DUELISTS = "join Alice\njoin Bob 5 64 0\nparty Alice pikachu\nparty Bob eevee\n"

/** Alice challenges Bob and Bob accepts: a running ZA battle. */
internal const val ZA_BATTLE = ZA_DUELISTS + "as Alice za challenge Bob\nas Bob za accept Alice\n"

class DuelTest {
    @Test
    fun `challenge reaches the receiver with an accept link`() {
        // The trailing word picks the battle format, and the receiver sees it as (Double); with no
        // format word the receiver sees (Single) in the refusals test.
        val out = HostRun().run("join Alice\njoin Bob 5 64 0\nas Alice za challenge Bob double")
        // Only the two players get a line here, and the receiver's line ends with the clickable
        // command in braces, which names the sender.
        assertEquals(listOf(
            "[Alice] ZA Royale challenge request sent to Bob.",
            "[Bob] Alice has challenged you to a ZA Royale challenge. (Double) [Accept] {click: /za accept Alice}",
        ), out.after("as Alice za challenge Bob double"))
    }

    @Test
    fun `challenge refusals`() {
        // The order of these lines matters: Bob sits exactly 30 blocks from Alice, and Carol is
        // 30.5 blocks away on z. Dave is only 1 block away but in the nether. The plain battle
        // makes Finn busy without a ZA battle. The ban on Alice comes last, so only the final two
        // challenges meet it.
        val out = HostRun().run("""
            join Alice
            join Bob 30 64 0
            join Carol 0 64 30.5
            join Dave 1 64 0 minecraft:the_nether
            join Eve 2 64 0
            join Finn 3 64 0
            as Alice za challenge Alice
            as Alice za challenge Bob
            as Alice za challenge Bob single
            as Alice za challenge Carol
            as Alice za challenge Dave
            as Eve za toggle off
            as Alice za challenge Eve
            battle Finn Carol
            as Alice za challenge Finn
            as Finn za challenge Alice
            console za ban Alice
            as Alice za challenge Finn double
            as Bob za challenge Alice
        """)
        assertEquals(listOf("[Alice] You cannot challenge yourself."), out.after("as Alice za challenge Alice"))
        // exactly 30 blocks away is still in range
        out.has("[Bob] Alice has challenged you to a ZA Royale challenge. (Single) [Accept] {click: /za accept Alice}")
        // Alice's first challenge to Bob is still pending, so the second is refused; no time has
        // passed, so the full 120 s lifetime is shown.
        assertEquals(listOf("[Alice] You already have a pending ZA Royale challenge to Bob (expires in 120s)."),
            out.after("as Alice za challenge Bob single"))
        // Distance alone fails for Carol, while Dave fails on the dimension at 1 block, and both
        // get the same text.
        for (far in listOf("Carol", "Dave")) {
            assertEquals(listOf("[Alice] You must be within 30 blocks to issue a challenge."), out.after("as Alice za challenge $far"))
        }
        assertEquals(listOf("[Alice] Eve is not accepting ZA Royale challenges right now."), out.after("as Alice za challenge Eve"))
        // Finn is busy both as the target and, on the next line, as the challenger, with wording
        // that follows who is busy.
        assertEquals(listOf("[Alice] Finn is busy and cannot start a ZA challenge right now."), out.after("as Alice za challenge Finn"))
        assertEquals(listOf("[Finn] You are busy and cannot start a ZA challenge right now."), out.after("as Finn za challenge Alice"))
        // Finn is still in his plain battle here, yet the ban message is the one printed, so a
        // banned challenger is refused before the busy check.
        assertEquals(listOf("[Alice] You cannot participate in ZA Royale duels."), out.after("as Alice za challenge Finn double"))
        // A banned target gets the third-person form of the same refusal.
        assertEquals(listOf("[Bob] Alice cannot participate in ZA Royale duels."), out.after("as Bob za challenge Alice"))
    }

    @Test
    fun `accept starts a level 50 battle in the requested format`() {
        // ZA_DUELISTS gives both players a Pokémon, since an accept with empty parties fails (see
        // the next test).
        val out = HostRun().run(ZA_DUELISTS + "as Alice za challenge Bob double\nas Bob za accept Alice")
        // The battle lists the accepting player first; the level 50 is set whatever the party's
        // levels.
        assertEquals(listOf(
            "[host] battle started: Bob vs Alice (doubles, level 50)",
            "[Alice] ZA Royale challenge accepted.",
            "[Bob] ZA Royale challenge accepted.",
        ), out.after("as Bob za accept Alice"))
    }

    @Test
    fun `accept refusals keep the request pending unless a ban or the battle start ends it`() {
        // The script has eight occurrences of Bob's accept, each meeting a different refusal in
        // turn. They are: no request yet, Bob banned, then empty parties. After that come Alice
        // busy in a plain battle, Bob busy, Bob in another dimension, and the cooldown left by a
        // finished ZA battle between them. The eighth, after clearcd, finally starts the doubles
        // battle.
        val out = HostRun().run("""
            join Alice
            join Bob 5 64 0
            join Carol 3 64 0
            as Bob za accept Alice
            as Alice za challenge Bob
            as Carol za challenge Bob
            console za ban Bob
            as Bob za accept Alice
            console za unban Bob
            console za ban Carol
            as Bob za accept Carol
            console za unban Carol
            as Alice za challenge Bob single
            as Bob za accept Alice
            party Alice pikachu
            party Bob eevee
            party Carol snorlax
            as Alice za challenge Bob double
            battle Alice Carol
            as Bob za accept Alice
            win Carol
            battle Bob Carol
            as Bob za accept Alice
            win Carol
            tp Bob 5 64 0 minecraft:the_end
            as Bob za accept Alice
            tp Bob 5 64 0 minecraft:overworld
            as Bob za challenge Alice
            as Alice za accept Bob
            win Bob
            as Bob za accept Alice
            console za clearcd Alice Bob
            as Bob za accept Alice
        """)
        // Reused with an occurrence number below, so each check reads the reply to one specific
        // accept.
        val accept = "as Bob za accept Alice"
        assertEquals(listOf("[Bob] No ZA Royale challenge request from Alice."), out.after(accept, 1))
        // A ban on the receiver refuses the accept, and the challenger is also told that their
        // request was cancelled.
        assertEquals(listOf(
            "[Bob] You cannot participate in ZA Royale duels.",
            "[Alice] Your ZA Royale challenge to Bob was cancelled: they cannot participate in ZA Royale duels.",
        ), out.after(accept, 2))
        // When the challenger is the banned one, the acceptor gets the third-person line and the
        // challenger is told in the second person.
        assertEquals(listOf(
            "[Bob] Carol cannot participate in ZA Royale duels.",
            "[Carol] Your ZA Royale challenge was cancelled: you cannot participate in ZA Royale duels.",
        ), out.after("as Bob za accept Carol"))
        // the banned receiver's request was dropped, so a new one can be sent; with empty parties Cobblemon refuses
        assertEquals("[Alice] ZA Royale challenge request sent to Bob.", out.after("as Alice za challenge Bob single").first())
        // Each player is told about both empty parties, receiver Bob first and then challenger
        // Alice, in the same order as the battle start line.
        assertEquals(listOf(
            "[Alice] Bob has no Pokémon that can battle.", "[Alice] Alice has no Pokémon that can battle.",
            "[Bob] Bob has no Pokémon that can battle.", "[Bob] Alice has no Pokémon that can battle.",
        ), out.after(accept, 3))
        // Alice is busy in her plain battle with Carol.
        assertEquals(listOf("[Bob] Alice is busy and cannot start a ZA challenge right now."), out.after(accept, 4))
        // Now Bob is the one in a plain battle.
        assertEquals(listOf("[Bob] You are busy and cannot start a ZA challenge right now."), out.after(accept, 5))
        // Same coordinates but the end dimension, so the range check fails.
        assertEquals(listOf("[Bob] You must be within 30 blocks to accept a challenge."), out.after(accept, 6))
        // Bob won a ZA battle against Alice a moment earlier, so the wait left is just under 20
        // minutes; the assertion pins only the 19m part because the seconds depend on elapsed
        // time.
        val cooldown = out.after(accept, 7).single()
        assert(cooldown.startsWith("[Bob] You must wait 19m ") && cooldown.endsWith("s before battling that player again.")) { cooldown }
        // after every refusal the doubles request is still there
        assertEquals("[host] battle started: Bob vs Alice (doubles, level 50)", out.after(accept, 8).first())
    }

    @Test
    fun `party rules from banlists block the accept and are told to both players`() {
        val host = HostRun()
        // With sharedCounts, legendary and mythical form one group with limit 1. Paradox is in no
        // shared group and falls back to maxLegendaryPerParty, which is 0. The banned species
        // entry carries king_steed=shadow, so only a Calyrex with the shadow aspect matches it.
        host.config("banlists.json", """{
            "maxLegendaryPerParty": 0,
            "restrictedLegendaryLabels": ["legendary", "mythical", "paradox"],
            "restrictedLegendarySpeciesByLabel": {"legendary": ["mewtwo"], "mythical": ["mew"], "paradox": ["flutter_mane", "great_tusk"]},
            "sharedCounts": [[1, "legendary", "mythical"]],
            "bannedSpecies": ["cobblemon:calyrex king_steed=shadow"],
            "bannedMoves": ["baton_pass"], "bannedAbilities": ["moody"], "bannedItems": ["focus_sash"]}""")
        // Alice breaks the shared limit with Mewtwo plus Mew, and Bob breaks the paradox limit
        // with Great Tusk. Carol has one legendary and an ice Calyrex, Dave carries one banned
        // move, ability and item, and Erin has a shadow Calyrex.
        val out = host.run("""
            join Alice
            join Bob 1 64 0
            join Carol 2 64 0
            join Dave 3 64 0
            join Erin 4 64 0
            party Alice mewtwo
            party Alice mew
            party Bob greattusk
            party Carol mewtwo
            party Carol calyrex aspects=ice
            party Dave eevee moves=tackle,baton_pass ability=moody item=cobblemon:focus_sash
            party Erin calyrex aspects=shadow
            as Alice za challenge Bob
            as Bob za accept Alice
            as Carol za challenge Dave
            as Dave za accept Carol
            as Erin za challenge Carol
            as Carol za accept Erin
        """)
        // Mewtwo and Mew count together in one group: 2 is greater than its limit of 1.
        val aliceLine = "This challenge cannot start: Alice has 2 restricted Pokémon in group [legendary + mythical], but max allowed per group is 1."
        // Great Tusk alone exceeds the paradox limit of 0 that comes from maxLegendaryPerParty.
        val bobLine = "This challenge cannot start: Bob has 1 restricted Pokémon in group [paradox], but max allowed per group is 0."
        // Both parties are checked, challenger first, and every violation line goes to the
        // challenger and then to the receiver.
        assertEquals(listOf("[Alice] $aliceLine", "[Bob] $aliceLine", "[Alice] $bobLine", "[Bob] $bobLine"), out.after("as Bob za accept Alice"))
        // one restricted Pokémon in a group of limit 1 and a Calyrex without the shadow aspect pass
        val bans = mapOf("move" to "baton_pass", "ability" to "moody", "item" to "cobblemon:focus_sash")
        // mapOf keeps insertion order, so the expected lines come in move, ability, item order.
        // Each shared line goes to Carol and then to Dave, and the detailed lines naming the
        // banned id go only to Dave, after all the shared ones.
        assertEquals(bans.keys.flatMap { c -> listOf("[Carol]", "[Dave]").map { "$it This challenge cannot start: Dave has a banned $c in their party." } } +
            bans.map { (c, id) -> "[Dave] Your party includes a banned $c: $id." }, out.after("as Dave za accept Carol"))
        val species = "This challenge cannot start: Erin has a banned species in their party."
        // Erin is the challenger here, so Erin gets the shared line first; the detail line with
        // the full banned entry goes only to Erin.
        assertEquals(listOf("[Erin] $species", "[Carol] $species",
            "[Erin] Your party includes a banned species: cobblemon:calyrex king_steed=shadow."), out.after("as Carol za accept Erin"))
    }

    @Test
    fun `an accepted draw stops the ZA battle and changes nothing`() {
        // ZA_BATTLE already holds one challenge line, so the new one below is occurrence 2.
        val out = HostRun().run(ZA_BATTLE + """
            as Alice za draw
            as Bob za draw accept
            as Alice za record
            as Alice za challenge Bob
        """)
        // Any draw offer lasts 10 s; the receiver gets a clickable accept.
        assertEquals(listOf("[Alice] ZA Royale draw offer sent to Bob.",
            "[Bob] Alice offered a draw in your ZA Royale battle. (expires in 10s) [Accept draw] {click: /za draw accept}"),
            out.after("as Alice za draw"))
        val ended = "ZA Royale battle ended in a mutual draw. No rank points were changed."
        // The battle is stopped rather than won, and both players get the same line.
        assertEquals(listOf("[host] battle stopped: Bob vs Alice", "[Alice] $ended", "[Bob] $ended"), out.after("as Bob za draw accept"))
        // A draw adds neither a win nor a loss.
        assertEquals(listOf("[Alice] ZA record: 0W-0L (0 battles)."), out.after("as Alice za record"))
        // The challenge is accepted right away, so a draw leaves no cooldown between the pair,
        // unlike the win in the previous accept test.
        assertEquals("[Alice] ZA Royale challenge request sent to Bob.", out.after("as Alice za challenge Bob", 2).first())
    }

    @Test
    fun `draw refusals, re-offer cooldown and a 10 s expiry`() {
        // The first offer comes during a plain battle. After the ZA battle starts, Bob accepts
        // before any offer exists. Then Alice offers, Bob makes his own offer, and Alice repeats
        // hers. Both offers lapse during the 10.2 s sleep.
        val out = HostRun().run(ZA_DUELISTS + """
            battle Alice Bob
            as Alice za draw
            win Alice
            as Alice za challenge Bob
            as Bob za accept Alice
            as Bob za draw accept
            as Alice za draw
            as Bob za draw
            as Alice za draw
            sleep 10.2
            as Bob za draw accept
            tick 20
            as Alice za draw accept
            as Alice za draw
        """)
        // Occurrence 1 is made in the plain battle started by the battle line.
        assertEquals(listOf("[Alice] You can only offer a draw while you are in a ZA Royale battle (not other Cobblemon battles)."),
            out.after("as Alice za draw", 1))
        assertEquals(listOf("[Bob] No pending ZA Royale draw offer to accept."), out.after("as Bob za draw accept", 1))
        // The third offer repeats the pending second one and is refused without resetting it.
        assertEquals(listOf("[Alice] ZA Royale draw offer already sent to Bob."), out.after("as Alice za draw", 3))
        // the expired offer is not accepted: accepting tells both at once, the cleanup tick tells them of the other one
        assertEquals(listOf("[Alice] Your ZA Royale draw offer to Bob expired.", "[Bob] The ZA Royale draw offer from Alice expired."),
            out.after("as Bob za draw accept", 2))
        // The tick already removed Bob's expired offer, so nothing is left to accept.
        assertEquals(listOf("[Alice] No pending ZA Royale draw offer to accept."), out.after("as Alice za draw accept"))
        assertEquals(listOf("[Bob] Your ZA Royale draw offer to Alice expired.", "[Alice] The ZA Royale draw offer from Bob expired."),
            out.after("tick 20"))
        // About 10.2 s have passed since Alice's accepted-for-sending offer; the regex allows 19
        // or 20 s because the remaining wait depends on elapsed time.
        val again = out.after("as Alice za draw", 4).single()
        assert(again.matches(Regex("""\[Alice] You must wait (19|20)s before offering another ZA Royale draw\."""))) { again }
    }

    @Test
    fun `a challenge expires after 120 s`() {
        // The first tick comes before the requests are old, the sleep passes the 120 s lifetime,
        // and the accept meets only Alice's request.
        val out = HostRun().run("""
            join Alice
            join Bob 5 64 0
            join Carol 3 64 0
            as Alice za challenge Bob
            as Carol za challenge Bob
            tick 20
            sleep 121
            as Bob za accept Alice
            tick 20
        """)
        // Nothing has expired yet, so the tick prints nothing.
        assertEquals(listOf<String>(), out.after("tick 20", 1))
        // The accept finds Alice's request expired, reports it to both players and does not start
        // a battle.
        assertEquals(listOf("[Alice] Your ZA Royale challenge request to Bob expired.", "[Bob] The ZA Royale challenge request from Alice expired."),
            out.after("as Bob za accept Alice"))
        // Carol's request expired too, but it is only reported at the next cleanup tick.
        assertEquals(listOf("[Carol] Your ZA Royale challenge request to Bob expired.", "[Bob] The ZA Royale challenge request from Carol expired."),
            out.after("tick 20", 2))
    }

    @Test
    fun `without the hub every nametag shows the W-L record`() {
        val host = HostRun()
        // Carol's stored record is loaded when she joins, before any duel in this run.
        host.playerData("Carol", """"zaWins": 3, "zaLosses": 1""")
        // The extra argument runs the host without the hub, so the nametag falls back to the
        // record for everyone.
        val out = host.run(ZA_BATTLE + """
            join Carol 2 64 0
            scores
            win Bob
            scores
            console za reload
            scores
        """, "--no-hub")
        // The first line names the objective shown below names, and then each player's record
        // follows.
        assertEquals(listOf("[scores] below names: za_record \"\"", "[scores] Alice: 0W - 0L", "[scores] Bob: 0W - 0L", "[scores] Carol: 3W - 1L"),
            out.after("scores", 1))
        val afterDuel = listOf("[scores] Alice: 0W - 1L", "[scores] Bob: 1W - 0L", "[scores] Carol: 3W - 1L")
        // Only Bob and Alice change after the ZA win; drop(1) skips the objective line.
        assertEquals(afterDuel, out.after("scores", 2).drop(1))
        // A reload rebuilds the same lines, so the records survive it.
        assertEquals(afterDuel, out.after("scores", 3).drop(1))
    }
}
