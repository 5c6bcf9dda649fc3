package com.syvavik.integration

import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.syvavik.player.SyvaVikPoints
import com.syvavik.player.SyvaVikRanks
import net.minecraft.class_3222
import kotlin.math.pow

/**
 * ZA Royale shiny odds integration for Cobblemon's shiny-chance calculation.
 *
 * The player's rank index is mapped to a number of rolls between 1 and [MAX_ROLLS]
 * (reached at [SHINY_CAP_RANK_INDEX]). The extra chance those rolls give over the
 * default rate is added to the incoming chance, and the result is returned as a rate.
 */
object SyvaVikShinyIntegration {

    const val DEFAULT_BASE_RATE: Float = 4096f
    const val MAX_ROLLS: Double = 2.5
    const val SHINY_CAP_RANK_INDEX: Int = 22

    // Last base rate seen in a shiny-chance calculation.
    @Volatile
    private var lastObservedBaseRate: Float = DEFAULT_BASE_RATE

    data class ShinyBoostDetails(
        val rankIndex: Int,
        val rolls: Double,
        val effectiveRate: Float
    )

    fun register() {
        CobblemonEvents.SHINY_CHANCE_CALCULATION.subscribe { event ->
            event.addModificationFunction { chance, player, _ ->
                applyRankBonus(chance, player)
            }
        }
    }

    private fun applyRankBonus(incomingRate: Float, player: class_3222?): Float {
        if (player == null) return incomingRate
        // Rates are "1 in N"; a non-positive rate is passed through untouched and is not recorded,
        // which avoids dividing by zero.
        if (incomingRate <= 0f) return incomingRate

        // This is stored before the boost, so currentBaseRate reports the unboosted rate.
        lastObservedBaseRate = incomingRate

        val data = SyvaVikPoints.getData(player)
        return calculateBoostDetails(incomingRate, data.points).effectiveRate
    }

    fun currentBaseRate(): Float = lastObservedBaseRate

    fun calculateBoostDetails(baseRate: Float, points: Int): ShinyBoostDetails {
        val rankIndex = SyvaVikRanks.rankIndex(points)
        val rolls = rollsForRank(rankIndex)
        val effectiveRate = effectiveRateForRolls(baseRate, rolls)
        return ShinyBoostDetails(rankIndex = rankIndex, rolls = rolls, effectiveRate = effectiveRate)
    }

    fun rollsForRank(rankIndex: Int): Double {
        val clampedRank = rankIndex.coerceIn(0, SHINY_CAP_RANK_INDEX)
        // Rank 0 gives 1.0 roll, rank 11 gives 0.5 → 1.75 rolls, and rank 22 or above gives 2.5.
        val progression = clampedRank.toDouble() / SHINY_CAP_RANK_INDEX.toDouble()
        return 1.0 + (progression * (MAX_ROLLS - 1.0))
    }

    fun effectiveRateForRolls(baseRate: Float, rolls: Double): Float {
        // A single roll adds nothing, so the base rate is returned unchanged.
        if (baseRate <= 0f || rolls <= 1.0) return baseRate

        val incomingChance = 1.0 / baseRate.toDouble()
        val defaultBase = 1.0 / DEFAULT_BASE_RATE.toDouble()
        // The extra chance comes from the 4096 default, not the incoming rate, so every base rate
        // gets the same absolute bonus. At 2.5 rolls and base 4096, the total is about 2.5/4096, a
        // rate of about 1638.
        val rolledChance = 1.0 - (1.0 - defaultBase).pow(rolls)
        val additionalChance = (rolledChance - defaultBase).coerceAtLeast(0.0)
        // The clamp caps the chance at 1, so the returned rate is never below 1.
        val totalChance = (incomingChance + additionalChance).coerceIn(0.0, 1.0)

        if (totalChance <= 0.0) return baseRate
        return (1.0 / totalChance).toFloat()
    }
}
