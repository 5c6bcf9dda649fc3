/*
 * Registers server-side ZA Royale providers with the Trainer Hub through reflection: a cosmetic
 * provider and a card stat provider, both under the "syvavik" id, plus an interaction-state
 * provider when the hub offers that hook. The cosmetic and stat providers load the player's
 * SyvaVikPlayerData through SyvaVikPoints and describe each entry as an insertion-ordered map with
 * string keys. The interaction provider passes the duel manager's state through permission checks
 * before the hub sees it. If either of the first two hooks is missing or fails, registration
 * throws; a missing interaction hook is silently skipped.
 */
package com.syvavik.compat;

import com.syvavik.command.SyvaVikPermissions;
import com.syvavik.duel.SyvaVikDuelManager;
import com.syvavik.player.SyvaVikPlayerData;
import com.syvavik.player.SyvaVikPoints;
import com.syvavik.player.SyvaVikRanks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.class_3222;

public final class CobbleLemonHubZaProviderPlugin {
    /**
     * These state strings are the contract with the client plugin; ACCEPT_AVAILABLE must equal the
     * client's ACCEPT_STATE.
     */
    private static final String HIDDEN = "hidden";
    private static final String CHALLENGE_AVAILABLE = "challenge_available";
    private static final String ACCEPT_AVAILABLE = "accept_available";

    public void registerCobbleLemonHub(Object registrar) {
        try {
            // Both methods are looked up before either is invoked, so if one signature is missing,
            // neither provider is registered.
            Method registerCosmeticProvider = registrar.getClass().getMethod(
                    "registerCosmeticProvider",
                    String.class,
                    Function.class
            );
            Method registerCardStatProvider = registrar.getClass().getMethod(
                    "registerCardStatProvider",
                    String.class,
                    Function.class
            );
            // The casts to a raw List fit the registrar's untyped Function parameter; each
            // provider actually returns a List of Map entries.
            registerCosmeticProvider.invoke(registrar, "syvavik", (Function<class_3222, List>) this::cosmeticsFor);
            registerCardStatProvider.invoke(registrar, "syvavik", (Function<class_3222, List>) this::statsFor);
            // Runs only after both providers are registered. Its NoSuchMethodException is
            // swallowed inside it, but any other exception reaches the catch below.
            registerPlayerInteractionProvider(registrar);
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to register ZA Royale Trainer Card providers.", exception);
        }
    }

    private void registerPlayerInteractionProvider(Object registrar) throws Exception {
        try {
            Method registerPlayerInteractionProvider = registrar.getClass().getMethod(
                    "registerPlayerInteractionProvider",
                    String.class,
                    BiFunction.class
            );
            registerPlayerInteractionProvider.invoke(
                    registrar,
                    "syvavik_challenge",
                    (BiFunction<class_3222, class_3222, String>) this::interactionState
            );
        } catch (NoSuchMethodException ignored) {
            // Registrar has no interaction provider hook; skip it.
        }
    }

    /**
     * Passes the duel manager's state through only when the viewer holds the matching node;
     * anything else becomes "hidden". For example, "accept_available" without syvavik.accept is
     * hidden and does not fall back to a challenge.
     */
    private String interactionState(class_3222 viewer, class_3222 target) {
        String state = SyvaVikDuelManager.INSTANCE.playerInteractionState(viewer, target);
        // The && short-circuits, so a permission check only happens for the state that matched. A
        // null state from the manager fails both equals tests and becomes HIDDEN.
        if (ACCEPT_AVAILABLE.equals(state) && hasPermission(viewer, "syvavik.accept")) {
            return ACCEPT_AVAILABLE;
        }
        if (CHALLENGE_AVAILABLE.equals(state) && hasPermission(viewer, "syvavik.challenge")) {
            return CHALLENGE_AVAILABLE;
        }
        return HIDDEN;
    }

