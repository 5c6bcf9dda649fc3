package com.syvavik.player

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.storage.player.PlayerInstancedDataStoreTypes
import net.minecraft.class_3222

/**
 * Access to and persistence of a player's SyvaVik data
 */
object SyvaVikPoints {
    /**
     * Base points value (275)
     */
    const val BASE_POINTS = 275

    /**
     * Fetches this players data for the data key, creating it if missing
     * @param player player to fetch the data from
     */
    fun getData(player: class_3222): SyvaVikPlayerData {
        val generalData = Cobblemon.playerDataManager.getGenericData(player)
        val existing = generalData.extraData[SyvaVikPlayerData.DATA_KEY]
        // Anything else under the key, including no entry, is replaced with fresh defaults below.
        if (existing is SyvaVikPlayerData) return existing
        val fresh = SyvaVikPlayerData()
        generalData.extraData[SyvaVikPlayerData.DATA_KEY] = fresh
        return fresh
    }

    /** Persists this player's data */
    fun save(player: class_3222) {
        val generalData = Cobblemon.playerDataManager.getGenericData(player)
        // Writes the player's whole general data, which carries this extension among its extra
        // data.
        Cobblemon.playerDataManager.saveSingle(generalData, PlayerInstancedDataStoreTypes.GENERAL)
    }
}
