// Stand-in for Cobblemon's species registry: a small list of the stand-in game's species.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.class_2561
import net.minecraft.class_2960

object PokemonSpecies {
    /**
     * Only these fourteen species exist here, whereas Cobblemon's registry loads every species
     * from its data.
     */
    private val species = mapOf(
        "pikachu" to "Pikachu", "charizard" to "Charizard", "eevee" to "Eevee", "garchomp" to "Garchomp",
        "mewtwo" to "Mewtwo", "mew" to "Mew", "calyrex" to "Calyrex", "koraidon" to "Koraidon",
        "fluttermane" to "Flutter Mane", "greattusk" to "Great Tusk", "nihilego" to "Nihilego",
        "silvally" to "Silvally", "rayquaza" to "Rayquaza", "snorlax" to "Snorlax",
    ).map { (id, name) ->
        val identifier = class_2960.method_60655("cobblemon", id)
        identifier to Species(id, identifier, class_2561.method_43470(name))
    }.toMap()

    fun getByIdentifier(identifier: class_2960): Species? = species[identifier]
}
