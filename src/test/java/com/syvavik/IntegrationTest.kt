package com.syvavik

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.battles.ShowdownActionRequest
import com.cobblemon.mod.common.battles.ShowdownMoveset
import com.syvavik.mixin.SyvaVikShowdownActionRequestMixin
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import standin.host.Host

/**
 * Leaves a ZA singles battle running between A and B; the test decides the result with a win line.
 */
private const val DUEL = """
    party A pikachu
    party B pikachu
    as A za challenge B
    as B za accept A
"""

/**
 * Collects every line with the prefix across the whole run, in print order, unlike Output.after,
 * which reads one input's block.
 */
private fun Output.starting(prefix: String) = lines.filter { it.startsWith(prefix) }

class IntegrationTest {
    // 1. Shiny odds

    @Test
    fun `shiny odds stay 1 in 4096 at rank Z, grow at rank A, and shinyboost reports them`() {
        // The shiny line prints the odds near A, first at rank Z and then after 25999 points give
        // rank A.
        val out = HostRun().run("""
            join A
            join Admin
            op Admin 2
            shiny A
            as Admin za points set A 25999
            shiny A
            as A za shinyboost
        """)
        // Rank A gives 2.5 rolls, and 4096 / 2.5 is about 1638.4, which shows as 1639.
        assertEquals(listOf("[host] shiny chance near A: 1 in 4096", "[host] shiny chance near A: 1 in 1639"), out.starting("[host] shiny"))
        out.has("[A] ZA shiny boost -> Rank: A, Rolls: 2.5, Effective chance: ~1 in 1,639.")
    }

    @Test
    fun `rolls grow linearly to rank D, the bonus is added to the base rate seen, and shinyboost uses that base`() {
        // Rank letters count from Z at index 0, so 7000 points is rank O (index 11) and 18000 is
        // rank D (index 22). A shiny line with a number sets the base rate, and shinyboost reports
        // against the last base seen.
        val out = HostRun().run("""
            join A
            join Admin
            op Admin 2
            as A za shinyboost
            shiny A 8192
            as A za shinyboost
            as Admin za points set A 7000
            shiny A
            as Admin za points set A 18000
            shiny A
            shiny A 8192
            as A za shinyboost
        """)
        out.has("[A] ZA shiny boost -> Rank: Z, Rolls: 1, Effective chance: ~1 in 4,096.")
        // Rank Z has 1 roll, so the shown chance equals the base rate just seen.
        out.has("[A] ZA shiny boost -> Rank: Z, Rolls: 1, Effective chance: ~1 in 8,192.")
        // rank O (index 11): 1.75 rolls; rank D (index 22) is already the cap of rank A
        assertEquals(listOf("8192", "2341", "1639", "2048"), out.starting("[host] shiny").map { it.substringAfterLast(' ') })
        out.has("[A] ZA shiny boost -> Rank: D, Rolls: 2.5, Effective chance: ~1 in 2,048.")
    }

    // 2. Ride gating

    @Test
    fun `ride gating cancels a low rank and an unlisted species, bypass and a disabled file let through`() {
        // Tier keys are rank indices counted from Z at 0, so tier 10 is rank P; with
        // allowUnlistedSpecies false any species missing from the tiers is refused.
        val host = HostRun().config("ride_rank.json", """{"enabled": true, "allowUnlistedSpecies": false, "tiers": {"10": ["cobblemon:charizard"]}}""")
        val out = host.run("""
            join A
            ride A charizard
            ride A snorlax
            perm A syvavik.ride.bypass true
            ride A snorlax
        """)
        // The player is told the rank letter of the tier, and the ride is cancelled.
        assertEquals(listOf("[A] ZA Royale: Your rank is too low to ride Charizard. You need rank P or higher.", "[host] A rides charizard: cancelled"), out.after("ride A charizard"))
        assertEquals(listOf("[A] ZA Royale: You cannot ride this Pokémon (species not allowed).", "[host] A rides snorlax: cancelled"), out.after("ride A snorlax"))
        out.has("[host] A rides snorlax: allowed")
        // The same run folder is reused; the next run loads the classes afresh and reads the
        // rewritten, disabled file.
        host.config("ride_rank.json", """{"enabled": false, "allowUnlistedSpecies": false, "tiers": {"10": ["cobblemon:charizard"]}}""")
        host.run("join B\nride B charizard").has("[host] B rides charizard: allowed")
    }

