// Stand-in for Cobblemon's PokemonBattle: its id, format and actors.
package com.cobblemon.mod.common.api.battles.model

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleRegistry
import java.util.UUID

class PokemonBattle(val battleId: UUID, val format: BattleFormat, val actors: List<BattleActor>) {
    fun stop() {
        BattleRegistry.closeBattle(this)
        // Cobblemon's own stop prints no such host line.
        Cobblemon.server.print("[host] battle stopped: ${actors.joinToString(" vs ") { it.name }}")
    }
}
