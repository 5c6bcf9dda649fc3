@file:JvmName("SyvaVikRewardConfigKt")

package com.syvavik.config

internal val REWARD_SHINY_TIERS = setOf("poke", "great", "ultra")

/** Lowercase aliases accepted for IV stat names, mapped to their canonical names. */
private val REWARD_IV_STAT_ALIASES: Map<String, String> = mapOf(
	"attack" to "Attack",
	"defense" to "Defense",
	"hp" to "HP",
	"special attack" to "Special Attack",
	"special_attack" to "Special Attack",
	"spatk" to "Special Attack",
	"special defense" to "Special Defense",
	"special_defense" to "Special Defense",
	"spdef" to "Special Defense",
	"speed" to "Speed"
)

private val REWARD_IV_STATS_CANONICAL = setOf(
	"Attack",
	"Defense",
	"HP",
	"Special Attack",
	"Special Defense",
	"Speed"
)

/** Returns the canonical IV stat name, or null if [raw] is not recognized. */
internal fun resolveRewardIvMaxStat(raw: String?): String? {
	if (raw.isNullOrEmpty()) return null
	val key = raw.lowercase()
	// Matching is case-insensitive, e.g. "SpAtk" or "SPECIAL_ATTACK" both resolve to "Special
	// Attack".
	REWARD_IV_STAT_ALIASES[key]?.let { return it }
	return if (REWARD_IV_STATS_CANONICAL.contains(raw)) raw else null
}
