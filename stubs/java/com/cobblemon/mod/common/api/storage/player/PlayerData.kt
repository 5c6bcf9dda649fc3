// Stand-in for Cobblemon's player data storage: general data with extension data per player, saved to
// <world>/cobblemonplayerdata/<uuid>.json and read back when the player joins.
package com.cobblemon.mod.common.api.storage.player

import com.cobblemon.mod.common.Cobblemon
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.class_1657
import net.minecraft.class_5218
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

interface PlayerDataExtension {
    fun name(): String
    fun serialize(): JsonObject
    fun deserialize(json: JsonObject): PlayerDataExtension

    companion object {
        const val NAME_KEY = "name"
    }
}

object PlayerDataExtensionRegistry {
    private val types = mutableMapOf<String, Class<out PlayerDataExtension>>()

    fun register(name: String, type: Class<out PlayerDataExtension>) {
        types[name] = type
    }

    fun create(name: String): PlayerDataExtension? = types[name]?.getDeclaredConstructor()?.newInstance()
}

enum class PlayerInstancedDataStoreTypes { GENERAL }

class GeneralPlayerData(val uuid: UUID) {
    val extraData: MutableMap<String, PlayerDataExtension> = mutableMapOf()
}

class PlayerDataManager {
    private val loaded = mutableMapOf<UUID, GeneralPlayerData>()
    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun getGenericData(player: class_1657): GeneralPlayerData =
        loaded.getOrPut(player.method_5667()) { load(player.method_5667()) }

    /**
     * The type argument is ignored here, unlike Cobblemon, which saves through the store for that
     * type.
     */
    fun saveSingle(data: GeneralPlayerData, type: PlayerInstancedDataStoreTypes) {
        val json = JsonObject()
        json.addProperty("uuid", data.uuid.toString())
        val extra = JsonObject()
        data.extraData.forEach { (name, extension) -> extra.add(name, extension.serialize()) }
        json.add("extraData", extra)
        val file = file(data.uuid)
        Files.createDirectories(file.parent)
        Files.writeString(file, gson.toJson(json))
    }

    /** Reads the player's file again, as the server does when the player joins. */
    fun reload(uuid: UUID) {
        loaded[uuid] = load(uuid)
    }

    private fun load(uuid: UUID): GeneralPlayerData {
        val data = GeneralPlayerData(uuid)
        val file = file(uuid)
        if (!Files.exists(file)) return data
        val extra = JsonParser.parseString(Files.readString(file)).asJsonObject.getAsJsonObject("extraData") ?: return data
        for ((name, value) in extra.entrySet()) {
            val extension = PlayerDataExtensionRegistry.create(name) ?: continue
            data.extraData[name] = extension.deserialize(value.asJsonObject)
        }
        return data
    }

    private fun file(uuid: UUID): Path =
        Cobblemon.server.method_27050(class_5218.field_24182).parent.resolve("cobblemonplayerdata").resolve("$uuid.json")
}
