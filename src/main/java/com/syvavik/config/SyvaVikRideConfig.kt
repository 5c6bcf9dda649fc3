/*
 * Reads the ride rank file from the game's config folder into an immutable Settings snapshot that
 * get returns. load creates the folder, writes a default file when none exists, and falls back to
 * RideRankJson defaults if parsing fails. Until load runs, get returns the constructor defaults of
 * Settings.
 */
package com.syvavik.config

import com.google.gson.GsonBuilder
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2960
import java.nio.file.Files
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object SyvaVikRideConfig {

    private const val CONFIG_SUBDIR = "syvavik"
    private const val CONFIG_FILE = "ride_rank.json"

    private val gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Volatile so that other threads calling get see the snapshot swapped in by load; the whole
     * Settings object is replaced, never changed in place.
     */
    @Volatile
    private var current: Settings = Settings()

    fun get(): Settings = current

    data class Settings(
        val enabled: Boolean = false,
        val allowUnlistedSpecies: Boolean = true,
        val minRankBySpecies: Map<class_2960, Int> = emptyMap(),
    )

    fun load() {
        val dir = FabricLoader.getInstance().configDir.resolve(CONFIG_SUBDIR)
        Files.createDirectories(dir)
        val file = dir.resolve(CONFIG_FILE)

        if (!Files.exists(file)) {
            val def = RideRankJson().apply {
                enabled = false
                allowUnlistedSpecies = true
                tiers = linkedMapOf()
            }
            Files.writeString(file, gson.toJson(def))
            current = def.toSettings()
            return
        }

        val raw = Files.readString(file)
        val parsed = try {
            // Gson's fromJson yields null for empty input, so an empty file also ends up with
            // defaults.
            gson.fromJson(raw, RideRankJson::class.java) ?: RideRankJson()
        } catch (e: Exception) {
            rideRankLog.warn("Failed to parse ride_rank.json; using safe defaults.")
            RideRankJson()
        }
        current = parsed.toSettings()
    }
}

internal val rideRankLog: Logger = LoggerFactory.getLogger("syvavik/ride_rank")
