/*
 * Reads the ride-rank section of the JSON config and builds SyvaVikRideConfig.Settings, mapping
 * each species id to a tier in minRankBySpecies. Bad tier keys and bad species ids are logged and
 * skipped one by one instead of failing the whole conversion.
 */
package com.syvavik.config

import com.syvavik.player.SyvaVikRanks
import net.minecraft.class_2960

internal class RideRankJson {
    var enabled: Boolean? = null
    var allowUnlistedSpecies: Boolean? = null
    var tiers: Map<String, List<String>>? = null

    fun toSettings(): SyvaVikRideConfig.Settings {
        val allowUnlisted = allowUnlistedSpecies ?: true
        val tiersRaw = tiers ?: emptyMap()

        // Each species keeps the highest tier it is listed under.
        val speciesMap = mutableMapOf<class_2960, Int>()
        for ((key, speciesList) in tiersRaw) {
            // Keys are clamped to 0..MAX_RANK_INDEX, so "-2" maps to 0. Only non-numeric keys are
            // dropped.
            val tier = key.toIntOrNull()?.coerceIn(0, SyvaVikRanks.MAX_RANK_INDEX)
            if (tier == null) {
                rideRankLog.warn("Skipping invalid tier key (not an int): {}", key)
                continue
            }
            for (raw in speciesList) {
                val id = try {
                    // Surrounding whitespace is trimmed first. Any parse exception skips just this
                    // entry.
                    class_2960.method_60654(raw.trim())
                } catch (_: Exception) {
                    rideRankLog.warn("Skipping invalid species id: {}", raw)
                    continue
                }
                val prev = speciesMap[id]
                // A species listed under both "2" and "5" ends at 5, whatever order the map
                // yields.
                if (prev == null || tier > prev) {
                    speciesMap[id] = tier
                }
            }
        }

        // Ride ranks stay off unless enabled is set, while unlisted species are allowed by
        // default.
        return SyvaVikRideConfig.Settings(
            enabled = enabled ?: false,
            allowUnlistedSpecies = allowUnlisted,
            minRankBySpecies = speciesMap.toMap(),
        )
    }
}
