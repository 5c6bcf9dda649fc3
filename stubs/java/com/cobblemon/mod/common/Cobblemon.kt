// Stand-in for Cobblemon's main object: its logger and the player data manager.
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.storage.player.PlayerDataManager
import net.minecraft.server.MinecraftServer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object Cobblemon {
    @JvmField
    val LOGGER: Logger = LoggerFactory.getLogger("cobblemon")

    /** The running server, set by the stand-in host when it starts. */
    lateinit var server: MinecraftServer

    val playerDataManager = PlayerDataManager()
}
