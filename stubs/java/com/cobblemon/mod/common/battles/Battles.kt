// Stand-in for Cobblemon's battle setup: formats, the PvP builder with its start errors, and the
// registry of running battles. No battle is simulated; the host ends one with its "win" line.
package com.cobblemon.mod.common.battles

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import com.cobblemon.mod.common.util.isInBattle
import com.cobblemon.mod.common.util.party
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_5250
import java.util.UUID

data class BattleFormat(val battleType: String, val adjustLevel: Int = -1) {
    companion object {
        @JvmField
        val GEN_9_SINGLES = BattleFormat("singles")

        @JvmField
        val GEN_9_DOUBLES = BattleFormat("doubles")
    }
}

open class BattleStartResult {
    open fun ifSuccessful(action: (PokemonBattle) -> Unit): BattleStartResult = this
    open fun ifErrored(action: (ErroredBattleStart) -> Unit): BattleStartResult = this
}

class SuccessfulBattleStart(val battle: PokemonBattle) : BattleStartResult() {
    override fun ifSuccessful(action: (PokemonBattle) -> Unit): BattleStartResult {
        action(battle)
        return this
    }
}

class ErroredBattleStart(val errors: List<class_5250>) : BattleStartResult() {
    override fun ifErrored(action: (ErroredBattleStart) -> Unit): BattleStartResult {
        action(this)
        return this
    }

    fun sendTo(players: Iterable<class_3222>, transformer: (class_5250) -> class_5250 = { it }) {
        players.forEach { player -> errors.forEach { player.method_43496(transformer(it.method_27661())) } }
    }
}

object BattleBuilder {
    /**
     * Both leadingPokemon arguments are ignored here, while Cobblemon sends those Pokémon out
     * first. Errors come only from an empty party or a battle already running.
     */
    fun pvp1v1(
        player1: class_3222,
        player2: class_3222,
        leadingPokemonPlayer1: UUID? = null,
        leadingPokemonPlayer2: UUID? = null,
        battleFormat: BattleFormat = BattleFormat.GEN_9_SINGLES,
    ): BattleStartResult {
        val errors = mutableListOf<class_5250>()
        for (player in listOf(player1, player2)) {
            val name = player.method_7334().name
            if (player.party().none()) errors += class_2561.method_43470("$name has no Pokémon that can battle.")
            if (player.isInBattle()) errors += class_2561.method_43470("$name is already in a battle.")
        }
        if (errors.isNotEmpty()) return ErroredBattleStart(errors)
        return SuccessfulBattleStart(BattleRegistry.startBattle(battleFormat, player1, player2))
    }
}

object BattleRegistry {
    private val battles = linkedMapOf<UUID, PokemonBattle>()

    fun getBattle(id: UUID): PokemonBattle? = battles[id]

    fun getBattleByParticipatingPlayer(player: class_3222): PokemonBattle? =
        battles.values.firstOrNull { battle -> battle.actors.any { it.uuid == player.method_5667() } }

    fun startBattle(format: BattleFormat, player1: class_3222, player2: class_3222): PokemonBattle {
        val battle = PokemonBattle(UUID.randomUUID(), format, listOf(BattleActor(player1), BattleActor(player2)))
        battles[battle.battleId] = battle
        val level = if (format.adjustLevel > 0) "level ${format.adjustLevel}" else "party levels"
        Cobblemon.server.print(
            "[host] battle started: ${player1.method_7334().name} vs ${player2.method_7334().name} (${format.battleType}, $level)"
        )
        return battle
    }

    fun closeBattle(battle: PokemonBattle) {
        battles.remove(battle.battleId)
    }
}
