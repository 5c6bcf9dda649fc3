package com.syvavik.config

/**
 * Consolation rewards for the losing participant of a duel.
 *
 * Disabled by default.
 */
internal class LoserConsolationJson(
    var enabled: Boolean = false,
    var rewards: MutableList<RewardEntryJson> = mutableListOf(),
)