    @Test
    fun `a tier starts at its rank's first point and unlisted species ride by default`() {
        // allowUnlistedSpecies is left out here, and Snorlax then rides, so the default lets
        // unlisted species through.
        val host = HostRun().config("ride_rank.json", """{"enabled": true, "tiers": {"10": ["cobblemon:charizard"]}}""")
        val out = host.run("""
            join A
            op A 2
            as A za points set A 6199
            ride A charizard
            as A za points set A 6200
            ride A charizard
            ride A snorlax
        """)
        // Rank P starts at 6200 points, so 6199 is refused and 6200 is allowed.
        assertEquals(listOf("[host] A rides charizard: cancelled", "[host] A rides charizard: allowed", "[host] A rides snorlax: allowed"), out.starting("[host] A rides"))
    }

    @Test
    fun `tier file keeps a species' highest tier, clamps keys to 25 and skips bad keys and ids`() {
        // Charizard is listed under tiers 5 and 12, and the key x is not a number. The key 30 is
        // above 25, and the id Bad Id! is malformed while Garchomp sits next to it in the same
        // list.
        val host = HostRun().config("ride_rank.json", """{"enabled": true, "allowUnlistedSpecies": false, "tiers": {
            "5": ["cobblemon:charizard"], "12": ["cobblemon:charizard"], "x": ["cobblemon:eevee"],
            "30": ["cobblemon:mewtwo"], "3": ["Bad Id!", "cobblemon:garchomp"]}}""")
        val out = host.run("""
            join A
            op A 2
            as A za points set A 7799
            ride A charizard
            ride A eevee
            ride A mewtwo
            ride A garchomp
        """)
        // Charizard keeps its higher tier 12, which is rank N.
        out.has("[A] ZA Royale: Your rank is too low to ride Charizard. You need rank N or higher.")
        // The x key is skipped, which leaves Eevee unlisted and so refused.
        out.has("[A] ZA Royale: You cannot ride this Pokémon (species not allowed).")
        // Key 30 is clamped to 25, which is rank A.
        out.has("[A] ZA Royale: Your rank is too low to ride Mewtwo. You need rank A or higher.")
        // Only the bad id is dropped; Garchomp in the same list stays at tier 3.
        out.has("[host] A rides garchomp: allowed")
    }

    // 3. LuckPerms

    @Test
    fun `LuckPerms holds exactly one rank group after login, a points change and a duel, other groups kept`() {
        // 3000 points give rank U. The DUEL win adds 356 points, reaching 3356 and rank T, while B
        // loses and stays in rank Z.
        val out = HostRun().run("""
            join A
            join B
            join Admin
            op Admin 2
            groups A
            as Admin za points set A 3000
            groups A
            $DUEL
            win A
            groups A
            groups B
        """)
        // Each list still holds default next to exactly one rank group.
        assertEquals(
            listOf("default, z-rank", "default, u-rank", "default, t-rank", "default, z-rank"),
            out.starting("[host] A groups").plus(out.starting("[host] B groups")).map { it.substringAfter(": ") },
        )
    }

    @Test
    fun `without LuckPerms the mod goes on and changes no groups`() {
        val out = HostRun().run("""
            join A
            join B
            join Admin
            op Admin 2
            as Admin za points set A 3000
            $DUEL
            win A
            groups A
        """, "--no-luckperms")
        // The points and rank change as usual without LuckPerms: 3000 + 356 = 3356, rank T.
        out.has("[A] You won and gained 356 points. Rank: T (3356).")
        out.has("[host] A groups: default")
        assertTrue(out.starting("[host] error").isEmpty(), out.text())
    }

