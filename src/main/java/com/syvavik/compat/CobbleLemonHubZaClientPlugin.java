/*
 * Registers ZA Royale with the Trainer Hub from the client through reflection on an untyped
 * registrar, so this code has no compile-time dependency on the hub's API. It adds a hub module
 * whose opener calls requestOpenGui, and then a player interact option. For the option it first
 * tries a seven-argument signature that passes an accept label, a colour and a state-aware
 * handler. If that method is missing, it falls back to a five-argument signature whose handler
 * always opens the challenge screen. Module registration runs first, so if it fails the interact
 * option is never attempted.
 */
package com.syvavik.compat;

import com.cobblemon.mod.common.net.messages.client.PlayerInteractOptionsPacket;
import com.syvavik.client.SyvaVikChallengeConfigureScreen;
import com.syvavik.client.SyvaVikClientMod;
import com.syvavik.network.ZaGuiActionPayload;

import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class CobbleLemonHubZaClientPlugin {
    /**
     * Compared against the state string the hub hands to pressPlayerInteractOption; it equals the
     * server provider's ACCEPT_AVAILABLE value, and the two must stay in sync.
     */
    private static final String ACCEPT_STATE = "accept_available";
    /**
     * Packed 0xRRGGBB int, passed only to the seven-argument signature; the same hex value is one
     * of the provider's rank colours.
     */
    private static final int ZA_GREEN = 0x66D18F;
    private static final class_2960 ZA_CHALLENGE_ICON =
            class_2960.method_60655("cobblemon", "textures/gui/interact/interact_wheel_icon_battle.png");

    /**
     * Any reflection failure in either step is rethrown as one IllegalStateException, with the
     * original exception as its cause.
     */
    public void registerCobbleLemonHub(Object registrar) {
        try {
            registerHubModule(registrar);
            registerPlayerInteractOption(registrar);
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to register ZA Royale with Trainer Hub.", exception);
        }
    }

    private void registerHubModule(Object registrar) throws Exception {
        // getMethod needs an exact match on public parameter types; a mismatch throws
        // NoSuchMethodException, which has no fallback here and ends in the IllegalStateException
        // above.
        Method registerModule = registrar.getClass().getMethod(
                "registerModule",
                String.class,
                String.class,
                String.class,
                String.class,
                Runnable.class
        );
        // requestOpenGui is deferred through class_310.method_1551().execute rather than being
        // called inside the hub's callback.
        Runnable opener = () -> class_310.method_1551().execute(() -> SyvaVikClientMod.INSTANCE.requestOpenGui());
        // Arguments are positional: module id, display name, description, icon item id, and then
        // the opener.
        registerModule.invoke(registrar, "syvavik", "ZA Royale", "Open ranks, records, challenges, and ZA battle tools.", "minecraft:diamond_sword", opener);
    }

    private void registerPlayerInteractOption(Object registrar) throws Exception {
        try {
            // Tries the richer signature first; the catch handles only a missing method, so
            // failures raised from invoke itself still propagate.
            Method registerPlayerInteractOption = registrar.getClass().getMethod(
                    "registerPlayerInteractOption",
                    String.class,
                    String.class,
                    String.class,
                    class_2960.class,
                    int.class,
                    Function.class,
                    BiConsumer.class
            );
            registerPlayerInteractOption.invoke(
                    registrar,
                    "syvavik_challenge",
                    "syvavik.ui.interact.challenge",
                    "syvavik.ui.interact.accept",
                    ZA_CHALLENGE_ICON,
                    ZA_GREEN,
                    (Function<PlayerInteractOptionsPacket, Boolean>) packet ->
                            ClientPlayNetworking.canSend(ZaGuiActionPayload.Companion.getTYPE()),
                    (BiConsumer<PlayerInteractOptionsPacket, String>) this::pressPlayerInteractOption
            );
        } catch (NoSuchMethodException ignored) {
            // Fallback signature with no accept label or colour, so accepting a challenge from the
            // wheel is not possible on this path.
            Method registerPlayerInteractOption = registrar.getClass().getMethod(
                    "registerPlayerInteractOption",
                    String.class,
                    String.class,
                    class_2960.class,
                    Function.class,
                    Consumer.class
            );
            registerPlayerInteractOption.invoke(
                    registrar,
                    "syvavik_challenge",
                    "syvavik.ui.interact.challenge",
                    ZA_CHALLENGE_ICON,
                    (Function<PlayerInteractOptionsPacket, Boolean>) packet ->
                            ClientPlayNetworking.canSend(ZaGuiActionPayload.Companion.getTYPE()),
                    (Consumer<PlayerInteractOptionsPacket>) packet ->
                            class_310.method_1551().execute(() ->
                                    class_310.method_1551().method_1507(new SyvaVikChallengeConfigureScreen(packet.getTargetId()))
                            )
            );
        }
    }

    /**
     * Any state other than ACCEPT_STATE, including null, opens the challenge screen for the
     * packet's target, because the equals call is made on the constant.
     */
    private void pressPlayerInteractOption(PlayerInteractOptionsPacket packet, String state) {
        class_310.method_1551().execute(() -> {
            if (ACCEPT_STATE.equals(state)) {
                if (ClientPlayNetworking.canSend(ZaGuiActionPayload.Companion.getTYPE())) {
                    // The target id is sent as its string form alongside the fixed action name
                    // "interact_accept".
                    ClientPlayNetworking.send(new ZaGuiActionPayload("interact_accept", packet.getTargetId().toString()));
                }
                // Runs even when canSend was false, so in that case nothing is sent to the server.
                class_310.method_1551().method_1507(null);
            } else {
                class_310.method_1551().method_1507(new SyvaVikChallengeConfigureScreen(packet.getTargetId()));
            }
        });
    }
}
