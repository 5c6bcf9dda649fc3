// Stand-in for the trainer hub's cosmetics API: what each player equipped (the host's "equip" line).
package com.cobblelemon.hub.api

import net.minecraft.class_3222
import java.util.UUID

object TrainerCardCosmetics {
    val equipped = mutableMapOf<UUID, MutableMap<String, String>>()
    val shiniesCaught = mutableMapOf<UUID, Int>()

    @JvmStatic
    fun equippedCosmeticId(player: class_3222, slot: String): String? = equipped[player.method_5667()]?.get(slot)

    @JvmStatic
    fun shinyCaughtCount(player: class_3222): Int = shiniesCaught[player.method_5667()] ?: 0
}
