/*
 * Reads reward tuning from rewards.json into a RewardSettings snapshot and publishes it through a
 * volatile field, so get() returns either the old or the new settings as a whole. load seeds the
 * config and an example file with defaults when they are missing, and falls back to defaults when
 * the file is empty or cannot be parsed. Top-level helpers hold the accepted shiny ball tier names
 * and map IV stat names written in config to canonical names.
 */
package com.syvavik.config

import com.google.gson.GsonBuilder
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.loader.api.FabricLoader
import org.slf4j.LoggerFactory

object SyvaVikRewardConfig {
	private const val CONFIG_SUBDIR = "syvavik"
	private const val CONFIG_FILE = "rewards.json"
	private const val EXAMPLE_FILE = "rewards.json.example"

	private val gson = GsonBuilder().setPrettyPrinting().create()
	private val log = LoggerFactory.getLogger("syvavik/rewards")

	data class RewardEntry(
		val itemId: String,
		val minCount: Int,
		val maxCount: Int,
		val minAvgRankIndex: Int,
		val maxAvgRankIndex: Int,
		val weight: Int,
		val catchBoost: Float? = null,
		val shinyBallTier: String? = null,
		val ivMaxStat: String? = null
	)

	data class RewardSettings(
		val rankBonusDivisor: Int = 8,
		val winnerRewards: List<RewardEntry> = emptyList(),
		val loserConsolationEnabled: Boolean = false,
		val loserConsolationRewards: List<RewardEntry> = emptyList()
	)

	/**
	 * Starts as default-constructed settings, so get() before load returns empty reward lists,
	 * consolation off and divisor 8.
	 */
	@Volatile
	private var current: RewardSettings = RewardSettings()

	fun get(): RewardSettings = current

	fun load() {
		val configDir: Path = FabricLoader.getInstance().configDir.resolve(CONFIG_SUBDIR)
		Files.createDirectories(configDir)
		val path = configDir.resolve(CONFIG_FILE)
		val examplePath = configDir.resolve(EXAMPLE_FILE)

		val defaultJson = RewardSettingsJson.default()
		if (!Files.exists(path)) {
			Files.writeString(path, gson.toJson(defaultJson))
		}
		// The example file is only written when absent and is never read here, so edits to it have
		// no effect.
		if (!Files.exists(examplePath)) {
			Files.writeString(examplePath, gson.toJson(defaultJson))
		}

		val raw = Files.readString(path)
		val json = try {
			// An empty file parses to null and falls back to defaults, as does invalid JSON (logged).
			gson.fromJson(raw, RewardSettingsJson::class.java) ?: RewardSettingsJson.default()
		} catch (e: Exception) {
			log.warn("Failed to parse {}; using defaults until it is fixed: {}", CONFIG_FILE, e.message)
			RewardSettingsJson.default()
		}
		// If readString throws, load exits before this point and the previous settings stay in
		// effect.
		current = json.toSettings()
	}
}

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
	// Null and "" both return null before any lookup.
	if (raw.isNullOrEmpty()) return null
	val key = raw.lowercase()
	REWARD_IV_STAT_ALIASES[key]?.let { return it }
	// The lowercased alias map is checked first, so "SpAtk" becomes "spatk" and resolves to
	// "Special Attack". A name with no alias must match a canonical name exactly, so "Sp. Atk"
	// returns null.
	return if (REWARD_IV_STATS_CANONICAL.contains(raw)) raw else null
}
