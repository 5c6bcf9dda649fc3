/*
 * Gives item rewards to duel players from configured rows. Both players' points become one battle
 * rank, blended toward the higher rank, and a rematch streak can lower it. That rank filters the
 * rows and sets how many rolls happen. Each roll picks a row by weight, builds a stack with
 * optional components, gives or drops it, and adds its count to an insertion-ordered summary that
 * goes out as one chat line after all rolls. The simulated variants skip the point math, clamp a
 * given rank and report whether anything was given.
 */
package com.syvavik.duel

import com.cobblemon.mod.common.util.giveOrDropItemStack
import com.syvavik.config.SyvaVikRewardConfig
import com.syvavik.player.SyvaVikRanks
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import net.minecraft.class_124
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_2487
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_5321
import net.minecraft.class_5455
import net.minecraft.class_7923
import net.minecraft.class_7924
import net.minecraft.class_9279
import net.minecraft.class_9280
import net.minecraft.class_9290
import net.minecraft.class_9331
import net.minecraft.class_9334
import org.slf4j.LoggerFactory

object SyvaVikRewards {
    /**
     * Hard cap on rolls per reward, whatever the rank or divisor.
     */
    private const val MAX_REWARD_ROLLS = 32
    private val log = LoggerFactory.getLogger("syvavik/rewards")
    /**
     * A concurrent key set, so each bad id is logged once even when lookups overlap, because add
     * returns true only for the first insert.
     */
    private val warnedUnknownItemIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Emptying the set lets every failing id log again on its next lookup.
     */
    fun resetResolutionWarnings() {
        warnedUnknownItemIds.clear()
    }

    /** Winner rolls: the weighted battle rank (lowered for rematches) selects eligible rows; count is rolled from each picked row's range. */
    fun giveWinnerReward(winner: class_3222, winnerPoints: Int, loserPoints: Int, rematchStreak: Int) {
        val base = weightedBattleRankIndex(winnerPoints, loserPoints)
        val reduced = reducedAvgRankForRematch(base, rematchStreak)
        giveRewardForAvgRank(winner, reduced, SyvaVikRewardConfig.get().winnerRewards, "syvavik.reward.received")
    }

    /**
     * Applies no rematch penalty and returns true only if at least one stack was handed out.
     */
    fun giveWinnerRewardSimulated(receiver: class_3222, avgRankIndex: Int): Boolean {
        val mappedRank = avgRankIndex.coerceIn(0, SyvaVikRanks.MAX_RANK_INDEX)
        return giveRewardForAvgRank(receiver, mappedRank, SyvaVikRewardConfig.get().winnerRewards, "syvavik.reward.received")
    }

    fun giveLoserConsolation(loser: class_3222, winnerPoints: Int, loserPoints: Int, rematchStreak: Int) {
        val cfg = SyvaVikRewardConfig.get()
        if (!cfg.loserConsolationEnabled) return

        val base = weightedBattleRankIndex(winnerPoints, loserPoints)
        val reduced = reducedAvgRankForRematch(base, rematchStreak)
        giveRewardForAvgRank(loser, reduced, cfg.loserConsolationRewards, "syvavik.reward.consolation")
    }

    fun giveLoserConsolationSimulated(receiver: class_3222, avgRankIndex: Int): Boolean {
        val cfg = SyvaVikRewardConfig.get()
        // Returns false before any rank or row lookup when consolation is off.
        if (!cfg.loserConsolationEnabled) return false
        val mappedRank = avgRankIndex.coerceIn(0, SyvaVikRanks.MAX_RANK_INDEX)
        return giveRewardForAvgRank(receiver, mappedRank, cfg.loserConsolationRewards, "syvavik.reward.consolation")
    }

    /**
     * A streak of 0 or 1 costs nothing, and each later rematch lowers the rank by one. For
     * example, rank 5 with streak 3 becomes 3, and rank 1 with streak 4 clamps to 0.
     */
    private fun reducedAvgRankForRematch(avgRankIndex: Int, rematchStreak: Int): Int {
        val penalty = (rematchStreak - 1).coerceAtLeast(0)
        return (avgRankIndex - penalty).coerceIn(0, SyvaVikRanks.MAX_RANK_INDEX)
    }

    /**
     * Argument order does not matter, since only the higher and lower rank are used. For example,
     * ranks 8 and 2 give 6 + 0.5 = 6.5, which rounds to 7.
     */
    private fun weightedBattleRankIndex(firstPoints: Int, secondPoints: Int): Int {
        val first = SyvaVikRanks.rankIndex(firstPoints)
        val second = SyvaVikRanks.rankIndex(secondPoints)
        val high = maxOf(first, second)
        val low = minOf(first, second)
        val weighted = ((high * 0.75) + (low * 0.25)).roundToInt()
        return weighted.coerceIn(0, SyvaVikRanks.MAX_RANK_INDEX)
    }

