// Stand-in for Cobblemon's shiny-chance and ride events.
package com.cobblemon.mod.common.api.events.pokemon

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_3222

class ShinyChanceCalculationEvent(val baseChance: Float, val pokemon: Pokemon) {
    private val functions = mutableListOf<(Float, class_3222?, Pokemon) -> Float>()

    fun addModificationFunction(function: (Float, class_3222?, Pokemon) -> Float) {
        functions += function
    }

    /** The rate ("1 in N") for [player] after every modification function, in order. */
    fun calculate(player: class_3222?): Float = functions.fold(baseChance) { chance, f -> f(chance, player, pokemon) }
}

interface RidePokemonEvent {
    class Pre(val player: class_3222, val pokemon: PokemonEntity) {
        var isCanceled = false
            private set

        fun cancel() {
            isCanceled = true
        }
    }
}
