package com.syvavik.config

import com.syvavik.duel.SyvaVikRewards

/**
 * Loads all JSON configs (bans, participant bans, settings, rewards, rides).
 */
object SyvaVikConfig {
    fun loadAll() {
        SyvaVikBanConfig.load()
        SyvaVikParticipantBanConfig.load()
        SyvaVikSettingsConfig.load()
        SyvaVikRewardConfig.load()
        SyvaVikRideConfig.load()
        // Runs after the reward config loads, so resolution warnings are cleared for the new
        // settings.
        SyvaVikRewards.resetResolutionWarnings()
    }
}
