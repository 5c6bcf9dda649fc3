/*
 * Maps the general settings block of the JSON config to SyvaVikSettingsConfig.Settings,
 * substituting a fixed default for each absent field. toSettings is the only conversion, and it
 * reads nothing but these fields.
 */
package com.syvavik.config

internal class SettingsJson {
  var duelRangeBlocks: Double? = null
  var rematchCooldownMinutes: Int? = null
  var inactivityDecayEnabled: Boolean? = null
  var inactivityDecayDaysPerRank: Int? = null
  var inactivityDecayPointsPerPeriod: Int? = null
  var inactivityDecayMinRankIndex: Int? = null
  var broadcastRankUp: Boolean? = null
  var broadcastDuelResult: Boolean? = null
  var allowDynamax: Boolean? = null
  var allowTerastallize: Boolean? = null
  var allowZMoves: Boolean? = null
  var allowMegaEvolution: Boolean? = null

  fun toSettings(): SyvaVikSettingsConfig.Settings {
    // Only the two decay counts are clamped at zero. Range, cooldown and days per rank pass
    // through unchecked, so a negative value there survives into the settings.
    return SyvaVikSettingsConfig.Settings(
        duelRangeBlocks = duelRangeBlocks ?: 30.0,
        rematchCooldownMinutes = rematchCooldownMinutes ?: 20,
        inactivityDecayEnabled = inactivityDecayEnabled ?: true,
        inactivityDecayDaysPerRank = inactivityDecayDaysPerRank ?: 2,
        inactivityDecayPointsPerPeriod = (inactivityDecayPointsPerPeriod ?: 1000).coerceAtLeast(0),
        inactivityDecayMinRankIndex = (inactivityDecayMinRankIndex ?: 0).coerceAtLeast(0),
        broadcastRankUp = broadcastRankUp ?: true,
        broadcastDuelResult = broadcastDuelResult ?: true,
        allowDynamax = allowDynamax ?: true,
        allowTerastallize = allowTerastallize ?: true,
        allowZMoves = allowZMoves ?: true,
        allowMegaEvolution = allowMegaEvolution ?: true,
    )
  }
}
