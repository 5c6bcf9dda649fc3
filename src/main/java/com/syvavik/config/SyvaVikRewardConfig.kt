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
	 * Load swaps in a whole new object, so readers see either the old or the new settings, never a
	 * mix.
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
		// Existing files are never overwritten; the example keeps the defaults from when it was
		// first written.
		if (!Files.exists(path)) {
			Files.writeString(path, gson.toJson(defaultJson))
		}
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
		current = json.toSettings()
	}
}
