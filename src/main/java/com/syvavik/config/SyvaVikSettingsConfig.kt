/*
 * Loads server settings for duels, inactivity decay, broadcasts and feature toggles from
 * settings.json into an immutable Settings snapshot that get returns. On first run, load writes a
 * SettingsJson default file. Otherwise it parses the existing file, and on a parse error it logs
 * the message and uses defaults without rewriting the file.
 */
package com.syvavik.config

import com.google.gson.GsonBuilder
import net.fabricmc.loader.api.FabricLoader
import java.nio.file.Files
import org.slf4j.LoggerFactory

/**
 * Server-owned settings file.
 *
 * Location:
 * - <instance>/config/syvavik/settings.json
 */
object SyvaVikSettingsConfig {

    private const val CONFIG_SUBDIR = "syvavik"
    private const val CONFIG_FILE = "settings.json"

    private val gson = GsonBuilder().setPrettyPrinting().create()
    private val log = LoggerFactory.getLogger("syvavik/settings")

    /**
     * Volatile so that other threads calling get see the snapshot swapped in by load.
     */
    @Volatile
    private var current: Settings = Settings()

    fun get(): Settings = current

    data class Settings(
        val duelRangeBlocks: Double = 30.0,
        val rematchCooldownMinutes: Int = 20,

        val inactivityDecayEnabled: Boolean = true,
        val inactivityDecayDaysPerRank: Int = 2,
        val inactivityDecayPointsPerPeriod: Int = 1000,
        val inactivityDecayMinRankIndex: Int = 0,

        val broadcastRankUp: Boolean = true,
        val broadcastDuelResult: Boolean = true,

        val allowDynamax: Boolean = true,
        val allowTerastallize: Boolean = true,
        val allowZMoves: Boolean = true,
        val allowMegaEvolution: Boolean = true,
    ) {
        /**
         * Minutes are clamped to at least 1, so 20 gives 1,200,000 ms and 0 or a negative value
         * gives 60,000 ms.
         */
        val rematchCooldownMs: Long
            get() = rematchCooldownMinutes.toLong().coerceAtLeast(1L) * 60_000L

        /**
         * Days are clamped to at least 1 and converted to milliseconds, so the default of 2 gives
         * 172,800,000 ms.
         */
        val inactivityDecayPeriodMs: Long
            get() = inactivityDecayDaysPerRank.toLong().coerceAtLeast(1L) * 24L * 60L * 60L * 1000L
    }

    fun load() {
        val dir = FabricLoader.getInstance().configDir.resolve(CONFIG_SUBDIR)
        Files.createDirectories(dir)
        val file = dir.resolve(CONFIG_FILE)
        if (!Files.exists(file)) {
            val def = SettingsJson()
            Files.writeString(file, gson.toJson(def))
            current = def.toSettings()
            return
        }
        val raw = Files.readString(file)
        val parsed = try {
            gson.fromJson(raw, SettingsJson::class.java) ?: SettingsJson()
        } catch (e: Exception) {
            log.warn("Failed to parse {}; using defaults until it is fixed: {}", CONFIG_FILE, e.message)
            SettingsJson()
        }
        current = parsed.toSettings()
    }
}
