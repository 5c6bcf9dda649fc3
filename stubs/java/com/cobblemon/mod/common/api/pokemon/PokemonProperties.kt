// Stand-in for Cobblemon's PokemonProperties: a species token plus key=value tokens, each value an
// aspect the Pokémon must have ("aspect=x" as well as e.g. "king_steed=shadow").
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.util.asIdentifierDefaultingNamespace

class PokemonProperties private constructor(val species: String?, private val aspects: Set<String>) {
    fun matches(pokemon: Pokemon): Boolean {
        if (species != null && species.asIdentifierDefaultingNamespace() != pokemon.species.resourceIdentifier) return false
        return pokemon.aspects.containsAll(aspects)
    }

    companion object {
        fun parse(text: String): PokemonProperties {
            var species: String? = null
            val aspects = mutableSetOf<String>()
            for (token in text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
                val eq = token.indexOf('=')
                if (eq < 0) species = species ?: token else aspects += token.substring(eq + 1).lowercase()
            }
            return PokemonProperties(species, aspects)
        }
    }
}
