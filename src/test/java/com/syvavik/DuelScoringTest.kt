/*
 * Checks how ZA duel results move points, ranks, streaks, records and rewards, and how inactivity
 * decay lowers points. It runs HostRun scripts and reads both the printed lines and the syvavik
 * object saved in each player's data file. Many scripts start from ZA_BATTLE, after which Alice
 * and Bob are in a ZA battle. config writes settings.json or rewards.json and playerData seeds
 * saved fields before a run. The worked numbers in the comments come from the printed results.
 */
package com.syvavik

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * minCount and maxCount are both 2, so every winner reward is exactly two diamonds and the reward
 * line is predictable.
 */
private const val ONE_DIAMOND_REWARD = """{"rankBonusDivisor": 100, "winnerRewards": [{"item": "minecraft:diamond", "minCount": 2, "maxCount": 2}]}"""
/**
 * One day in milliseconds, 24 * 60 * 60 * 1000.
 */
private const val DAY = 86_400_000L

/** [name]'s saved syvavik data. */
private fun HostRun.saved(name: String): JsonObject =
    JsonParser.parseString(Files.readString(file("world/cobblemonplayerdata/${offlineUuid(name)}.json")))
        .asJsonObject.getAsJsonObject("extraData").getAsJsonObject("syvavik")

/**
 * get returns null for an absent key, so asking for a field that was never saved throws.
 */
private fun JsonObject.int(key: String) = get(key).asInt

class DuelScoringTest {
    @Test
    fun `a ZA win scores, saves and rewards, then a rematch waits for the cooldown`() {
        val host = HostRun()
        host.config("rewards.json", ONE_DIAMOND_REWARD)
        val out = host.run(ZA_BATTLE + """
            win Alice
            inv Alice
            inv Bob
            as Alice za challenge Bob
        """)
        // fresh players: 275 * 1.45 = 398 gained, 275 * 0.75 = 206 lost
        assertEquals(listOf(
            "[host] battle won by Alice",
            "[Alice] You won and gained 398 points. Rank: Z (398).",
            "[Alice] Current win streak: 1.",
            "[Bob] You lost and lost 206 points. Rank: Z (0).",
            "[Alice] Battle reward: Diamond x2",
            "[broadcast] Alice defeated Bob in a ZA challenge battle.",
        ), out.after("win Alice"))
        // Only the winner is rewarded; Bob gets nothing since no loser consolation is configured.
        assertEquals(listOf("[inv] Alice: minecraft:diamond x2"), out.after("inv Alice"))
        assertEquals(listOf("[inv] Bob: empty"), out.after("inv Bob"))
        // The 2 picks the second occurrence of that script line, the rematch after the win.
        val cooldown = out.after("as Alice za challenge Bob", 2).single()
        assert(cooldown.startsWith("[Alice] You must wait 19m ")) { cooldown }
        val alice = host.saved("Alice")
        val bob = host.saved("Bob")
        // The counters mirror each other, one battle each with a win and win streak for Alice and
        // a loss and loss streak for Bob, and Bob's points stay at 0 rather than going negative.
        assertEquals(listOf(398, 1, 1, 0, 1, 0), listOf("points", "zaBattles", "zaWins", "zaLosses", "winStreak", "lossStreak").map(alice::int))
        assertEquals(listOf(0, 1, 0, 1, 0, 1), listOf("points", "zaBattles", "zaWins", "zaLosses", "winStreak", "lossStreak").map(bob::int))
        // duelHistory records 1 for the win and 0 for the loss.
        assertEquals("[1]", alice.get("duelHistory").toString())
        assertEquals("[0]", bob.get("duelHistory").toString())
        assert(System.currentTimeMillis() - alice.get("lastZaBattleEpochMs").asLong in 0..60_000)
    }