    // 4. Hub client plug-in

    @Test
    fun `hub module opens the GUI, the option shows on the mod's client and its press challenges or accepts`() {
        // Only A has the mod's client. A presses the option on B, and B then interacts with A
        // without the client. After B's challenge, A's press accepts it.
        val out = HostRun().run("""
            join A
            join B
            party A pikachu
            party B pikachu
            client A
            hubopen
            close
            interact A B press
            close
            interact B A
            as B za challenge A
            interact A B press
        """)
        assertTrue(out.after("hubopen").any { it.startsWith("[host] screen opened: ") }, out.text())
        // For a player with the mod's client, the hub is told the state, shows the option and
        // opens the challenge screen on a press.
        assertEquals(
            listOf("[hub] interaction syvavik_challenge: challenge_available", "[hub] option syvavik_challenge shown: true", "[host] screen opened: ZA Royale Challenge"),
            out.after("interact A B press").take(3),
        )
        // B has no client, so the option is not shown to B.
        out.has("[hub] option syvavik_challenge shown: false")
        // A is the accepting player and is listed first, as in the duel tests.
        out.has("[host] battle started: A vs B (singles, level 50)")
    }

    // 5. Hub provider plug-in

    @Test
    fun `trainer card shows the rank title, the locked record and the ZA stats, interaction states follow the challenge node and a pending challenge`() {
        // Setting syvavik.challenge to false hides the option, but a pending challenge from B
        // still offers A the accept, which has its own node.
        val out = HostRun().run("""
            join A
            join B
            card A
            interact A B
            perm A syvavik.challenge false
            interact A B
            as B za challenge A
            interact A B
        """)
        // The record cosmetic stays locked until the player has had a ZA battle; both colours are
        // fixed hex values.
        assertEquals(listOf(
            "[card] cosmetic syvavik:chat_title/za_rank \"ZA Rank\" slots=[CHAT_TITLE, TRAINER_CARD_TITLE] unlocked=true color=B9C6B8",
            "[card] cosmetic syvavik:overworld_display/w_l_record \"ZA W/L Record\" slots=[OVERWORLD_DISPLAY] unlocked=false color=6AB7E8",
            "[card] stat ZA Royale Rank: Z",
            "[card] stat ZA Royale Record: 0W - 0L",
            "[card] stat ZA Royale Streak: None",
        ), out.after("card A"))
        assertEquals(listOf("challenge_available", "hidden", "accept_available"), out.starting("[hub] interaction").map { it.substringAfter(": ") })
    }

    @Test
    fun `rank title colour changes at each tier boundary`() {
        // Each pair shows the point where the rank title colour changes: 2699 and 2700 lie on
        // either side of a boundary, and 6200, 11500 and 18000 each start a new colour.
        val points = listOf(2699, 2700, 6200, 11500, 18000)
        val out = HostRun().run("join A\nop A 2\n" + points.joinToString("\n") { "as A za points set A $it\ncard A" })
        assertEquals(
            listOf("B9C6B8", "66D18F", "6AB7E8", "B189F5", "F5C84C"),
            out.starting("[card] cosmetic syvavik:chat_title").map { it.substringAfter("color=") },
        )
    }

    @Test
    fun `one battle unlocks the record cosmetic and the streak stat shows wins and losses`() {
        val out = HostRun().run("join A\njoin B\n$DUEL\nwin A\ncard A\ncard B")
        // Both winner and loser unlock the record after one battle.
        assertEquals(2, out.starting("[card] cosmetic syvavik:overworld_display/w_l_record").count { it.contains("unlocked=true") })
        assertEquals(listOf("1W - 0L", "0W - 1L"), out.starting("[card] stat ZA Royale Record").map { it.substringAfter(": ") })
        // The streak counts wins for the winner and losses for the loser, with singular wording at
        // 1.
        assertEquals(listOf("1 win", "1 loss"), out.starting("[card] stat ZA Royale Streak").map { it.substringAfter(": ") })
    }

