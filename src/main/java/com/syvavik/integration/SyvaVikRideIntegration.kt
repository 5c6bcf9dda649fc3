/*
 * Stops ride attempts before they begin, according to a minimum rank per species set in the ride
 * config. register hooks onRidePre into Cobblemon's pre-ride event at high priority. The handler
 * reads the config again on every event, checks the bypass permission, then the species list, then
 * compares the player's rank index, worked out from their points, with the species requirement. It
 * sends an error message whenever it cancels.
 */
package com.syvavik.integration

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.pokemon.RidePokemonEvent
import com.syvavik.config.SyvaVikRideConfig
import com.syvavik.duel.SyvaVikChatPalette
import com.syvavik.player.SyvaVikPoints
import com.syvavik.player.SyvaVikRanks
import me.lucko.fabric.api.permissions.v0.Permissions

/**
 * Gates Pokémon mounting based on:
 * - config species list (unlisted species are denied unless allowUnlistedSpecies is set)
 * - required ZA Royale rank index per species
 *
 * Bypass permission: syvavik.ride.bypass
 */
object SyvaVikRideIntegration {

    fun register() {
        CobblemonEvents.RIDE_EVENT_PRE.subscribe(Priority.HIGH) { event ->
            onRidePre(event)
        }
    }

    /**
     * The disabled check and the bypass check return before any lookup, so bypass holders skip
     * both the species check and the rank check.
     */
    private fun onRidePre(event: RidePokemonEvent.Pre) {
        val cfg = SyvaVikRideConfig.get()
        if (!cfg.enabled) return

        val player = event.player

        // Passing false as the default means a player with no value set for this permission is
        // checked as normal.
        if (Permissions.check(player, "syvavik.ride.bypass", false)) return

        // Species allowlist check.
        val speciesId = event.pokemon.pokemon.species.resourceIdentifier
        val required = cfg.minRankBySpecies[speciesId]
        // A null here means the species is not in the map; only allowUnlistedSpecies lets such
        // species through.
        if (required == null) {
            if (cfg.allowUnlistedSpecies) return
            event.cancel()
            player.method_43496(SyvaVikChatPalette.errorLiteral(
                "ZA Royale: You cannot ride this Pokémon (species not allowed)."
            ))
            return
        }

        val data = SyvaVikPoints.getData(player)
        val playerRank = SyvaVikRanks.rankIndex(data.points)

        // Both sides are rank indices, so an equal index passes: with required 5, index 5 rides
        // and index 4 is cancelled.
        if (playerRank < required) {
            event.cancel()
            val requiredLetter = SyvaVikRanks.rankLetterFromRankIndex(required)
            val speciesLabel = event.pokemon.pokemon.species.translatedName.string
            player.method_43496(SyvaVikChatPalette.errorLiteral(
                "ZA Royale: Your rank is too low to ride $speciesLabel. You need rank $requiredLetter or higher."
            ))
        }
    }
}
