/*
 * Sets up the mod at startup: it registers the server-to-client open payload and the
 * client-to-server action payload, a player data extension keyed by SyvaVikPlayerData.DATA_KEY, a
 * config load on server start, and then the GUI action, duel, shiny and ride hooks.
 */
package com.syvavik

import com.cobblemon.mod.common.api.storage.player.PlayerDataExtensionRegistry
import com.syvavik.config.SyvaVikConfig
import com.syvavik.duel.SyvaVikDuelManager
import com.syvavik.integration.SyvaVikRideIntegration
import com.syvavik.integration.SyvaVikShinyIntegration
import com.syvavik.network.OpenZaGuiPayload
import com.syvavik.network.ZaGuiActionHandler
import com.syvavik.network.ZaGuiActionPayload
import com.syvavik.player.SyvaVikPlayerData
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry

object SyvaVikMod : ModInitializer {
    override fun onInitialize() {
        PayloadTypeRegistry.playS2C().register(OpenZaGuiPayload.TYPE, OpenZaGuiPayload.CODEC)
        PayloadTypeRegistry.playC2S().register(ZaGuiActionPayload.TYPE, ZaGuiActionPayload.CODEC)
        PlayerDataExtensionRegistry.register(SyvaVikPlayerData.DATA_KEY, SyvaVikPlayerData::class.java)
        // The config is loaded on each server start rather than here, so every new server start
        // reads it again.
        ServerLifecycleEvents.SERVER_STARTED.register {
            SyvaVikConfig.loadAll()
        }
        ZaGuiActionHandler.register()
        SyvaVikDuelManager.register()
        SyvaVikShinyIntegration.register()
        SyvaVikRideIntegration.register()
    }
}