    @Test
    fun `clearcd needs level 2, a straight rematch earns and costs less, a non-ZA victory changes nothing`() {
        // Bob tries clearcd first without op and then at op 2; once the cooldown is cleared Alice
        // challenges again at once, and a plain non-ZA battle follows.
        val out = HostRun().run(ZA_BATTLE + """
            win Alice
            as Bob za clearcd Alice Bob
            op Bob 2
            as Bob za clearcd Alice Bob
            as Alice za challenge Bob
            as Bob za accept Alice
            win Alice
            battle Alice Bob
            win Bob
            as Bob za record
        """)
        val clear = "as Bob za clearcd Alice Bob"
        assertEquals(listOf("[Bob] ERROR: Unknown or incomplete command: za clearcd Alice Bob"), out.after(clear, 1))
        assertEquals(listOf("[Bob] Cleared ZA rematch cooldown between Alice and Bob."), out.after(clear, 2))
        // the second duel in a row: multiplier 0.9, so 275 * (0.9 + 0.0005 momentum) * 1.45 = 359 and 275 * 0.9 * 0.75 = 185
        val rematch = out.after("win Alice", 2)
        // Alice goes 398 + 359 = 757 and crosses into rank Y, while Bob, already at 0, stays
        // there.
        assertEquals(listOf(
            "[Alice] You won and gained 359 points. Rank: Y (757).",
            "[Bob] You lost and lost 185 points. Rank: Z (0).",
            "[Alice] Rank up! Z -> Y (757 points).",
            "[broadcast] Alice ranked up to Y (757 points).",
        ), rematch.filter { "points" in it })
        // The non-ZA win prints only the host line and changes nothing, as the 0W-2L record
        // confirms.
        assertEquals(listOf("[host] battle won by Bob"), out.after("win Bob"))
        assertEquals(listOf("[Bob] ZA record: 0W-2L (2 battles)."), out.after("as Bob za record"))
    }

    @Test
    fun `points follow the rank gap, momentum, assists and the loser's loss streak`() {
        val host = HostRun()
        host.config("rewards.json", ONE_DIAMOND_REWARD)
        // Wendy starts with twenty wins in her history and Hank with ten, Luke with a loss streak
        // of 6 and Lara with 10; these feed the momentum and loss-streak terms worked below.
        host.playerData("Wendy", """"points": 2300, "duelHistory": [${List(20) { 1 }.joinToString(",")}]""")
        host.playerData("Luke", """"points": 5400, "lossStreak": 6""")
        host.playerData("Hank", """"points": 7800, "duelHistory": [1,1,1,1,1,1,1,1,1,1]""")
        host.playerData("Lara", """"points": 1500, "lossStreak": 10""")
        // Wendy gains 558 - 60 = 498 (2300 to 2798) and Hank 288 - 101 = 187 (7800 to 7987), so
        // the part for the loser's loss streak comes off the winner's gain. drop(1) skips the
        // host's battle-won line, and the Hank check keeps only the personal points lines.
        val out = host.run("""
            join Wendy
            join Luke
            join Hank
            join Lara
            party Wendy pikachu
            party Luke eevee
            party Hank snorlax
            party Lara garchomp
            as Wendy za challenge Luke
            as Luke za accept Wendy
            win Wendy
            as Hank za challenge Lara
            as Lara za accept Hank
            win Hank
        """)
        // V beats Q: (1 + 0.2 gap + 0.2 momentum) * 1.45 -> 558, minus 60 for Luke's 6 losses; Luke: 1.0625 * 0.80 -> 233
        assertEquals(listOf(
            "[Wendy] You won and gained 498 points. Rank: U (2798). (+20% momentum)",
            "[Wendy] Current win streak: 1.",
            "[Luke] You lost and lost 233 points. Rank: R (5167).",
            "[Wendy] Battle reward: Diamond x2",
            "[broadcast] Wendy defeated Luke in a ZA challenge battle.",
            "[Wendy] Rank up! V -> U (2798 points).",
            "[broadcast] Wendy ranked up to U (2798 points).",
            "[Luke] Rank down! Q -> R (5167 points).",
            "[broadcast] Luke ranked down to R (5167 points).",
        ), out.after("win Wendy").drop(1))
        // N beats W (gap 9): (1 - 0.135 + 0.05 * 0.64) * 1.17 -> 288, Lara's 10 losses (140) capped at 35% -> 101
        assertEquals(listOf(
            "[Hank] You won and gained 187 points. Rank: N (7987). (+3% momentum) (reduced vs lower rank)",
            "[Lara] You lost and lost 187 points. Rank: X (1313).",
            "[Lara] Rank down! W -> X (1313 points).",
        ), out.after("win Hank").filter { "points" in it && "broadcast" !in it })
    }

