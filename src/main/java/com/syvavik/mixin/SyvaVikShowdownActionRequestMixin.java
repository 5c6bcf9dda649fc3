/*
 * Appends ZA-only gimmick restrictions to the end of Cobblemon's ShowdownActionRequest.sanitize.
 * When the battle belongs to the ZA duel manager, it reads the current settings and, for each
 * active moveset, blocks every gimmick the settings disallow and clears that gimmick's
 * availability field. Other battles, and requests with no active movesets, pass through unchanged.
 */
package com.syvavik.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.syvavik.config.SyvaVikSettingsConfig;
import com.syvavik.duel.SyvaVikDuelManager;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Target and member names are used as written, without remapping.
 */
@Mixin(value = ShowdownActionRequest.class, remap = false)
public abstract class SyvaVikShowdownActionRequestMixin {
    @Shadow(remap = false)
    public abstract List<ShowdownMoveset> getActive();

    /**
     * Injecting at TAIL lets these restrictions act on the result of sanitize's own work instead
     * of being overwritten by it.
     */
    @Inject(method = "sanitize", at = @At("TAIL"), remap = false)
    private void syvaVik$sanitizeForZaBattle(PokemonBattle battle, BattleActor battleActor, CallbackInfo ci) {
        if (!SyvaVikDuelManager.INSTANCE.isZaBattle(battle.getBattleId())) {
            return;
        }
        List<ShowdownMoveset> active = getActive();
        if (active == null || active.isEmpty()) {
            return;
        }

        // Settings are read on each call, so a config change applies to the next request without a
        // restart.
        SyvaVikSettingsConfig.Settings settings = SyvaVikSettingsConfig.INSTANCE.get();
        for (ShowdownMoveset moveset : active) {
            // The four checks are independent, so any combination of gimmicks can be blocked; Mega
            // Evolution is cleared with false, while the other three use null.
            if (!settings.getAllowDynamax()) {
                moveset.blockGimmick(ShowdownMoveset.Gimmick.DYNAMAX);
                moveset.setMaxMoves(null);
            }
            if (!settings.getAllowTerastallize()) {
                moveset.blockGimmick(ShowdownMoveset.Gimmick.TERASTALLIZATION);
                moveset.setCanTerastallize(null);
            }
            if (!settings.getAllowZMoves()) {
                moveset.blockGimmick(ShowdownMoveset.Gimmick.Z_POWER);
                moveset.setCanZMove(null);
            }
            if (!settings.getAllowMegaEvolution()) {
                moveset.blockGimmick(ShowdownMoveset.Gimmick.MEGA_EVOLUTION);
                moveset.setCanMegaEvo(false);
            }
        }
    }
}
