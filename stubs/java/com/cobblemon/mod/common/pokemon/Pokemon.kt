// Stand-in for Cobblemon's Pokémon: species, level, moves, ability, held item and aspects.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.abilities.Abilities
import com.cobblemon.mod.common.api.abilities.Ability
import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.api.moves.MoveSet
import net.minecraft.class_1799
import net.minecraft.class_2960
import net.minecraft.class_5250

class Species(val name: String, val resourceIdentifier: class_2960, val translatedName: class_5250)

class Pokemon(
    val species: Species,
    var level: Int = 50,
    val moveSet: MoveSet = MoveSet(emptyList()),
    val ability: Ability = Ability(Abilities.DUMMY),
    private val held: class_1799 = class_1799.field_8037,
    val aspects: Set<String> = emptySet(),
) {
    fun heldItem(): class_1799 = held
}
