/*
 * Converts a loosely validated reward entry into a SyvaVikRewardConfig.RewardEntry. It clamps the
 * counts, rank bounds and weight, and picks the item id from the shiny ball tier or the IV stat.
 */
package com.syvavik.config

import com.syvavik.player.SyvaVikRanks

/**
 * Json form of [SyvaVikRewardConfig.RewardEntry].
 */
internal class RewardEntryJson(
    var item: String = "",
    var minCount: Int = 1,
    var maxCount: Int = 1,
    var minAvgRankIndex: Int = 0,
    var maxAvgRankIndex: Int? = null,
    var weight: Int = 1,
    var catchBoost: Double? = null,
    var shinyBall: String? = null,
    /** Used only when [shinyBall] does not resolve to a tier; resolved by [resolveRewardIvMaxStat]. */
    var ivMaxStat: String? = null,
) {
  fun toEntry(): SyvaVikRewardConfig.RewardEntry {
    val min = minCount.coerceAtLeast(1)
    // The maximum never drops below the minimum, so minCount 0 and maxCount 0 give 1 and 1.
    val max = maxCount.coerceAtLeast(min)
    val minRank = minAvgRankIndex.coerceIn(0, SyvaVikRanks.MAX_RANK_INDEX)
    // Null means the top rank index; the value is clamped, then raised to minRank, so a maximum
    // below the minimum collapses to minRank.
    val resolvedMax = (maxAvgRankIndex ?: SyvaVikRanks.MAX_RANK_INDEX).coerceIn(0, SyvaVikRanks.MAX_RANK_INDEX).coerceAtLeast(minRank)
    val boost =
      catchBoost?.toFloat()?.takeIf { it > 0f }
    val shinyTier = shinyBall?.trim()?.lowercase()?.takeIf { it in REWARD_SHINY_TIERS }
    val ivCanon = resolveRewardIvMaxStat(ivMaxStat?.trim())
    // A recognized shiny tier discards any IV stat.
    val effectiveIv = if (shinyTier != null) null else ivCanon
    // IV rewards are issued as paper; otherwise the trimmed, lowercased item is used.
    val itemId =
      if (shinyTier != null) {
        when (shinyTier) {
          "poke" -> "cobblemon:poke_ball"
          "great" -> "cobblemon:great_ball"
          "ultra" -> "cobblemon:ultra_ball"
          else -> item.trim().lowercase()
        }
      } else if (effectiveIv != null) {
        "minecraft:paper"
      } else {
        item.trim().lowercase()
      }
    return SyvaVikRewardConfig.RewardEntry(
      itemId = itemId,
      minCount = min,
      maxCount = max,
      minAvgRankIndex = minRank,
      maxAvgRankIndex = resolvedMax,
      weight = weight.coerceAtLeast(1),
      catchBoost = boost,
      shinyBallTier = shinyTier,
      ivMaxStat = effectiveIv,
    )
  }
}