    @Test
    fun `interaction is hidden for an acceptable challenge without the accept node, for oneself and in battle`() {
        // C interacts with A while A is in the ZA battle and then with itself. Last, C holds D's
        // pending challenge, but the accept node is set to false.
        val out = HostRun().run("""
            join A
            join B
            join C
            join D
            $DUEL
            interact C A
            interact C C
            as D za challenge C
            perm C syvavik.accept false
            interact C D
        """)
        assertEquals(listOf("hidden", "hidden", "hidden"), out.starting("[hub] interaction").map { it.substringAfter(": ") })
    }

    // 6. Nametag with the hub

    @Test
    fun `below-name text follows the equipped display at login, after a duel, on reload and every 1200 ticks`() {
        // Each scores line prints the objective header and then one line per player whose display
        // maps to text. The lines cover an equip kept across leave and join, a change applied on
        // reload, one applied only at tick 1200, and one applied at the end of a duel. Equipping
        // none and reloading removes A.
        val out = HostRun().run("""
            join A
            join B
            equip A OVERWORLD_DISPLAY syvavik:overworld_display/w_l_record
            leave A
            join A
            scores
            equip B OVERWORLD_DISPLAY cobblelemon_hub:overworld_display/t7_dragon_lord
            console za reload
            scores
            equip B OVERWORLD_DISPLAY cobblelemon_hub:overworld_display/za_win_streak
            tick 1199
            scores
            tick 1
            scores
            $DUEL
            win B
            equip B OVERWORLD_DISPLAY cobblelemon_hub:overworld_display/shinies_caught
            scores
            equip A OVERWORLD_DISPLAY none
            console za reload
            scores
        """)
        // Skips the header line after each scores input and stops at the first empty line.
        val rows = out.lines.indices.filter { out.lines[it] == "> scores" }.map { i -> out.lines.drop(i + 2).takeWhile { it.isNotEmpty() && !it.startsWith("> ") } }
        assertEquals(listOf(
            listOf("[scores] A: 0W - 0L"),
            listOf("[scores] A: 0W - 0L", "[scores] B: Dragon Lord"),
            listOf("[scores] A: 0W - 0L", "[scores] B: Dragon Lord"),
            listOf("[scores] A: 0W - 0L", "[scores] B: 0W Streak"),
            listOf("[scores] A: 0W - 1L", "[scores] B: 1W Streak"),
            listOf("[scores] B: 0 Shiny's"),
        ), rows)
    }

    @Test
    fun `without the hub every player shows the W L record`() {
        val out = HostRun().run("join A\nscores", "--no-hub")
        out.has("[scores] A: 0W - 0L")
    }

    // 7. Permission nodes

    @Test
    fun `a node set false hides its command and refuses its GUI action`() {
        // A has the client, so the press opens the screen; the click is then refused because
        // syvavik.challenge is false.
        val out = HostRun().run("""
            join A
            join B
            client A
            perm A syvavik.toggle false
            as A za toggle
            perm A syvavik.challenge false
            interact A B press
            click Challenge
        """)
        // A node set to false hides the command completely instead of giving a permission message.
        out.has("[A] ERROR: Unknown or incomplete command: za toggle")
        out.has("[A] You do not have permission to send ZA challenges.")
        out.hasNot("[B] A has challenged you to a ZA Royale challenge. (Single) [Accept] {click: /za accept A}")
    }

