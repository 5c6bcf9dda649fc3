// Stand-in for Cobblemon's BattleActor: one player's side.
package com.cobblemon.mod.common.api.battles.model.actor

import net.minecraft.class_3222
import java.util.UUID

class BattleActor(player: class_3222) {
    val uuid: UUID = player.method_5667()
    val name: String = player.method_7334().name
}
