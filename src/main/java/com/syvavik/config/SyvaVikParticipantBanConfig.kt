/*
 * Keeps the set of banned player UUIDs in memory behind one lock and mirrors it to a JSON file in
 * the loader's config directory. load clears the set and refills it from the file, or writes an
 * empty file when there is none. ban and unban change the set and rewrite the whole file only when
 * membership changes.
 */
package com.syvavik.config

import com.google.gson.GsonBuilder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import net.fabricmc.loader.api.FabricLoader
import org.slf4j.LoggerFactory

object SyvaVikParticipantBanConfig {

	private const val CONFIG_SUBDIR = "syvavik"
	private const val CONFIG_FILE = "duel_participant_bans.json"

	private val gson = GsonBuilder().setPrettyPrinting().create()
	private val lock = Any()
	private val log = LoggerFactory.getLogger("syvavik/participant_bans")

	/**
	 * Holds UUID.toString() text, so lookups and stored entries share one lowercase form; every
	 * access goes through lock.
	 */
	private val bannedUuids = mutableSetOf<String>()

	fun isBanned(uuid: UUID): Boolean = synchronized(lock) {
		bannedUuids.contains(uuid.toString())
	}

	/**
	 * Returns false for a duplicate ban and leaves the file untouched; unban likewise returns
	 * false if the UUID was not banned.
	 */
	fun ban(uuid: UUID): Boolean = synchronized(lock) {
		val s = uuid.toString()
		val added = bannedUuids.add(s)
		if (added) persistUnlocked()
		added
	}

	fun unban(uuid: UUID): Boolean = synchronized(lock) {
		val removed = bannedUuids.remove(uuid.toString())
		if (removed) persistUnlocked()
		removed
	}

	fun load() {
		val dir = FabricLoader.getInstance().configDir.resolve(CONFIG_SUBDIR)
		Files.createDirectories(dir)
		val path = dir.resolve(CONFIG_FILE)
		synchronized(lock) {
			bannedUuids.clear()
			// A missing file is created holding an empty list, so there is one to edit.
			if (!Files.exists(path)) {
				persistUnlocked()
				return
			}
			val raw = Files.readString(path)
			val json = try {
				gson.fromJson(raw, DuelParticipantBansJson::class.java)
			} catch (e: Exception) {
				// Malformed JSON is logged and yields no bans. The next ban or unban rewrites the file,
				// so its bans are first kept in a copy beside it.
				log.warn("Failed to parse {}; no bans apply until it is fixed (copy kept as {}.bak): {}", CONFIG_FILE, CONFIG_FILE, e.message)
				Files.copy(path, path.resolveSibling("$CONFIG_FILE.bak"), StandardCopyOption.REPLACE_EXISTING)
				null
			}
			val list = json?.bannedPlayerUuids ?: emptyList()
			for (u in list) {
				// Each entry is trimmed and reparsed, so " 0A1B…" is stored in lowercase canonical
				// form; entries that fail to parse are dropped and vanish from the file at the
				// next persist.
				runCatching { UUID.fromString(u.trim()) }.getOrNull()?.let { bannedUuids.add(it.toString()) }
			}
		}
	}

	/**
	 * Caller must hold lock; the list is sorted so the file's order stays stable between writes.
	 */
	private fun persistUnlocked() {
		val dir = FabricLoader.getInstance().configDir.resolve(CONFIG_SUBDIR)
		Files.createDirectories(dir)
		val path = dir.resolve(CONFIG_FILE)
		val json = DuelParticipantBansJson(bannedPlayerUuids = bannedUuids.sorted().toMutableList())
		Files.writeString(path, gson.toJson(json))
	}
}