    @Test
    fun `settings keep the result and rank changes private, and rewards json can console the loser`() {
        val host = HostRun()
        host.config("settings.json", """{"broadcastDuelResult": false, "broadcastRankUp": false}""")
        host.config("rewards.json", """{"winnerRewards": [{"item": "minecraft:diamond", "minCount": 2, "maxCount": 2}],
            "loserConsolation": {"enabled": true, "rewards": [{"item": "minecraft:stick", "minCount": 3, "maxCount": 3, "maxAvgRankIndex": 0}]}}""")
        // Starting at 480, Bob gets the same 398 as a fresh winner and reaches 878, crossing into
        // rank Y.
        host.playerData("Bob", """"points": 480""")
        // With both broadcasts off, the result goes only to the two duelists, with Carol nearby
        // getting nothing, and the rank-up goes only to Bob; the consolation in rewards.json gives
        // Alice three sticks.
        val out = host.run(ZA_BATTLE + "join Carol 1 64 0\nwin Bob\ninv Alice")
        assertEquals(listOf(
            "[Bob] You won and gained 398 points. Rank: Y (878).",
            "[Bob] Current win streak: 1.",
            "[Alice] You lost and lost 206 points. Rank: Z (0).",
            "[Bob] Battle reward: Diamond x2",
            "[Alice] Consolation reward: Stick x3",
            "[Bob] Bob defeated Alice in a ZA challenge battle.",
            "[Alice] Bob defeated Alice in a ZA challenge battle.",
            "[Bob] Rank up! Z -> Y (878 points).",
        ), out.after("win Bob").drop(1))
        assertEquals(listOf("[inv] Alice: minecraft:stick x3"), out.after("inv Alice"))
    }

    @Test
    fun `death in a ZA battle - by the opponent both lose, any other cause hands the opponent the win`() {
        val host = HostRun()
        // At 1000 Alice is rank X and at 2100 Bob is rank V, as the rank-down lines show.
        host.playerData("Alice", """"points": 1000""")
        host.playerData("Bob", """"points": 2100""")
        // Alice's death by Bob costs 1000 - 269 = 731 and 2100 - 281 = 1819. Bob's later death "by
        // Alice" happens in his battle with Carol, which Alice is not in, so it counts as another
        // cause and Carol wins. Carol's death after that battle only prints the death line.
        val out = host.run(ZA_BATTLE + """
            die Alice by Bob
            join Carol 3 64 0
            party Carol snorlax
            as Carol za challenge Bob
            as Bob za accept Carol
            die Bob by Alice
            die Carol
        """)
        // each side's loss from its own view of the gap: X below V loses 275 * 0.98, V above X loses 275 * 1.025
        assertEquals(listOf(
            "[host] battle stopped: Bob vs Alice",
            "[Alice] You died during a ZA Royale battle. The duel ended with no winner—you lost 269 points. Rank: Y (731).",
            "[Bob] Alice died during your ZA Royale battle. The duel ended with no winner—you lost 281 points. Rank: W (1819).",
            "[broadcast] Alice died during a ZA challenge; both players take a loss (no winner).",
            "[Alice] Rank down! X -> Y (731 points).",
            "[broadcast] Alice ranked down to Y (731 points).",
            "[Bob] Rank down! V -> W (1819 points).",
            "[broadcast] Bob ranked down to W (1819 points).",
            "[host] Alice died",
        ), out.after("die Alice by Bob"))
        // Bob's second loss takes him from 1819 to 1606.
        assertEquals("[host] battle stopped: Bob vs Carol", out.after("die Bob by Alice").first())
        out.has("[Carol] You won and gained 446 points. Rank: Z (446).")
        out.has("[Bob] You lost and lost 213 points. Rank: W (1606).")
        assertEquals(listOf("[host] Carol died"), out.after("die Carol"))
        // The death loss and the forfeit both count, giving two losses in a row and no win streak.
        assertEquals(listOf(2, 2, 0), listOf("zaLosses", "lossStreak", "winStreak").map(host.saved("Bob")::int))
    }

