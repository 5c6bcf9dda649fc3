// Stand-in for Cobblemon's moves: a move set of named move templates.
package com.cobblemon.mod.common.api.moves

class MoveTemplate(val name: String)

class Move(val template: MoveTemplate)

class MoveSet(private val moves: List<Move>) {
    fun getMoves(): List<Move> = moves
}
