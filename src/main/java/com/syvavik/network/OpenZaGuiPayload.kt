/*
 * Carries one player's duel standing, the current battle ruleset, the leaderboard, pending
 * challenges, an optional draw request and online player names as a single custom payload tagged
 * with TYPE. CODEC writes every field in a fixed order, and decode reads them back in exactly that
 * order, so any field added, removed or reordered must change identically in both methods. Every
 * list goes out as a count followed by its entries. Encode truncates each list to a cap, and
 * decode clamps the count it reads to the same cap. The two private helpers share this
 * count-then-strings layout for the plain string lists.
 */
package com.syvavik.network

import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

/**
 * Opens the duel-center GUI. Carries the player/challenge fields and the full ruleset mirror so the
 * rules tabs can show the current config. Entry lists are capped on encode/decode.
 */
data class OpenZaGuiPayload(
    val playerRank: String,
    val playerPoints: Int,
    val recordWins: Int,
    val recordLosses: Int,
    val recordBattles: Int,
    val winStreak: Int,
    val lossStreak: Int,
    val acceptingChallenges: Boolean,
    val inZaBattle: Boolean,
    val shinyRolls: String,
    val shinyRate: String,
    val duelRangeBlocks: String,
    val rematchCooldownMinutes: Int,
    val battleRules: String,
    val bannedSpecies: List<String>,
    val bannedMoves: List<String>,
    val bannedAbilities: List<String>,
    val bannedItems: List<String>,
    val limitedCategories: List<LimitedCategoryEntry>,
    val restrictedGroups: String,
    val useLegendaryBanList: Boolean,
    val allowDynamax: Boolean,
    val allowTerastallize: Boolean,
    val allowZMoves: Boolean,
    val allowMegaEvolution: Boolean,
    val winnerRewardCount: Int,
    val loserRewardCount: Int,
    val loserConsolationEnabled: Boolean,
    val rankBonusDivisor: Int,
    val statusMessage: String,
    val statusIsError: Boolean,
    val leaderboard: List<LeaderboardEntry>,
    val incomingChallenges: List<IncomingChallengeEntry>,
    val incomingDrawRequest: IncomingDrawRequestEntry?,
    /** Online players available as challenge targets. */
    val onlinePlayers: List<String>,
    val closeGui: Boolean
) : class_8710 {
    /**
     * Returns the shared TYPE constant, so every instance reports the same payload id.
     */
    override fun method_56479(): class_8710.class_9154<out class_8710> = TYPE

    /**
     * These counts follow the list sizes. On a decoded payload they never exceed 1024, because
     * readStringList clamps each ban list to MAX_BAN_LIST_SIZE.
     */
    val bannedSpeciesCount: Int get() = bannedSpecies.size
    val bannedMovesCount: Int get() = bannedMoves.size
    val bannedAbilitiesCount: Int get() = bannedAbilities.size
    val bannedItemsCount: Int get() = bannedItems.size

    /**
     * On the wire, sharedWith is capped at MAX_BAN_LIST_SIZE through the helper default, while
     * pokemon uses the tighter MAX_CATEGORY_POKEMON.
     */
    data class LimitedCategoryEntry(val id: String, val allowed: Int, val sharedWith: List<String>, val pokemon: List<String>)
    data class LeaderboardEntry(val name: String, val rank: String, val points: Int, val wins: Int, val losses: Int, val battles: Int, val online: Boolean)
    data class IncomingChallengeEntry(val senderName: String, val duelType: String, val secondsRemaining: Int)
    data class IncomingDrawRequestEntry(val requesterName: String, val secondsRemaining: Int)

    companion object {
        /**
         * Each cap applies on both sides: encode keeps only the first N entries, and decode clamps
         * the incoming count into 0..N. Because both ends read these constants, changing one value
         * changes the limit for encode and decode together.
         */
        private const val MAX_BAN_LIST_SIZE = 1024
        private const val MAX_LIMITED_CATEGORIES = 32
        private const val MAX_CATEGORY_POKEMON = 256
        private const val MAX_LEADERBOARD = 1024
        private const val MAX_INCOMING_CHALLENGES = 32
        private const val MAX_ONLINE_PLAYERS = 256

        /**
         * The id is built from namespace "syvavik" and path "open_gui", and it is the value
         * method_56479 hands out for every instance.
         */
        val TYPE: class_8710.class_9154<OpenZaGuiPayload> =
            class_8710.class_9154(class_2960.method_60655("syvavik", "open_gui"))

        val CODEC: class_9139<class_9129, OpenZaGuiPayload> = object : class_9139<class_9129, OpenZaGuiPayload> {
            // Strings go through method_10814, ints through method_10804 and flags through
            // method_52964. Decode pairs these with method_19772, method_10816 and readBoolean at
            // the same positions.
            override fun encode(buffer: class_9129, payload: OpenZaGuiPayload) {
                buffer.method_10814(payload.playerRank); buffer.method_10804(payload.playerPoints); buffer.method_10804(payload.recordWins)
                buffer.method_10804(payload.recordLosses); buffer.method_10804(payload.recordBattles); buffer.method_10804(payload.winStreak)
                buffer.method_10804(payload.lossStreak); buffer.method_52964(payload.acceptingChallenges); buffer.method_52964(payload.inZaBattle)
                buffer.method_10814(payload.shinyRolls); buffer.method_10814(payload.shinyRate); buffer.method_10814(payload.duelRangeBlocks)
                buffer.method_10804(payload.rematchCooldownMinutes); buffer.method_10814(payload.battleRules)
                writeStringList(buffer, payload.bannedSpecies); writeStringList(buffer, payload.bannedMoves)
                writeStringList(buffer, payload.bannedAbilities); writeStringList(buffer, payload.bannedItems)
                // Only the first 32 categories are sent: for 40 categories the written count is 32
                // and categories 33 to 40 are dropped. Each category then writes its id, allowed,
                // sharedWith list and pokemon list, in that order.
                val categories = payload.limitedCategories.take(MAX_LIMITED_CATEGORIES)
                buffer.method_10804(categories.size)
                categories.forEach { c -> buffer.method_10814(c.id); buffer.method_10804(c.allowed); writeStringList(buffer, c.sharedWith); writeStringList(buffer, c.pokemon, MAX_CATEGORY_POKEMON) }
                buffer.method_10814(payload.restrictedGroups); buffer.method_52964(payload.useLegendaryBanList)
                buffer.method_52964(payload.allowDynamax); buffer.method_52964(payload.allowTerastallize)
                buffer.method_52964(payload.allowZMoves); buffer.method_52964(payload.allowMegaEvolution)
                buffer.method_10804(payload.winnerRewardCount); buffer.method_10804(payload.loserRewardCount)
                buffer.method_52964(payload.loserConsolationEnabled); buffer.method_10804(payload.rankBonusDivisor)
                buffer.method_10814(payload.statusMessage); buffer.method_52964(payload.statusIsError)
                // A board of 1500 entries is sent as count 1024 followed by the first 1024
                // entries, so only rows at the front of the list reach the other side.
                val board = payload.leaderboard.take(MAX_LEADERBOARD)
                buffer.method_10804(board.size)
                board.forEach { e -> buffer.method_10814(e.name); buffer.method_10814(e.rank); buffer.method_10804(e.points); buffer.method_10804(e.wins); buffer.method_10804(e.losses); buffer.method_10804(e.battles); buffer.method_52964(e.online) }
                val challenges = payload.incomingChallenges.take(MAX_INCOMING_CHALLENGES)
                buffer.method_10804(challenges.size)
                challenges.forEach { e -> buffer.method_10814(e.senderName); buffer.method_10814(e.duelType); buffer.method_10804(e.secondsRemaining) }
                // A presence flag comes before the draw fields. When the request is null, only a
                // false flag is written, and decode returns null without reading anything more for
                // it.
                val draw = payload.incomingDrawRequest
                buffer.method_52964(draw != null)
                if (draw != null) { buffer.method_10814(draw.requesterName); buffer.method_10804(draw.secondsRemaining) }
                // Online names use the 256 cap, so a list of 300 names sends only the first 256.
                writeStringList(buffer, payload.onlinePlayers, MAX_ONLINE_PLAYERS)
                buffer.method_52964(payload.closeGui)
            }

            // Reads fields in the exact order encode writes them. A single mismatch shifts every
            // later read onto the wrong bytes.
            override fun decode(buffer: class_9129): OpenZaGuiPayload {
                val playerRank = buffer.method_19772(); val playerPoints = buffer.method_10816(); val recordWins = buffer.method_10816()
                val recordLosses = buffer.method_10816(); val recordBattles = buffer.method_10816(); val winStreak = buffer.method_10816()
                val lossStreak = buffer.method_10816(); val acceptingChallenges = buffer.readBoolean(); val inZaBattle = buffer.readBoolean()
                val shinyRolls = buffer.method_19772(); val shinyRate = buffer.method_19772(); val duelRangeBlocks = buffer.method_19772()
                val rematchCooldownMinutes = buffer.method_10816(); val battleRules = buffer.method_19772()
                val bannedSpecies = readStringList(buffer); val bannedMoves = readStringList(buffer)
                val bannedAbilities = readStringList(buffer); val bannedItems = readStringList(buffer)
                // coerceIn turns a negative count into 0, giving an empty list, and caps a count
                // of 50 at 32.
                val categoryCount = buffer.method_10816().coerceIn(0, MAX_LIMITED_CATEGORIES)
                val limitedCategories = buildList {
                    // Kotlin evaluates constructor arguments left to right, so these reads consume
                    // id, allowed, sharedWith and pokemon in stream order. Moving them into locals
                    // declared in another order would change which value lands in which field.
                    repeat(categoryCount) { add(LimitedCategoryEntry(buffer.method_19772(), buffer.method_10816(), readStringList(buffer), readStringList(buffer, MAX_CATEGORY_POKEMON))) }
                }
                val restrictedGroups = buffer.method_19772(); val useLegendaryBanList = buffer.readBoolean()
                val allowDynamax = buffer.readBoolean(); val allowTerastallize = buffer.readBoolean()
                val allowZMoves = buffer.readBoolean(); val allowMegaEvolution = buffer.readBoolean()
                val winnerRewardCount = buffer.method_10816(); val loserRewardCount = buffer.method_10816()
                val loserConsolationEnabled = buffer.readBoolean(); val rankBonusDivisor = buffer.method_10816()
                val statusMessage = buffer.method_19772(); val statusIsError = buffer.readBoolean()
                // Clamped to 0..1024, matching the truncation encode applies to the board.
                val leaderboardCount = buffer.method_10816().coerceIn(0, MAX_LEADERBOARD)
                val leaderboard = buildList {
                    // Uses the same left-to-right argument reading as the categories: name, rank,
                    // points, wins, losses, battles, online.
                    repeat(leaderboardCount) { add(LeaderboardEntry(buffer.method_19772(), buffer.method_19772(), buffer.method_10816(), buffer.method_10816(), buffer.method_10816(), buffer.method_10816(), buffer.readBoolean())) }
                }
                // Clamped to 0..32, matching the take applied to challenges in encode.
                val incomingCount = buffer.method_10816().coerceIn(0, MAX_INCOMING_CHALLENGES)
                val incomingChallenges = buildList {
                    repeat(incomingCount) { add(IncomingChallengeEntry(buffer.method_19772(), buffer.method_19772(), buffer.method_10816())) }
                }
                // Reads the presence flag first. The requester name and seconds are read only when
                // that flag is true.
                val incomingDrawRequest = if (buffer.readBoolean()) IncomingDrawRequestEntry(buffer.method_19772(), buffer.method_10816()) else null
                val onlinePlayers = readStringList(buffer, MAX_ONLINE_PLAYERS)
                // closeGui is the last field, so it is read only after every earlier field has
                // been consumed.
                val closeGui = buffer.readBoolean()
                // Arguments are passed by position, so they must follow the constructor's
                // declaration order, not just the stream order.
                return OpenZaGuiPayload(playerRank, playerPoints, recordWins, recordLosses, recordBattles, winStreak, lossStreak,
                    acceptingChallenges, inZaBattle, shinyRolls, shinyRate, duelRangeBlocks, rematchCooldownMinutes, battleRules,
                    bannedSpecies, bannedMoves, bannedAbilities, bannedItems, limitedCategories, restrictedGroups, useLegendaryBanList,
                    allowDynamax, allowTerastallize, allowZMoves, allowMegaEvolution, winnerRewardCount, loserRewardCount,
                    loserConsolationEnabled, rankBonusDivisor, statusMessage, statusIsError, leaderboard, incomingChallenges,
                    incomingDrawRequest, onlinePlayers, closeGui)
            }
        }

        /**
         * Writes the size after truncation, so the count always equals the number of strings that
         * follow. An empty list writes only the count 0.
         */
        private fun writeStringList(buffer: class_9129, values: List<String>, cap: Int = MAX_BAN_LIST_SIZE) {
            val bounded = values.take(cap)
            buffer.method_10804(bounded.size)
            bounded.forEach { buffer.method_10814(it) }
        }

        /**
         * Clamps the received count into 0..cap before reading. With the default cap, a count of
         * 2000 reads 1024 strings, and a negative count reads none.
         */
        private fun readStringList(buffer: class_9129, cap: Int = MAX_BAN_LIST_SIZE): List<String> {
            val size = buffer.method_10816().coerceIn(0, cap)
            return buildList { repeat(size) { add(buffer.method_19772()) } }
        }
    }
}