    private List<Map<String, Object>> cosmeticsFor(class_3222 player) {
        SyvaVikPlayerData data = SyvaVikPoints.INSTANCE.getData(player);
        // The rank index only selects the title colour; for example, index 12 fails the 22 and 16
        // tests and returns "6AB7E8".
        int currentRank = SyvaVikRanks.INSTANCE.rankIndex(data.getPoints());

        List<Map<String, Object>> cosmetics = new ArrayList<>();
        // The rank title is always unlocked, so its unlock hint is carried but not needed for
        // unlocking.
        cosmetics.add(cosmetic(
                "syvavik:chat_title/za_rank",
                "ZA Rank",
                "Show your current ZA Royale rank as a title.",
                List.of("CHAT_TITLE", "TRAINER_CARD_TITLE"),
                true,
                "Play ZA Royale to earn a rank.",
                rankColor(currentRank)
        ));
        // Unlocked once zaBattles is at least 1; the colour is fixed rather than rank-based.
        cosmetics.add(cosmetic(
                "syvavik:overworld_display/w_l_record",
                "ZA W/L Record",
                "Show your ZA Royale wins and losses near your overworld display.",
                List.of("OVERWORLD_DISPLAY"),
                data.getZaBattles() > 0,
                "Complete one ZA Royale battle.",
                "6AB7E8"
        ));
        return cosmetics;
    }

    private List<Map<String, Object>> statsFor(class_3222 player) {
        SyvaVikPlayerData data = SyvaVikPoints.INSTANCE.getData(player);
        // The stat card shows rankLetter, while the cosmetic colour uses rankIndex; both are
        // derived from the same points value.
        String rank = SyvaVikRanks.INSTANCE.rankLetter(data.getPoints());
        // Returns an immutable list in the order rank, record, streak. For example, 5 wins and 3
        // losses produce the record "5W - 3L".
        return List.of(
                stat("syvavik:stat/rank", "ZA Royale", "Rank", rank),
                stat("syvavik:stat/record", "ZA Royale", "Record", data.getZaWins() + "W - " + data.getZaLosses() + "L"),
                stat("syvavik:stat/streak", "ZA Royale", "Streak", streakText(data))
        );
    }

    /**
     * LinkedHashMap keeps keys in insertion order. The source is always "syvavik", whatever id is
     * passed in.
     */
    private static Map<String, Object> cosmetic(
            String id,
            String displayName,
            String description,
            List<String> slots,
            boolean unlocked,
            String unlockHint,
            String color
    ) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("source", "syvavik");
        map.put("displayName", displayName);
        map.put("description", description);
        map.put("slots", slots);
        map.put("unlocked", unlocked);
        map.put("unlockHint", unlockHint);
        map.put("color", color);
        return map;
    }

    /**
     * Unlike cosmetic, the source here comes from the caller; every call in statsFor passes "ZA
     * Royale".
     */
    private static Map<String, Object> stat(String id, String source, String label, String value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("source", source);
        map.put("label", label);
        map.put("value", value);
        return map;
    }

    /**
     * The win streak is checked first, so if both counters were positive only the win streak would
     * show. For example, winStreak 3 gives "3 win", and both at zero gives "None".
     */
    private static String streakText(SyvaVikPlayerData data) {
        if (data.getWinStreak() > 0) {
            return data.getWinStreak() + " win";
        }
        if (data.getLossStreak() > 0) {
            return data.getLossStreak() + " loss";
        }
        return "None";
    }

    /**
     * Thresholds are tested from highest to lowest, so each band starts at its bound: 22+, 16–21,
     * 10–15, 5–9, and anything below 5, including negatives. For example, 7 gives "66D18F".
     */
    private static String rankColor(int rank) {
        if (rank >= 22) return "F5C84C";
        if (rank >= 16) return "B189F5";
        if (rank >= 10) return "6AB7E8";
        if (rank >= 5) return "66D18F";
        return "B9C6B8";
    }

    private static boolean hasPermission(class_3222 player, String node) {
        // Builds the predicate with SyvaVikPermissions.require(node, 0) and tests it against
        // player.method_5671(); a fresh predicate is built on every call.
        return SyvaVikPermissions.INSTANCE.require(node, 0).test(player.method_5671());
    }
}