    @Test
    fun `admin commands pass with OP level 2, the node or the console, and a node set false wins over OP`() {
        // B runs the command with no rights, then with the node set true. With the node set false,
        // OP level 2 does not help B. A has only OP, and the console needs nothing. C's node
        // covers lose but not win.
        val out = HostRun().run("""
            join A
            join B
            as B za points set A 1
            perm B syvavik.points.admin true
            as B za points set A 2
            perm B syvavik.points.admin false
            op B 2
            as B za points set A 3
            op A 2
            as A za points set A 4
            console za points set A 5
            join C
            perm C syvavik.simulate.lose true
            as C za simulate win 3
            as C za simulate lose 3
        """)
        assertEquals(listOf("[B] ERROR: Unknown or incomplete command: za points set A 1"), out.after("as B za points set A 1"))
        // Only the runs by the node, by A's OP level and by the console set points, and each shows
        // old -> new.
        assertEquals(listOf("0 -> 2.", "2 -> 4.", "4 -> 5."), out.starting("[").filter { "Set ZA points" in it }.map { it.substringAfter(": ") })
        out.has("[B] ERROR: Unknown or incomplete command: za points set A 3")
        out.has("[C] ERROR: Unknown or incomplete command: za simulate win 3")
        // simulate win and simulate lose are gated by separate nodes.
        out.hasNot("[C] ERROR: Unknown or incomplete command: za simulate lose 3")
    }

    // 8. The mixin

    @Test
    fun `mixin blocks and clears disallowed gimmicks in a ZA battle and leaves other battles alone`() {
        // The host runs in this class loader, not through HostRun.run, so the test can reach
        // Cobblemon's battle registry and the mixin class directly; all four gimmicks are disabled
        // in settings.json.
        val run = Files.createTempDirectory("syvavik-mixin")
        HostRun(run).config("settings.json", """{"allowDynamax": false, "allowTerastallize": false, "allowZMoves": false, "allowMegaEvolution": false}""")
        val host = Host(PrintStream(ByteArrayOutputStream()), arrayOf("--run", run.toString()))
        host.start()
        "join A|join B|join C|join D|${DUEL.trim().replace(Regex("\\s*\n\\s*"), "|")}|battle C D".split("|").forEach(host::line)
        // The handler is private to the mixin, so it is looked up by its name and made accessible.
        val sanitize = SyvaVikShowdownActionRequestMixin::class.java.getDeclaredMethod(
            "syvaVik\$sanitizeForZaBattle", PokemonBattle::class.java, BattleActor::class.java, CallbackInfo::class.java,
        ).apply { isAccessible = true }
        // Builds a moveset that offers all four gimmicks and puts it in a request. The player's
        // battle is then passed to the handler through an anonymous subclass whose getActive
        // returns that request's active list.
        fun sanitized(player: String): ShowdownMoveset {
            val moveset = ShowdownMoveset().apply { maxMoves = listOf("maxstrike"); canTerastallize = "Electric"; canZMove = listOf("gigavolthavoc"); canMegaEvo = true }
            val request = ShowdownActionRequest(mutableListOf(moveset))
            val battle = BattleRegistry.getBattleByParticipatingPlayer(Cobblemon.server.method_3760().byName(player)!!)!!
            val mixin = object : SyvaVikShowdownActionRequestMixin() {
                override fun getActive() = request.active
            }
            // The CallbackInfo is created not cancellable.
            sanitize.invoke(mixin, battle, battle.actors[0], CallbackInfo("sanitize", false))
            return moveset
        }
        val za = sanitized("A")
        // In the ZA battle every gimmick is blocked and each offer is cleared or set to false.
        assertEquals(ShowdownMoveset.Gimmick.entries.toSet(), za.blockedGimmicks)
        assertNull(za.maxMoves)
        assertNull(za.canTerastallize)
        assertNull(za.canZMove)
        assertEquals(false, za.canMegaEvo)
        val other = sanitized("C")
        assertTrue(other.blockedGimmicks.isEmpty())
        // In the plain C vs D battle the handler leaves the moveset untouched.
        assertEquals(listOf(true, true, true, true), listOf(other.maxMoves != null, other.canTerastallize != null, other.canZMove != null, other.canMegaEvo))
    }
}
