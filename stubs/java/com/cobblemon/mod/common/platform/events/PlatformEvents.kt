// Stand-in for Cobblemon's PlatformEvents (login and logout).
package com.cobblemon.mod.common.platform.events

import com.cobblemon.mod.common.api.events.EventObservable
import net.minecraft.class_3222

class ServerPlayerEvent(val player: class_3222)

object PlatformEvents {
    @JvmField
    val SERVER_PLAYER_LOGIN = EventObservable<ServerPlayerEvent>()

    @JvmField
    val SERVER_PLAYER_LOGOUT = EventObservable<ServerPlayerEvent>()
}
