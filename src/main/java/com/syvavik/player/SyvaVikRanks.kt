package com.syvavik.player

/**
 * Defines the letter ranks and related point gap/start values.
 */
object SyvaVikRanks {
    /** Points between consecutive ranks at the lowest ranks */
    private const val BASE_POINTS_GAP = 500

    /** Number of ranks that share the same point gap before it increases */
    private const val GAP_STEP_EVERY_RANKS = 3

    /** Amount added to the point gap every [GAP_STEP_EVERY_RANKS] ranks */
    private const val GAP_STEP_AMOUNT = 100

    /** Cap for the point gap */
    private const val MAX_POINTS_GAP = 1200

    /** Highest valid rank index (A == 25) */
    const val MAX_RANK_INDEX = 25

    /**
     * Point start for each rank index
     *
     * [0] -> Z (0)
     * [25] -> A (21600)
     */
    private val rankStartPoints: IntArray = IntArray(MAX_RANK_INDEX + 1).also { starts ->
        starts[0] = 0
        // Each start adds the gap leaving the previous rank: 0, 500, 1000, 1500, 2100, and so on
        // up to 21600 for A. The gap constants are const, so they are available while this
        // initializer runs.
        for (rank in 1..MAX_RANK_INDEX) {
            starts[rank] = starts[rank - 1] + pointsGapForTransition(rank - 1)
        }
    }

    /**
     * Max point limit before capping
     */
    const val MAX_POINTS: Int = 25999

    /**
     * Limited points range to that of between 0 to [MAX_POINTS]
     */
    fun clampPoints(points: Int): Int = points.coerceIn(0, MAX_POINTS)

    /**
     * The rank index for the supplied points
     * @param points rank points
     * @return a value between 0 and the [MAX_RANK_INDEX]
     */
    fun rankIndex(points: Int): Int {
        val clamped = clampPoints(points)
        // Scans from the top so the highest start at or below the points wins; A covers 21600 up
        // to MAX_POINTS.
        for (rank in MAX_RANK_INDEX downTo 0) {
            if (clamped >= rankStartPoints[rank]) return rank
        }
        return 0
    }

    /**
     * Rank letter for the supplied points (Z - A)
     * @param points rank points
     */
    fun rankLetter(points: Int): String = rankLetterFromRankIndex(rankIndex(points))

    /**
     * Rank letter from the rank index
     * @param rankIndex from [rankIndex]
     */
    fun rankLetterFromRankIndex(rankIndex: Int): String {
        val index = rankIndex.coerceIn(0, MAX_RANK_INDEX)
        // Counts back from Z, so index 0 is Z and 25 is A.
        return (('Z'.code - index).toChar()).toString()
    }

    /**
     * Calculate the point gain or loss for a value and a multiplier value that determines if the values increases or decreases
     *
     * @param base integer starting point of the delta
     * @param multiplier multiplier to apply to the base value
     * @return points to adjust from the player's current points
     */
    fun pointsDelta(base: Int, multiplier: Double): Int = kotlin.math.floor(base * multiplier).toInt()

    /**
     * Points between [fromRankIndex] and the next rank.
     *
     * The gap grows by [GAP_STEP_AMOUNT] every [GAP_STEP_EVERY_RANKS] ranks,
     * capped at [MAX_POINTS_GAP].
     */
    fun pointsGapForTransition(fromRankIndex: Int): Int {
        // Negative indices are treated as 0.
        val safeIndex = fromRankIndex.coerceAtLeast(0)
        // Integer division keeps the gap flat for three ranks: indices 0-2 give 500 and 3-5 give
        // 600.
        val stepCount = safeIndex / GAP_STEP_EVERY_RANKS
        val gap = BASE_POINTS_GAP + (stepCount * GAP_STEP_AMOUNT)
        // The cap is first reached at index 21, where 500 + 7 * 100 = 1200.
        return gap.coerceAtMost(MAX_POINTS_GAP)
    }

    /**
     * Start points for [rankIndex].
     *
     * Uses the precomputed [rankStartPoints] list.
     */
    fun pointsForRankIndex(rankIndex: Int): Int {
        // Start points for a rank index
        val clampedIndex = rankIndex.coerceIn(0, MAX_RANK_INDEX)
        return rankStartPoints[clampedIndex]
    }
}