    private fun giveRewardForAvgRank(
        receiver: class_3222,
        avgRankIndex: Int,
        configuredEntries: List<SyvaVikRewardConfig.RewardEntry>,
        messageKey: String,
    ): Boolean {
        val cfg = SyvaVikRewardConfig.get()
        // Both bounds are inclusive, and overlapping rows all stay eligible for the weighted pick.
        val entries = configuredEntries.filter {
            it.minAvgRankIndex <= avgRankIndex && avgRankIndex <= it.maxAvgRankIndex
        }
        if (entries.isEmpty()) return false

        // Clamping the divisor to 1 prevents division by zero. For example, rank 7 with divisor 3
        // gives 2 bonus rolls, so 3 rolls in total.
        val divisor = cfg.rankBonusDivisor.coerceAtLeast(1)
        val bonusRolls = avgRankIndex / divisor
        val totalRolls = (1 + bonusRolls).coerceAtMost(MAX_REWARD_ROLLS)

        // Maps each aggregate key to the display name of the first stack given under it and the
        // summed count. Insertion order keeps the message in first-given order.
        val aggregates = linkedMapOf<String, Pair<String, Int>>()
        var anyGiven = false

        repeat(totalRolls) {
            // return@repeat ends only the current roll, so the remaining rolls still run.
            val entry = pickWeighted(entries) ?: return@repeat
            val minCount = entry.minCount.coerceAtLeast(1)
            val maxCount = entry.maxCount.coerceAtLeast(minCount)
            // Bad ranges are repaired before rolling. Min 0 and max -5 become 1..1. A roll above
            // 64 is cut to 64, and that capped value is also what gets aggregated.
            val count = (minCount..maxCount).random().coerceIn(1, 64)
            // A row whose item cannot be resolved wastes this roll and leaves anyGiven untouched.
            val stack = buildRewardStack(entry, count, receiver) ?: return@repeat

            receiver.giveOrDropItemStack(stack)
            anyGiven = true
            val key = rewardAggregateKey(entry)
            val name = stack.method_7954().string
            val prev = aggregates[key]
            // Rows that share item id and component fields merge into one line even if their
            // weights or counts differ.
            aggregates[key] = if (prev == null) name to count else prev.first to (prev.second + count)
        }

        // Sent once after all rolls, so a multi-roll reward produces a single chat line.
        if (anyGiven) {
            receiver.method_43496(SyvaVikChatPalette.privateLiteral(formatAggregatedRewardMessage(messageKey, aggregates)))
        }
        return anyGiven
    }

    /**
     * Missing optional fields become empty segments, so rows differing only in weight or count
     * share a key.
     */
    private fun rewardAggregateKey(entry: SyvaVikRewardConfig.RewardEntry): String =
        "${entry.itemId}|${entry.shinyBallTier ?: ""}|${entry.ivMaxStat ?: ""}|${entry.catchBoost ?: ""}"

    private fun formatAggregatedRewardMessage(
        messageKey: String,
        aggregates: LinkedHashMap<String, Pair<String, Int>>,
    ): String {
        val parts = aggregates.values.map { (name, c) -> "$name x$c" }
        // With ten distinct items, the first eight are listed and "(+2 more)" is appended.
        val maxShown = 8
        val shown = parts.take(maxShown)
        val more = parts.size - maxShown
        val listPart = buildString {
            append(shown.joinToString(", "))
            if (more > 0) {
                if (isNotEmpty()) append(' ')
                append("(+$more more)")
            }
        }
        // The key picks only a fixed English prefix, and an unrecognised key falls back to the
        // generic one.
        val prefix = when (messageKey) {
            "syvavik.reward.received" -> "Battle reward: "
            "syvavik.reward.consolation" -> "Consolation reward: "
            else -> "Reward: "
        }
        return prefix + listPart
    }

    private fun buildRewardStack(entry: SyvaVikRewardConfig.RewardEntry, count: Int, receiver: class_3222): class_1799? {
        val item = resolveItem(entry.itemId) ?: return null
        val stack = class_1799(item, count)

        // The shiny tier wins over the IV stat, so a row setting both gets only shiny components.
        // The catch boost is applied independently of either.
        when {
            entry.shinyBallTier != null -> applyShinyBallComponents(stack, entry.shinyBallTier)
            entry.ivMaxStat != null -> applyMaxIvTokenComponents(stack, entry.ivMaxStat)
        }

        entry.catchBoost?.let { tryApplyCatchBoost(stack, it, receiver.method_56673()) }
        return stack
    }

