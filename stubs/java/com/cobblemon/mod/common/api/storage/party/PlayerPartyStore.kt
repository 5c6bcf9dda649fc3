// Stand-in for Cobblemon's party store: each player's party, filled by the host's "party" line.
package com.cobblemon.mod.common.api.storage.party

import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID

class PlayerPartyStore : Iterable<Pokemon> {
    val pokemon = mutableListOf<Pokemon>()

    override fun iterator(): Iterator<Pokemon> = pokemon.iterator()

    companion object {
        private val parties = mutableMapOf<UUID, PlayerPartyStore>()

        fun of(uuid: UUID): PlayerPartyStore = parties.getOrPut(uuid) { PlayerPartyStore() }
    }
}
