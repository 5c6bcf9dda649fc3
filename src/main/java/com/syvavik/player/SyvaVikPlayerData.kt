/*
 * Holds one player's SyvaVik points, battle counters, streaks, duel history and challenge
 * preference, and converts them to and from a JSON object. serialize writes every field plus the
 * extension name. deserialize overwrites this same instance in place and returns it. Duel history
 * is stored as an array of 1 and 0 values rather than booleans.
 */
package com.syvavik.player

import com.cobblemon.mod.common.api.storage.player.PlayerDataExtension
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Persisted SyvaVik data for an individual player
 * Backed by cobblemons player data extensions
 */
class SyvaVikPlayerData(
    var points: Int = 0,
    var lastZaBattleEpochMs: Long = 0L,
    var zaBattles: Int = 0,
    var zaWins: Int = 0,
    var zaLosses: Int = 0,
    var winStreak: Int = 0,
    var lossStreak: Int = 0,
    val duelHistory: MutableList<Boolean> = mutableListOf(),
    var acceptIncomingChallenges: Boolean = true
) : PlayerDataExtension {
    companion object {
        /**
         * This value is both what name() returns and what serialize writes under NAME_KEY, so the
         * two always match.
         */
        const val DATA_KEY = "syvavik"
    }

    override fun name(): String = DATA_KEY

    override fun serialize(): JsonObject {
        val json = JsonObject()
        json.addProperty(PlayerDataExtension.NAME_KEY, DATA_KEY)
        json.addProperty("points", points)
        json.addProperty("lastZaBattleEpochMs", lastZaBattleEpochMs)
        json.addProperty("zaBattles", zaBattles)
        json.addProperty("zaWins", zaWins)
        json.addProperty("zaLosses", zaLosses)
        json.addProperty("winStreak", winStreak)
        json.addProperty("lossStreak", lossStreak)
        json.addProperty("acceptIncomingChallenges", acceptIncomingChallenges)
        val historyArray = JsonArray()
        // Each flag is written as 1 for true and 0 for false; for example, [true, false] becomes
        // [1, 0].
        duelHistory.forEach { historyArray.add(if (it) 1 else 0) }
        json.add("duelHistory", historyArray)
        return json
    }

    override fun deserialize(json: JsonObject): PlayerDataExtension {
        // Missing values fall back to their defaults
        points = json.get("points")?.asInt ?: 0
        lastZaBattleEpochMs = json.get("lastZaBattleEpochMs")?.asLong ?: 0L
        zaBattles = json.get("zaBattles")?.asInt ?: 0
        zaWins = json.get("zaWins")?.asInt ?: 0
        zaLosses = json.get("zaLosses")?.asInt ?: 0
        winStreak = json.get("winStreak")?.asInt ?: 0
        lossStreak = json.get("lossStreak")?.asInt ?: 0
        acceptIncomingChallenges = json.get("acceptIncomingChallenges")?.asBoolean ?: true
        // Clear so reloading does not duplicate entries
        duelHistory.clear()
        // Any nonzero number reads back as true, so 2 also counts as true. A missing or non-array
        // duelHistory leaves the list empty.
        json.get("duelHistory")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { duelHistory.add(it.asInt != 0) }
        // Returns the same instance, not a new object.
        return this
    }
}
