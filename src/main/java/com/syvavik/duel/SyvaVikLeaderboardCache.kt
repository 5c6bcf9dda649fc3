/*
 * Builds the ZA Royale leaderboard by merging player data read from saved JSON files with live
 * data from online players, then sorting the entries. Saved files are walked under a
 * cobblemonplayerdata folder and kept in a timed cache, and invalidate forces the next build to
 * rescan. Each name comes from the online profile, else the method_3793 lookup, else a shortened
 * UUID. The cache fields are touched only under the object's lock.
 */
package com.syvavik.duel

import com.cobblemon.mod.common.Cobblemon
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.syvavik.network.OpenZaGuiPayload.LeaderboardEntry
import com.syvavik.player.SyvaVikPlayerData
import com.syvavik.player.SyvaVikPoints
import com.syvavik.player.SyvaVikRanks
import net.minecraft.class_5218
import net.minecraft.server.MinecraftServer
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.UUID
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

object SyvaVikLeaderboardCache {
    // Saved player data is rescanned at most once per TTL unless invalidated.
    private const val CACHE_TTL_MS = 60_000L

    /**
     * Zero together with dirty set to true means the first build always loads from disk.
     */
    private var cachedAtMs = 0L
    private var dirty = true
    /**
     * build copies this with toMutableMap before merging, so the cached map itself is not changed.
     */
    private var savedData: Map<UUID, SyvaVikPlayerData> = emptyMap()

    @Synchronized
    fun invalidate() {
        dirty = true
    }

    fun build(server: MinecraftServer): List<LeaderboardEntry> {
        val onlinePlayers = server.method_3760().method_14571()
        val onlineByUuid = onlinePlayers.associateBy { it.method_5667() }
        // Saved data goes in first and online players override it, so an online player with no
        // save file is still added.
        val mergedDataByUuid = savedLeaderboardData(server).toMutableMap()

        // Live data of online players overrides the saved snapshot.
        onlinePlayers.forEach { player ->
            mergedDataByUuid[player.method_5667()] = SyvaVikPoints.getData(player)
        }

        // Highest points come first, and ties compare names case-insensitively, so with 500 points
        // each "Alice" is placed before "bob".
        return mergedDataByUuid
            .map { (uuid, data) ->
                val onlinePlayer = onlineByUuid[uuid]
                LeaderboardEntry(
                    resolveLeaderboardName(server, uuid, onlinePlayer?.method_7334()?.name),
                    SyvaVikRanks.rankLetter(data.points),
                    data.points,
                    data.zaWins,
                    data.zaLosses,
                    data.zaBattles,
                    onlinePlayer != null
                )
            }
            .sortedWith(compareByDescending<LeaderboardEntry> { it.points }
                .thenBy { it.name.lowercase(Locale.ROOT) })
    }

    @Synchronized
    private fun savedLeaderboardData(server: MinecraftServer): Map<UUID, SyvaVikPlayerData> {
        val now = System.currentTimeMillis()
        // Example: if the data was loaded at 10,000 ms, a call at 65,000 ms reuses it (55,000 <
        // 60,000), while a call at 70,000 ms rescans.
        if (!dirty && now - cachedAtMs < CACHE_TTL_MS) {
            return savedData
        }

        savedData = loadSavedLeaderboardData(server)
        cachedAtMs = now
        // Because invalidate shares this lock, a call to it during a load waits and then still
        // marks the fresh snapshot stale.
        dirty = false
        return savedData
    }

    private fun loadSavedLeaderboardData(server: MinecraftServer): Map<UUID, SyvaVikPlayerData> {
        val saveRoot = server
            .method_27050(class_5218.field_24182)
            .parent
            .resolve("cobblemonplayerdata")

        // A missing folder gives an empty map, so only online players are listed.
        if (!saveRoot.isDirectory()) {
            return emptyMap()
        }

        // If two files give the same UUID, the one walked later wins.
        val result = linkedMapOf<UUID, SyvaVikPlayerData>()
        // A failure partway through the walk is logged, and the entries already read are still
        // returned.
        runCatching {
            Files.walk(saveRoot).use { paths ->
                paths
                    .filter { it.isRegularFile() && it.fileName.toString().endsWith(".json") }
                    .forEach { path ->
                        readSavedZaData(path)?.let { (uuid, data) -> result[uuid] = data }
                    }
            }
        }.onFailure { failure ->
            Cobblemon.LOGGER.warn("Failed to read saved ZA Royale leaderboard data: ${failure.message}")
        }

        return result
    }

    private fun readSavedZaData(path: Path): Pair<UUID, SyvaVikPlayerData>? {
        // Any read or parse exception becomes null, so one bad file is skipped without ending the
        // scan.
        return runCatching {
            val root = Files.newBufferedReader(path).use { JsonParser.parseReader(it) }
            if (!root.isJsonObject) {
                return null
            }

            val json = root.asJsonObject
            val uuid = uuidFromSavedData(path, json) ?: return null
            // A file without an extraData.syvavik object still yields default data, so that
            // player is listed.
            val data = SyvaVikPlayerData()

            json
                .get("extraData")
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.get("syvavik")
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.let(data::deserialize)

            uuid to data
        }.getOrNull()
    }

    private fun uuidFromSavedData(path: Path, root: JsonObject): UUID? {
        // Falls back to the file name when the document has no usable "uuid" entry.
        val rawUuid = root.get("uuid")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?: path.fileName.toString().removeSuffix(".json")

        // A "uuid" string that fails to parse yields null and does not fall back to the file name.
        return runCatching { UUID.fromString(rawUuid) }.getOrNull()
    }

    private fun resolveLeaderboardName(server: MinecraftServer, uuid: UUID, onlineName: String?): String {
        if (!onlineName.isNullOrBlank()) {
            return onlineName
        }

        // A lookup that throws or finds nothing falls back to the first eight characters of the
        // UUID string, such as "123e4567".
        return runCatching { server.method_3793()?.method_14512(uuid)?.orElse(null) }
            .getOrNull()
            ?.name
            ?: uuid.toString().take(8)
    }
}
