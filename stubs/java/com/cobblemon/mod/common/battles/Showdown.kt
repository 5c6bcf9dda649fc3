// Stand-in for Cobblemon's Showdown request and moveset: the members the gimmick mixin reads and sets.
package com.cobblemon.mod.common.battles

import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor

class ShowdownMoveset {
    enum class Gimmick { DYNAMAX, TERASTALLIZATION, Z_POWER, MEGA_EVOLUTION }

    val blockedGimmicks = mutableSetOf<Gimmick>()
    var maxMoves: List<String>? = null
    var canTerastallize: String? = null
    var canZMove: List<String>? = null
    var canMegaEvo: Boolean = false

    fun blockGimmick(gimmick: Gimmick) {
        blockedGimmicks += gimmick
    }
}

open class ShowdownActionRequest(open var active: MutableList<ShowdownMoveset>? = null) {
    /** Cobblemon's own clean-up of the request; the mod's mixin runs at its end. */
    open fun sanitize(battle: PokemonBattle, battleActor: BattleActor) {
    }
}