    /** Chooses one row by integer weights, each counted as at least 1. */
    private fun pickWeighted(entries: List<SyvaVikRewardConfig.RewardEntry>): SyvaVikRewardConfig.RewardEntry? {
        // Each weight counts as at least 1, so the total is zero only for an empty list. For
        // example, weights 3, 0 and 2 act as 3, 1 and 2, and a roll of 3 falls through the first
        // row to the second.
        val total = entries.sumOf { it.weight.coerceAtLeast(1) }
        if (total <= 0) return null
        var roll = (0 until total).random()
        for (entry in entries) {
            roll -= entry.weight.coerceAtLeast(1)
            if (roll < 0) return entry
        }
        return entries.lastOrNull()
    }

    private fun resolveItem(id: String): class_1792? {
        // A null from parsing means the id string is malformed.
        val rl = class_2960.method_12829(id)
        if (rl == null) {
            warnUnknownItem(id, "invalid resource id")
            return null
        }
        val item = class_7923.field_41178.method_10223(rl)
        // An unknown id resolves to the same item as air, which is treated as unregistered. An
        // explicit air id, including bare "air", is still accepted.
        val air = class_7923.field_41178.method_10223(class_2960.method_60656("air"))
        if (item == air && rl.toString() != "minecraft:air") {
            warnUnknownItem(id, "not registered")
            return null
        }
        return item
    }

    private fun warnUnknownItem(id: String, reason: String) {
        if (warnedUnknownItemIds.add(id)) {
            log.warn("ZA Royale rewards.json references unknown item '{}' ({}); that row will be skipped.", id, reason)
        }
    }

    private fun tryApplyCatchBoost(stack: class_1799, boost: Float, registryAccess: class_5455) {
        // The component type is found by id in the receiver's registry access. If no such entry
        // exists, the stack is returned unchanged.
        val boostLocation = class_2960.method_60654("cobblemonraiddens:catch_boost")
        val key = class_5321.method_29179(class_7924.field_49659, boostLocation)
        val reference = registryAccess.method_30530(class_7924.field_49659)
            .method_40264(key)
            .orElse(null)
            ?: return
        // The cast is unchecked, so a registered type that does not hold a Float only fails later.
        @Suppress("UNCHECKED_CAST")
        val dataComponentType = reference.comp_349() as class_9331<Float>
        stack.method_57379(dataComponentType, boost)
    }

    private fun applyShinyBallComponents(stack: class_1799, tier: String) {
        val root = class_2487()
        // The tier string is stored in the tag next to a fixed marker value, and the tag is
        // attached to the stack last.
        root.method_10582("ShinyBallBallType", tier)
        root.method_10582("CobblemonExtrasBallType", "shiny")
        stack.method_57379(class_9334.field_49637, class_9280(100))
        // The name is bold and non-italic, and the lore is two grey lines.
        stack.method_57379(
            class_9334.field_49631,
            class_2561.method_43470("Shiny Ball").method_27696(
                class_2583.field_24360
                    .method_10982(true)
                    .method_10977(class_124.field_1065)
                    .method_10978(false)
            )
        )
        stack.method_57379(
            class_9334.field_49632,
            class_9290(
                listOf(
                    loreLine("A unique ball that forces the captured", class_124.field_1080),
                    loreLine(" pokemon to transform into a shiny variant.", class_124.field_1080),
                )
            )
        )
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(root))
    }

    /**
     * The stat string is written both into the attached tag and into the last lore line.
     */
    private fun applyMaxIvTokenComponents(stack: class_1799, stat: String) {
        val root = class_2487()
        root.method_10582("PokeTokenType", "MAXIV")
        root.method_10582("stats", stat)
        stack.method_57379(class_9334.field_49637, class_9280(102))
        stack.method_57379(class_9334.field_49631, loreLine("Max IVs Token", class_124.field_1054))
        stack.method_57379(
            class_9334.field_49632,
            class_9290(
                listOf(
                    loreLine("One time use", class_124.field_1061),
                    class_2561.method_43470(""),
                    loreLine("Right click on a pokemon to maximize the provided IVs.", class_124.field_1080),
                    class_2561.method_43470(""),
                    loreLine("Stats: ", class_124.field_1060),
                    loreLine(" $stat", class_124.field_1078),
                )
            )
        )
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(root))
    }

    /**
     * Italic is turned off explicitly so name and lore lines keep their plain style.
     */
    private fun loreLine(text: String, color: class_124): class_2561 =
        class_2561.method_43470(text).method_27696(class_2583.field_24360.method_10977(color).method_10978(false))
}
