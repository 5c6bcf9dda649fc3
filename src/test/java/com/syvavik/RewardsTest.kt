/*
 * Runs za simulate win and lose through host scripts against a custom rewards.json, checking the
 * chat lines and the inventories that result. A row is picked by the avg rank index given, so each
 * index in the scripts aims at one row or at a gap between rows.
 */
package com.syvavik

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RewardsTest {
    /**
     * Bands are 0–4 diamond, 5 shiny ball, 6 IV token, 7 an item id that does not exist, and 20
     * and up gold ingot, with 8–19 matching nothing; consolation only reaches 5. The shiny ball
     * row also names minecraft:stick, yet Bob's inventory is expected to get cobblemon:ultra_ball.
     */
    private val rewards = """{
        "rankBonusDivisor": 10,
        "winnerRewards": [
            {"item": "minecraft:diamond", "minCount": 2, "maxCount": 2, "maxAvgRankIndex": 4},
            {"shinyBall": "Ultra", "item": "minecraft:stick", "minAvgRankIndex": 5, "maxAvgRankIndex": 5},
            {"ivMaxStat": "spatk", "minAvgRankIndex": 6, "maxAvgRankIndex": 6},
            {"item": "cobblemon:not_an_item", "minAvgRankIndex": 7, "maxAvgRankIndex": 7},
            {"item": "minecraft:gold_ingot", "minAvgRankIndex": 20}],
        "loserConsolation": {"enabled": true, "rewards": [{"item": "minecraft:iron_nugget", "minCount": 3, "maxCount": 3, "maxAvgRankIndex": 5}]}}"""

    @Test
    fun `simulate win gives the rewards json row for the rank`() {
        val host = HostRun()
        host.config("rewards.json", rewards)
        // The op line comes before simulate because the second test shows the same command failing
        // for a player not yet raised to level 2.
        val out = host.run("join Alice\nop Alice 2\nas Alice za simulate win 0\ninv Alice")
        assertEquals(listOf("[Alice] Battle reward: Diamond x2", "[Alice] Simulated win reward at avg rank index 0 for Alice."),
            out.after("as Alice za simulate win 0"))
        assertEquals(listOf("[inv] Alice: minecraft:diamond x2"), out.after("inv Alice"))
    }

    @Test
    fun `simulate - special items, bonus rolls, another player, consolation and the no-reward answers`() {
        val host = HostRun()
        host.config("rewards.json", rewards)
        val out = host.run("""
            join Alice
            join Bob
            as Alice za simulate win 5 Bob
            op Alice 2
            as Alice za simulate win 5 Bob
            as Alice za simulate win 6 Bob
            as Alice za simulate win 20
            as Alice za simulate win 7
            as Alice za simulate win 15
            as Alice za simulate lose 5
            as Alice za simulate lose 6
            inv Bob
        """)
        // The first of the two identical lines runs before op Alice 2, so the command is unknown
        // to her at that point.
        assertEquals(listOf("[Alice] ERROR: Unknown or incomplete command: za simulate win 5 Bob"), out.after("as Alice za simulate win 5 Bob", 1))
        assertEquals(listOf("[Bob] Battle reward: Shiny Ball x1", "[Alice] Simulated win reward at avg rank index 5 for Bob."),
            out.after("as Alice za simulate win 5 Bob", 2))
        // Index 6 picks the ivMaxStat row, and spatk shows up as Special Attack in the token
        // checked at the end.
        out.has("[Bob] Battle reward: Max IVs Token x1")
        // 1 + 20 / 10 rolls
        assertEquals("[Alice] Battle reward: Gold Ingot x3", out.after("as Alice za simulate win 20").first())
        // Index 7 hits only the row with the unknown item id, and 15 sits in the 8–19 gap; both
        // give the same error.
        for (rank in listOf(7, 15)) {
            assertEquals(listOf("[Alice] ERROR: No winner reward for avg rank index $rank (check min/maxAvgRankIndex and item ids in rewards.json)."),
                out.after("as Alice za simulate win $rank"))
        }
        assertEquals(listOf("[Alice] Consolation reward: Iron Nugget x3", "[Alice] Simulated loss consolation at avg rank index 5 for Alice."),
            out.after("as Alice za simulate lose 5"))
        // Index 6 is past the consolation row's maxAvgRankIndex of 5.
        assertEquals(listOf("[Alice] ERROR: No consolation reward for avg rank index 6 (check loser bands and item ids in rewards.json)."),
            out.after("as Alice za simulate lose 6"))
        // Only the index 5 and 6 rewards reach Bob; every other simulate targeted Alice.
        assertEquals(listOf(
            "[inv] Bob: cobblemon:ultra_ball x1 name=\"Shiny Ball\" lore=[A unique ball that forces the captured,  pokemon to transform into a shiny variant.]" +
                " data={ShinyBallBallType:\"ultra\",CobblemonExtrasBallType:\"shiny\"} model=100",
            "[inv] Bob: minecraft:paper x1 name=\"Max IVs Token\" lore=[One time use, , Right click on a pokemon to maximize the provided IVs., , Stats: ,  Special Attack]" +
                " data={PokeTokenType:\"MAXIV\",stats:\"Special Attack\"} model=102",
        ), out.after("inv Bob"))
    }

    @Test
    fun `simulate lose with the default rewards json says consolation is disabled`() {
        // There is no config call here, so the rewards.json written at server start is the one
        // read.
        val out = HostRun().run("join Alice\nop Alice 2\nas Alice za simulate lose 3\ninv Alice")
        assertEquals(listOf("[Alice] ERROR: Loser consolation is disabled (config/syvavik/rewards.json → loserConsolation.enabled)."),
            out.after("as Alice za simulate lose 3"))
        assertEquals(listOf("[inv] Alice: empty"), out.after("inv Alice"))
    }
}
