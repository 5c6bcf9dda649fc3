// Stand-in for Cobblemon's event bus: the events the mod subscribes to, posted by the stand-in host.
package com.cobblemon.mod.common.api.events

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent
import com.cobblemon.mod.common.api.events.pokemon.RidePokemonEvent
import com.cobblemon.mod.common.api.events.pokemon.ShinyChanceCalculationEvent

class EventObservable<T> {
    private val handlers = mutableListOf<Pair<Priority, (T) -> Unit>>()

    /**
     * This returns nothing, unlike Cobblemon's subscribe, which returns a subscription that can
     * later unsubscribe the handler.
     */
    fun subscribe(priority: Priority = Priority.NORMAL, handler: (T) -> Unit) {
        handlers += priority to handler
    }

    fun post(event: T) {
        handlers.sortedBy { it.first.ordinal }.forEach { it.second(event) }
    }
}

object CobblemonEvents {
    @JvmField
    val BATTLE_VICTORY = EventObservable<BattleVictoryEvent>()

    @JvmField
    val SHINY_CHANCE_CALCULATION = EventObservable<ShinyChanceCalculationEvent>()

    @JvmField
    val RIDE_EVENT_PRE = EventObservable<RidePokemonEvent.Pre>()
}
