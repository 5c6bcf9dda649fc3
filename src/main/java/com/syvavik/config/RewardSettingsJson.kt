/*
 * Holds the reward section of the JSON config as nullable fields and converts it into
 * SyvaVikRewardConfig.RewardSettings, filling any gap with a fallback value. Each reward entry is
 * converted through RewardEntryJson.toEntry. The default() factory builds the starter values.
 * Passed through toSettings, they yield divisor 8, thirteen winner entries and a disabled loser
 * consolation holding two entries.
 */
package com.syvavik.config

internal class RewardSettingsJson {
  var rankBonusDivisor: Int? = null
  var winnerRewards: List<RewardEntryJson>? = null
  var loserConsolation: LoserConsolationJson? = null

  fun toSettings(): SyvaVikRewardConfig.RewardSettings {
    // A missing divisor falls back to 8, and zero or negative values are raised to 1, so -3
    // becomes 1.
    val divisor = (rankBonusDivisor ?: 8).coerceAtLeast(1)
    val winners = (winnerRewards ?: emptyList()).map { it.toEntry() }
    // Without a loserConsolation block the feature is off and its reward list is empty. A block
    // that lacks rewards still keeps its own enabled flag.
    val loserEnabled = loserConsolation?.enabled ?: false
    val loserRewards =
        (loserConsolation?.rewards ?: emptyList()).map { it.toEntry() }

    return SyvaVikRewardConfig.RewardSettings(
        rankBonusDivisor = divisor,
        winnerRewards = winners,
        loserConsolationEnabled = loserEnabled,
        loserConsolationRewards = loserRewards,
    )
  }

  companion object {
    fun default(): RewardSettingsJson {
      val settings = RewardSettingsJson()
      settings.rankBonusDivisor = 8
      // The arguments are item, minCount, maxCount, minAvgRankIndex and weight. For example, the
      // diamond entry always gives exactly one item and has a minAvgRankIndex of 18.
      settings.winnerRewards =
          mutableListOf(
              defaultReward("minecraft:gold_nugget", 2, 6, 0, 10),
              defaultReward("minecraft:iron_nugget", 3, 8, 0, 10),
              defaultReward("cobblemon:poke_ball", 1, 3, 0, 8),
              defaultReward("cobblemon:potion", 1, 2, 2, 8),
              defaultReward("cobblemon:great_ball", 1, 2, 5, 7),
              defaultReward("cobblemon:super_potion", 1, 2, 5, 7),
              defaultReward("minecraft:gold_ingot", 1, 2, 8, 5),
              defaultReward("cobblemon:hyper_potion", 1, 1, 10, 4),
              defaultReward("cobblemon:ultra_ball", 1, 2, 12, 4),
              defaultReward("cobblemon:revival_herb", 1, 1, 15, 3),
              defaultReward("minecraft:diamond", 1, 1, 18, 2),
              defaultReward("cobblemon:rare_candy", 1, 1, 20, 2),
              defaultReward("cobblemon:max_potion", 1, 1, 22, 2),
          )
      // Ships disabled but with its rewards already filled in, so turning it on needs only the
      // enabled flag.
      settings.loserConsolation =
          LoserConsolationJson(
              enabled = false,
              rewards = mutableListOf(
                  defaultReward("minecraft:iron_nugget", 1, 3, 0, 10),
                  defaultReward("cobblemon:poke_ball", 1, 1, 0, 8),
              ),
          )
      return settings
    }

    private fun defaultReward(
        item: String,
        minCount: Int,
        maxCount: Int,
        minAvgRankIndex: Int,
        weight: Int,
        maxAvgRankIndex: Int? = null,
    ): RewardEntryJson {
      val entry = RewardEntryJson()
      entry.item = item
      entry.minCount = minCount
      entry.maxCount = maxCount
      entry.minAvgRankIndex = minAvgRankIndex
      entry.weight = weight
      // No default entry passes maxAvgRankIndex, so each one keeps whatever value RewardEntryJson
      // gives that field itself.
      if (maxAvgRankIndex != null) {
        entry.maxAvgRankIndex = maxAvgRankIndex
      }
      return entry
    }
  }
}