    @Test
    fun `leaving a ZA battle forfeits it`() {
        // Leaving mid-battle scores like a normal loss, 398 for Alice and 206 for Bob, and still
        // counts in Bob's record after he rejoins.
        val out = HostRun().run(ZA_BATTLE + "leave Bob\njoin Bob 5 64 0\nas Bob za record")
        assertEquals(listOf("[host] battle stopped: Bob vs Alice", "[Alice] You won and gained 398 points. Rank: Z (398).",
            "[Alice] Current win streak: 1.", "[Bob] You lost and lost 206 points. Rank: Z (0)."), out.after("leave Bob").take(4))
        assertEquals(listOf("[Bob] ZA record: 0W-1L (1 battles)."), out.after("as Bob za record"))
    }

    @Test
    fun `inactivity decay at login catches up whole periods from the saved timestamp`() {
        val host = HostRun()
        // Four and a half days since the last saved battle.
        val last = System.currentTimeMillis() - 4 * DAY - DAY / 2
        host.playerData("Alice", """"points": 5000, "winStreak": 3, "lastZaBattleEpochMs": $last""")
        val out = host.run("join Alice")
        // Points drop by 2000, from rank R to U, and the win streak is reset to 0.
        assertEquals(listOf("[Alice] Inactivity rank down: R -> U (-2000 points, now 3000).", "[host] Alice joined"), out.after("join Alice"))
        val saved = host.saved("Alice")
        assertEquals(listOf(3000, 0), listOf(saved.int("points"), saved.int("winStreak")))
        // The timestamp moves forward by the four whole days used, not to now, so the half day
        // left over still counts toward the next period.
        assertEquals(last + 4 * DAY, saved.get("lastZaBattleEpochMs").asLong)
    }

    @Test
    fun `decay honours settings and also runs every 1200 ticks`() {
        val host = HostRun()
        // These settings make one day a period and take 100 points per period, with no decay below
        // the given rank index.
        host.config("settings.json", """{"inactivityDecayDaysPerRank": 1, "inactivityDecayPointsPerPeriod": 100, "inactivityDecayMinRankIndex": 8}""")
        val now = System.currentTimeMillis()
        // Three and a half days give three whole periods, 5000 - 300 = 4700.
        host.playerData("Cleo", """"points": 5000, "lastZaBattleEpochMs": ${now - 3 * DAY - DAY / 2}""")
        host.playerData("Dora", """"points": 4000, "lastZaBattleEpochMs": ${now - 3 * DAY}""")
        // Finn is four seconds short of a day at login, so only the check after sleep 4.1 finds a
        // full period.
        host.playerData("Finn", """"points": 4800, "lastZaBattleEpochMs": ${now - DAY + 4000}""")
        host.playerData("Gus", """"points": 5000""")
        val out = host.run("join Cleo\njoin Dora\njoin Finn\njoin Gus\nsleep 4.1\ntick 1199\ntick")
        assertEquals(listOf("[Cleo] Inactivity decay: -300 points. Rank: R (4700).", "[host] Cleo joined"), out.after("join Cleo"))
        // below the minimum rank index: no decay, but the periods are used up
        assertEquals(listOf("[host] Dora joined"), out.after("join Dora"))
        // Dora's timestamp moves three days forward to exactly now.
        assertEquals(listOf(4000L, now), host.saved("Dora").let { listOf(it.get("points").asLong, it.get("lastZaBattleEpochMs").asLong) })
        assertEquals(listOf("[host] Finn joined"), out.after("join Finn"))
        // no timestamp yet: the clock starts at login
        assertEquals(listOf("[host] Gus joined"), out.after("join Gus"))
        assert(host.saved("Gus").get("lastZaBattleEpochMs").asLong >= now)
        assertEquals(listOf<String>(), out.after("tick 1199"))
        // Nothing happens on tick 1199; the 1200th tick runs the check, and only Finn has
        // completed a new period, 4800 - 100 = 4700.
        assertEquals(listOf("[Finn] Inactivity decay: -100 points. Rank: R (4700)."), out.after("tick"))

        // With decay disabled, a three-day gap leaves Cleo's 5000 points as saved.
        host.config("settings.json", """{"inactivityDecayEnabled": false}""")
        host.playerData("Cleo", """"points": 5000, "lastZaBattleEpochMs": ${now - 3 * DAY}""")
        assertEquals(listOf("[host] Cleo joined"), host.run("join Cleo").after("join Cleo"))
        assertEquals(5000, host.saved("Cleo").int("points"))
    }
}
