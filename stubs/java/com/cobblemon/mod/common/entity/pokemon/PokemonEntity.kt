// Stand-in for Cobblemon's PokemonEntity: only the Pokémon it carries.
package com.cobblemon.mod.common.entity.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon

class PokemonEntity(val pokemon: Pokemon)
