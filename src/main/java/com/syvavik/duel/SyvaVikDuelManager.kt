/*
 * Runs ranked one-on-one ZA Royale duels on top of Cobblemon battles. A challenge is stored as a
 * pending request keyed by sender and receiver. acceptDuel then checks both players again, applies
 * the restricted-group and config ban checks, starts a battle whose format has adjustLevel 50, and
 * records it in activeBattles. A duel ends through a Cobblemon victory, a logout, a player death
 * or an accepted mutual draw, and each path removes the activeBattles entry first, so a battle is
 * settled at most once. Scoring updates saved player data, the leaderboard cache, nametags and
 * LuckPerms ranks, then records per-pair state that drives the rematch cooldown and the
 * repeat-opponent reduction. register must run once, because only its tick handler expires
 * requests, prunes pair state and applies inactivity decay.
 */
package com.syvavik.duel

import com.cobblemon.mod.common.api.abilities.Abilities
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent
import com.cobblemon.mod.common.api.text.red
import com.cobblemon.mod.common.battles.BattleBuilder
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.platform.events.PlatformEvents
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.util.getPlayer
import com.cobblemon.mod.common.util.isInBattle
import com.cobblemon.mod.common.util.party
import com.syvavik.config.SyvaVikBanConfig
import com.syvavik.config.SyvaVikParticipantBanConfig
import com.syvavik.config.SyvaVikSettingsConfig
import com.syvavik.integration.SyvaVikLuckPermsIntegration
import com.syvavik.player.SyvaVikPlayerData
import com.syvavik.player.SyvaVikPoints
import com.syvavik.player.SyvaVikRanks
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.minecraft.class_1282
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_3222
import net.minecraft.class_7923
import net.minecraft.server.MinecraftServer
import org.slf4j.LoggerFactory

/**
 * All duel state lives in the in-memory concurrent maps below. Only player data written through
 * SyvaVikPoints.save outlives them, so pending requests, active matches, cooldowns and rematch
 * counts exist only while this object does.
 */
object SyvaVikDuelManager {
    /**
     * Each duel choice maps to one Cobblemon BattleFormat. acceptDuel never uses this format
     * directly; it battles on a copy with adjustLevel set to 50.
     */
    enum class DuelType(val format: BattleFormat) {
        SINGLE(BattleFormat.GEN_9_SINGLES),
        DOUBLE(BattleFormat.GEN_9_DOUBLES),
    }

    /**
     * Used only for warnings: several draw offers at once, a missing battle on a draw, and
     * exceptions caught while stopping or scoring a duel.
     */
    private val duelLog = LoggerFactory.getLogger("syvavik/duel")
    /**
     * A challenge lives 120 000 ms after requestDuel stores it. The expiresAt field and every
     * seconds countdown shown to players come from this value.
     */
    private const val REQUEST_TIMEOUT_MS = 120_000L
    /** Mutual draw: short window to accept after [/za draw]. */
    private const val DRAW_REQUEST_TIMEOUT_MS = 10_000L
    /**
     * This cooldown is per requester, not per pair. requestDraw stamps lastDrawOfferAt before
     * storing the offer, so a player waits 30 s between any two offers, even when the first one
     * expired or was never answered.
     */
    private const val DRAW_REOFFER_COOLDOWN_MS = 30 * 1000L
    /**
     * Each back-to-back repeat of the same pair removes 0.10 from the consecutive multiplier: the
     * first duel gives 1.0, the second 0.9 and the third 0.8, and the value reaches 0.0 at the
     * eleventh and stays there.
     */
    private const val CONSECUTIVE_REDUCTION_STEP = 0.10
    /**
     * Compared against method_3780 in the tick handler, on its own modulus separate from the decay
     * schedule, which also uses 20 * 60.
     */
    private const val NAMETAG_REFRESH_INTERVAL_TICKS = 20 * 60
    /** Rolling window of recorded duel results per player (oldest dropped). */
    private const val MOMENTUM_WINDOW = 20
    /** Per net win (wins minus losses among the last [MOMENTUM_WINDOW] duels); see [momentumBonusFraction]. */
    private const val MOMENTUM_STEP = 0.01
    /** Upper bound on momentum’s share of the win multiplier (e.g. 0.2 = +20%). */
    private const val MOMENTUM_MAX = 0.20
    /**
     * A rank-index gap between winner and loser at or below this value leaves the winner's
     * momentum at full strength in momentumScaleForFavoriteGap.
     */
    private const val SMURF_GRACE_GAP = 3
    /**
     * Each rank of gap beyond the grace value removes 0.06 of momentum scale. A gap of 15 gives 1
     * - 0.06 * 12 = 0.28, and a gap of 16 gives 0.22, which is raised to the 0.25 floor.
     */
    private const val SMURF_MOMENTUM_K = 0.06
    private const val SMURF_MIN_SCALE = 0.25
    /**
     * A winner whose rank index is above the loser's gets a win multiplier of 1 - 0.015 * gap. For
     * a gap of 4 that is 0.94.
     */
    private const val WIN_FAVORITE_PENALTY_PER_RANK = 0.015
    /** Slightly milder than [WIN_FAVORITE_PENALTY_PER_RANK]. */
    private const val LOSS_FAVORITE_PENALTY_PER_RANK = 0.0125
    /** Largest share of the winner's computed gain that the loser's loss streak may take away. */
    private const val WINNER_GAIN_REDUCTION_CAP_FRACTION = 0.35
    /**
     * The floor for combinedWinMult. At 0.0 it only stops stacked penalties from producing a
     * negative multiplier; the winner can still gain nothing.
     */
    private const val MIN_COMBINED_WIN_MULT = 0.0
    /**
     * Every loss path raises its computed loss to at least 25 points before clampPoints, so even a
     * fully reduced repeat duel costs the loser points.
     */
    private const val MIN_LOSS_POINTS = 25

    /**
     * A pending challenge stored under the ordered key (senderId, receiverId). Because direction
     * matters, A's challenge to B and B's challenge to A can be pending at the same time.
     */
    private data class DuelRequest(
        val senderId: UUID,
        val receiverId: UUID,
        val expiresAt: Long,
        val duelType: DuelType
    )

    /**
     * An active duel. acceptDuel stores the challenger as player1 and the acceptor as player2, and
     * every lookup checks both slots.
     */
    private data class DuelMatch(val player1Id: UUID, val player2Id: UUID)
    /**
     * A pending draw offer stored under the ordered key (requesterId, opponentId).
     */
    private data class DrawRequest(
        val requesterId: UUID,
        val opponentId: UUID,
        val expiresAt: Long
    )

    /**
     * checkPlayerAgainstBanlists keeps at most one violation per category for each player.
     */
    private enum class BanCategory { SPECIES, MOVE, ABILITY, ITEM }
    /**
     * exactId holds the species matcher's raw text, the lowercased move or ability name, or the
     * lowercased full item id, depending on the category.
     */
    private data class BanViolation(val category: BanCategory, val exactId: String)
    /**
     * Pairs a player with their violations so the messages can name the player.
     */
    private data class PlayerBanCheck(val player: class_3222, val violations: List<BanViolation>)
    /**
     * In acceptDuel the sender slot holds the challenger and the receiver slot holds the acceptor.
     * The order decides which player is named in the returned summary.
     */
    private data class DualBanCheck(val sender: PlayerBanCheck, val receiver: PlayerBanCheck) {
        fun hasViolations(): Boolean = sender.violations.isNotEmpty() || receiver.violations.isNotEmpty()
    }
    /**
     * One instance per player per shared-count group whose matching Pokémon count exceeds the
     * group's limit.
     */
    private data class LegendaryLimitViolation(
        val player: class_3222,
        val restrictedCount: Int,
        val maxAllowed: Int,
        val groupLabels: Set<String>
    ) {
        companion object {
            /**
             * Copies the limit and labels from the group spec, so the message shows the configured
             * values that were broken.
             */
            fun of(
                player: class_3222,
                count: Int,
                group: SyvaVikBanConfig.RestrictedGroupSpec
            ): LegendaryLimitViolation {
                return LegendaryLimitViolation(player, count, group.limit, group.labels)
            }
        }
    }

    /**
     * Public duel methods return null on success and this on failure. The message is the plain
     * text, and the player may already have seen a styled version of it in chat.
     */
    data class DuelActionFailure(val message: String)

    /**
     * Sends [plain] to [player] as a ZA **private** line and returns it as a [DuelActionFailure].
     * Used for every validation exit that ends the operation without completing it.
     */
    private fun fail(player: class_3222, plain: String): DuelActionFailure {
        /**
         * The same text is sent and returned, so callers that pass the result on must not send it
         * to this player a second time.
         */
        player.method_43496(SyvaVikChatPalette.privateLiteral(plain))
        return DuelActionFailure(plain)
    }

    /**
     * Used where the chat line has a styled player name in it. The player sees the component,
     * while the returned message is a plain fallback built from method_7334().name.
     */
    private fun failComponent(
        player: class_3222,
        component: class_2561,
        plain: String
    ): DuelActionFailure {
        player.method_43496(component)
        return DuelActionFailure(plain)
    }

    /** Pending ZA Royale duel requests addressed to [receiver]. */
    fun incomingChallengesFor(receiver: class_3222): List<IncomingChallenge> {
        // The time is read once, so the expiry filter and the countdown agree on the same instant.
        val now = System.currentTimeMillis()
        val server = receiver.field_13995
        // Scans every pending request instead of indexing by receiver. Entries that expired but
        // have not yet been removed by cleanupExpired are skipped by the filter.
        return pendingRequests.values
            .asSequence()
            .filter { it.receiverId == receiver.method_5667() && it.expiresAt > now }
            .mapNotNull { req ->
                val sender = server.method_3760().method_14602(req.senderId) ?: return@mapNotNull null
                // Rounds up to whole seconds: 1 ms left gives (1 + 999) / 1000 = 1, 1001 ms gives
                // 2, and a fresh 120 000 ms request gives 120. The lower bound keeps the value at
                // 1 or more.
                val secondsLeft =
                    ((req.expiresAt - now + 999L) / 1000L).coerceAtLeast(1L).toInt()
                // A request whose sender is offline was already dropped by the null return above,
                // so every listed challenge names an online sender.
                IncomingChallenge(sender.method_7334().name, req.duelType, secondsLeft)
            }
            .sortedBy { it.secondsRemaining }
            .toList()
    }

    /** Pending draw offer addressed to [opponent] with the most time left, if any. */
    fun incomingDrawRequestFor(opponent: class_3222): IncomingDrawRequest? {
        val now = System.currentTimeMillis()
        val server = opponent.field_13995
        // Same filtering and second rounding as incomingChallengesFor, but only one offer is
        // returned: the one with the most seconds left. On a tie, maxByOrNull keeps the first such
        // offer it meets.
        return pendingDrawRequests.values
            .asSequence()
            .filter { it.opponentId == opponent.method_5667() && it.expiresAt > now }
            .mapNotNull { req ->
                val requester = server.method_3760().method_14602(req.requesterId) ?: return@mapNotNull null
                val secondsLeft =
                    ((req.expiresAt - now + 999L) / 1000L).coerceAtLeast(1L).toInt()
                IncomingDrawRequest(requester.method_7334().name, secondsLeft)
            }
            .maxByOrNull { it.secondsRemaining }
    }

    /** `true` while [player] is paired with an opponent in an active ZA Royale duel. */
    fun isInZaBattle(player: class_3222): Boolean =
        activeBattles.values.any { it.player1Id == player.method_5667() || it.player2Id == player.method_5667() }

    /** Interaction state of [viewer] toward [target]: accept, challenge or hidden. */
    fun playerInteractionState(viewer: class_3222, target: class_3222): String {
        // Accept takes priority over challenge. If the viewer holds an acceptable request from the
        // target, the result is accept_available, even though a challenge could also be sent. The
        // three returned strings are fixed tokens that callers compare against.
        if (canAcceptDuelFromWheel(viewer, target) == null) return "accept_available"
        // Reached only when accepting is not possible. The wheel checks repeat requestDuel's own
        // validation without sending anything.
        if (canRequestDuelFromWheel(viewer, target) == null) return "challenge_available"
        return "hidden"
    }

    data class IncomingChallenge(
        val senderName: String,
        val duelType: DuelType,
        val secondsRemaining: Int
    )

    data class IncomingDrawRequest(val requesterName: String, val secondsRemaining: Int)

    /**
     * Keyed by ordered (sender, receiver). Entries are removed on accept, on expiry (here or in
     * cleanupExpired), or when a participant ban cancels them.
     */
    private val pendingRequests = ConcurrentHashMap<Pair<UUID, UUID>, DuelRequest>()
    /**
     * Keyed by ordered (requester, opponent). clearPendingDrawsInvolving removes both directions
     * whenever a duel ends.
     */
    private val pendingDrawRequests = ConcurrentHashMap<Pair<UUID, UUID>, DrawRequest>()
    /**
     * Keyed by Cobblemon battleId and filled only by acceptDuel. Every end path removes its entry
     * before scoring, so a later event for the same battle finds nothing to settle.
     */
    private val activeBattles = ConcurrentHashMap<UUID, DuelMatch>()
    /**
     * Time of the last scored duel per unordered pairKey. It drives isOnCooldown, is cleared early
     * by clearRematchCooldown and is pruned by cleanupExpired. A mutual draw never writes to it.
     */
    private val lastBattleAt = ConcurrentHashMap<Pair<UUID, UUID>, Long>()
    /**
     * Each player's most recent scored opponent. A duel counts as a consecutive repeat only when
     * both players point at each other here.
     */
    private val lastOpponent = ConcurrentHashMap<UUID, UUID>()
    /**
     * Number of back-to-back duels between an unordered pair, as stored after the pair's last
     * scored duel.
     */
    private val consecutivePairCount = ConcurrentHashMap<Pair<UUID, UUID>, Int>()
    /**
     * Time of each player's latest draw offer, read by requestDraw's re-offer cooldown and pruned
     * after 300 000 ms.
     */
    private val lastDrawOfferAt = ConcurrentHashMap<UUID, Long>()

    /**
     * Each call adds new listeners to the Fabric and Cobblemon events, so this must run only once,
     * or every handler would fire twice.
     */
    fun register() {
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            SyvaVikDuelCommands.register(dispatcher)
        }

        /**
         * Three independent schedules share one end-of-tick listener, each one chosen by the
         * modulus of method_3780.
         */
        ServerTickEvents.END_SERVER_TICK.register { server ->
            if (server.method_3780() % 20 == 0) {
                // Expires requests and draw offers and prunes old pair and draw-offer state. See
                // cleanupExpired.
                cleanupExpired(server)
            }
            if (server.method_3780() % (20 * 60) == 0) {
                // Inactivity decay for players who stay online. Players who were offline are
                // caught up on login instead.
                applyDecayForOnlinePlayers(server)
            }
            if (server.method_3780() % NAMETAG_REFRESH_INTERVAL_TICKS == 0) {
                SyvaVikNametagManager.refreshAll(server)
            }
        }

        /**
         * On login the LuckPerms rank is synced, missed decay periods are applied (a player with
         * no recorded duel only gets a timestamp), and the record nametag is applied.
         */
        PlatformEvents.SERVER_PLAYER_LOGIN.subscribe { event ->
            SyvaVikLuckPermsIntegration.syncRank(event.player)
            applyDecayIfNeeded(event.player, System.currentTimeMillis())
            SyvaVikNametagManager.applyRecordNametag(event.player)
        }
        /**
         * A logout during a ZA duel forfeits it to the opponent. See handleDisconnect.
         */
        PlatformEvents.SERVER_PLAYER_LOGOUT.subscribe { event ->
            handleDisconnect(event.player)
        }

        /**
         * Fires for every Cobblemon battle; handleVictory ignores battles that are not in
         * activeBattles.
         */
        CobblemonEvents.BATTLE_VICTORY.subscribe { event ->
            handleVictory(event)
        }

        // Scored only once the death has happened, so a totem or a mod that cancels it leaves the duel on.
        ServerLivingEntityEvents.AFTER_DEATH.register { entity, damageSource ->
            if (entity is class_3222) {
                // Only deaths of class_3222 entities are passed on; other living entities never
                // affect duels.
                handlePlayerDeathDuringZa(entity, damageSource)
            }
        }
    }

    /**
     * The checks run in a fixed order (self, bans, the receiver's opt-out, busy, range, cooldown,
     * duplicate), and the first failure is the only message the sender sees. A request is created
     * only when every check passes, and null means it was sent.
     */
    fun requestDuel(
        sender: class_3222,
        receiver: class_3222,
        duelType: DuelType
    ): DuelActionFailure? {
        if (sender.method_5667() == receiver.method_5667()) return fail(sender, "You cannot challenge yourself.")
        // Participant bans are checked for both sides first, so a banned player never gets a busy
        // or range message instead.
        if (SyvaVikParticipantBanConfig.isBanned(sender.method_5667())) {
            return fail(sender, "You cannot participate in ZA Royale duels.")
        }
        if (SyvaVikParticipantBanConfig.isBanned(receiver.method_5667())) {
            return failComponent(
                sender,
                SyvaVikChatPalette.privateLiteral("")
                    .method_10852(nameComponent(receiver))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" cannot participate in ZA Royale duels.")),
                "${receiver.method_7334().name} cannot participate in ZA Royale duels."
            )
        }
        // This is the receiver's saved opt-out flag from setAcceptingChallenges. It is checked
        // here and in canRequestDuelFromWheel but not again in acceptDuel, so a request sent
        // before opting out can still be accepted.
        if (!SyvaVikPoints.getData(receiver).acceptIncomingChallenges) {
            return failComponent(
                sender,
                SyvaVikChatPalette.privateLiteral("")
                    .method_10852(nameComponent(receiver))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" is not accepting ZA Royale challenges right now.")),
                "${receiver.method_7334().name} is not accepting ZA Royale challenges right now."
            )
        }
        // Busy covers any Cobblemon battle as well as a ZA duel. See isBusy.
        if (isBusy(sender)) {
            return fail(sender, "You are busy and cannot start a ZA challenge right now.")
        }
        if (isBusy(receiver)) {
            return failComponent(
                sender,
                SyvaVikChatPalette.privateLiteral("")
                    .method_10852(nameComponent(receiver))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" is busy and cannot start a ZA challenge right now.")),
                "${receiver.method_7334().name} is busy and cannot start a ZA challenge right now."
            )
        }
        // Players in different dimensions always fail this check, whatever the configured range.
        if (!isWithinRange(sender, receiver)) {
            return fail(sender, "You must be within ${formattedRange()} blocks to issue a challenge.")
        }
        // The cooldown is keyed by the unordered pair, so it blocks either player from challenging
        // the other.
        if (isOnCooldown(sender.method_5667(), receiver.method_5667())) {
            return fail(sender, "You must wait ${formatRemainingCooldown(sender.method_5667(), receiver.method_5667())} before battling that player again.")
        }

        val now = System.currentTimeMillis()
        val key = sender.method_5667() to receiver.method_5667()
        val pending = pendingRequests[key]
        // Only a request that has not expired blocks a new one; an expired entry still in the map
        // is overwritten below. With 4 500 ms left the message shows (4500 + 999) / 1000 = 5 s.
        if (pending != null && pending.expiresAt > now) {
            val sec = ((pending.expiresAt - now + 999L) / 1000L).coerceAtLeast(1L)
            return failComponent(
                sender,
                SyvaVikChatPalette.privateLiteral("You already have a pending ZA Royale challenge to ")
                    .method_10852(nameComponent(receiver))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" (expires in ${sec}s).")),
                "You already have a pending ZA Royale challenge to ${receiver.method_7334().name} (expires in ${sec}s)."
            )
        }

        // Replaces any expired entry under the same key and sets a fresh 120 000 ms expiry. The
        // duel type chosen now is the one acceptDuel will use.
        pendingRequests[key] = DuelRequest(
            senderId = sender.method_5667(),
            receiverId = receiver.method_5667(),
            expiresAt = now + REQUEST_TIMEOUT_MS,
            duelType = duelType
        )

        sender.method_43496(
            SyvaVikChatPalette.privateLiteral("ZA Royale challenge request sent to ")
                .method_10852(nameComponent(receiver))
                .method_10852(SyvaVikChatPalette.privateLiteral("."))
        )
        // The receiver's message has a clickable accept button that carries the sender's name. See
        // createRequestMessage.
        receiver.method_43496(createRequestMessage(sender, duelType))
        return null
    }

    /**
     * Everything is checked again at accept time, because bans, battles, positions and cooldowns
     * can change during the request window. Expiry and participant bans remove the request. Busy,
     * range, cooldown and party-ban failures leave it pending, so the receiver can retry before it
     * expires.
     */
    fun acceptDuel(receiver: class_3222, sender: class_3222): DuelActionFailure? {
        // Looks up the request under (sender, receiver): the sender is the challenger and the
        // receiver is the one accepting.
        val key = sender.method_5667() to receiver.method_5667()
        val request = pendingRequests[key] ?: return failComponent(
            receiver,
            SyvaVikChatPalette.privateLiteral("No ZA Royale challenge request from ")
                .method_10852(nameComponent(sender))
                .method_10852(SyvaVikChatPalette.privateLiteral(".")),
            "No ZA Royale challenge request from ${sender.method_7334().name}."
        )

        // An expired request is removed here instead of waiting for cleanupExpired. notifyExpired
        // already tells both players, so nothing else is sent and the failure is only returned.
        if (request.expiresAt <= System.currentTimeMillis()) {
            pendingRequests.remove(key)
            notifyExpired(receiver.field_13995, request)
            return DuelActionFailure("That ZA Royale challenge request has expired.")
        }

        // A participant ban cancels the request outright, and both sides are told why, unlike the
        // recoverable failures below.
        if (SyvaVikParticipantBanConfig.isBanned(receiver.method_5667())) {
            pendingRequests.remove(key)
            receiver.method_43496(
                SyvaVikChatPalette.privateLiteral("You cannot participate in ZA Royale duels.")
            )
            sender.method_43496(
                SyvaVikChatPalette.privateLiteral("Your ZA Royale challenge to ")
                    .method_10852(nameComponent(receiver))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" was cancelled: they cannot participate in ZA Royale duels."))
            )
            return DuelActionFailure("You cannot participate in ZA Royale duels.")
        }
        if (SyvaVikParticipantBanConfig.isBanned(sender.method_5667())) {
            pendingRequests.remove(key)
            receiver.method_43496(
                SyvaVikChatPalette.privateLiteral("")
                    .method_10852(nameComponent(sender))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" cannot participate in ZA Royale duels."))
            )
            sender.method_43496(
                SyvaVikChatPalette.privateLiteral("Your ZA Royale challenge was cancelled: you cannot participate in ZA Royale duels.")
            )
            return DuelActionFailure("${sender.method_7334().name} cannot participate in ZA Royale duels.")
        }
        // From here on, a failure leaves the request in pendingRequests.
        if (isBusy(sender)) {
            return failComponent(
                receiver,
                SyvaVikChatPalette.privateLiteral("")
                    .method_10852(nameComponent(sender))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" is busy and cannot start a ZA challenge right now.")),
                "${sender.method_7334().name} is busy and cannot start a ZA challenge right now."
            )
        }
        if (isBusy(receiver)) {
            return fail(receiver, "You are busy and cannot start a ZA challenge right now.")
        }
        if (!isWithinRange(sender, receiver)) {
            return fail(receiver, "You must be within ${formattedRange()} blocks to accept a challenge.")
        }
        if (isOnCooldown(sender.method_5667(), receiver.method_5667())) {
            return fail(receiver, "You must wait ${formatRemainingCooldown(sender.method_5667(), receiver.method_5667())} before battling that player again.")
        }
        // The restricted-group limit runs before the per-Pokémon bans. When both would fail, only
        // the group-limit messages are shown.
        if (SyvaVikBanConfig.useLegendaryBanList()) {
            // Both parties are checked, and all their violations are announced before the duel is
            // refused.
            val legendaryViolations = checkLegendaryPartyLimit(sender, receiver)
            if (legendaryViolations.isNotEmpty()) {
                val summary = sendLegendaryLimitFailureMessages(sender, receiver, legendaryViolations)
                return DuelActionFailure(summary)
            }
        }
        // Config bans: per-Pokémon checks (species matchers + moves/abilities/held items). Not team composition rules.
        val configBanCheck = checkConfigBanParty(sender, receiver)
        // Reached only when the group check passed or was turned off.
        if (configBanCheck.hasViolations()) {
            val summary = sendBanFailureMessages(sender, receiver, configBanCheck)
            return DuelActionFailure(summary)
        }

        // The request is removed only after every check has passed, just before the battle is
        // built. If Cobblemon then rejects the setup, the request is already gone and must be sent
        // again.
        pendingRequests.remove(key)

        // Copies the chosen format with adjustLevel set to 50. The format stored in DuelType stays
        // unchanged.
        val formatWithLevel50 = request.duelType.format.copy(adjustLevel = 50)
        // Cobblemon gets the receiver first and the sender second, but the DuelMatch below still
        // stores the sender as player1.
        val start = BattleBuilder.pvp1v1(receiver, sender, null, null, formatWithLevel50)

        // Stays null when the battle starts, so the method reports success; only the error branch
        // sets it.
        var startError: DuelActionFailure? = null
        start.ifSuccessful { battle ->
            val battleId = battle.battleId
            // Only this entry makes the battle a ZA duel. Without it handleVictory, the death and
            // disconnect handlers and draws would all ignore the battle, and it would never be
            // scored.
            activeBattles[battleId] = DuelMatch(sender.method_5667(), receiver.method_5667())
            sender.method_43496(SyvaVikChatPalette.privateLiteral("ZA Royale challenge accepted."))
            receiver.method_43496(SyvaVikChatPalette.privateLiteral("ZA Royale challenge accepted."))
        }.ifErrored { errors ->
            errors.sendTo(listOf(sender, receiver)) { it.red() }
            startError = DuelActionFailure("Cobblemon rejected the battle setup. Check your party and try again.")
        }
        return startError
    }

    /**
     * Reads the saved opt-out flag that requestDuel checks on the receiver.
     */
    fun isAcceptingChallenges(player: class_3222): Boolean =
        SyvaVikPoints.getData(player).acceptIncomingChallenges

    /**
     * Saves at once and returns the value read back from the player data, so the caller reports
     * the stored state.
     */
    fun setAcceptingChallenges(player: class_3222, accepting: Boolean): Boolean {
        val data = SyvaVikPoints.getData(player)
        data.acceptIncomingChallenges = accepting
        SyvaVikPoints.save(player)
        return data.acceptIncomingChallenges
    }

    /**
     * Repeats requestDuel's checks in the same order but only returns the first message: nothing
     * is sent and no request is created, and null means allowed. Keep the two in step. Unlike
     * requestDuel, the duplicate-request text here has no expiry seconds.
     */
    private fun canRequestDuelFromWheel(sender: class_3222, receiver: class_3222): String? {
        if (sender.method_5667() == receiver.method_5667()) return "You cannot challenge yourself."
        if (SyvaVikParticipantBanConfig.isBanned(sender.method_5667())) return "You cannot participate in ZA Royale duels."
        if (SyvaVikParticipantBanConfig.isBanned(receiver.method_5667())) {
            return "${receiver.method_7334().name} cannot participate in ZA Royale duels."
        }
        if (!SyvaVikPoints.getData(receiver).acceptIncomingChallenges) {
            return "${receiver.method_7334().name} is not accepting ZA Royale challenges right now."
        }
        if (isBusy(sender)) return "You are busy and cannot start a ZA challenge right now."
        if (isBusy(receiver)) return "${receiver.method_7334().name} is busy and cannot start a ZA challenge right now."
        if (!isWithinRange(sender, receiver)) return "You must be within ${formattedRange()} blocks to issue a challenge."
        if (isOnCooldown(sender.method_5667(), receiver.method_5667())) {
            return "You must wait ${formatRemainingCooldown(sender.method_5667(), receiver.method_5667())} before battling that player again."
        }
        // As in requestDuel, an expired entry that cleanupExpired has not removed yet does not
        // count as pending.
        val pending = pendingRequests[sender.method_5667() to receiver.method_5667()]
        if (pending != null && pending.expiresAt > System.currentTimeMillis()) {
            return "You already have a pending ZA Royale challenge to ${receiver.method_7334().name}."
        }
        return null
    }

    /**
     * Repeats acceptDuel's checks before the battle starts, but skips the restricted-group and
     * config ban checks and removes nothing. So accept_available can show for a request that
     * acceptDuel then blocks on party bans.
     */
    private fun canAcceptDuelFromWheel(receiver: class_3222, sender: class_3222): String? {
        val request = pendingRequests[sender.method_5667() to receiver.method_5667()]
            ?: return "No ZA Royale challenge request from ${sender.method_7334().name}."
        // Unlike acceptDuel, an expired request is only reported here; it stays in the map until
        // cleanupExpired removes it.
        if (request.expiresAt <= System.currentTimeMillis()) return "That ZA Royale challenge request has expired."
        if (SyvaVikParticipantBanConfig.isBanned(receiver.method_5667())) return "You cannot participate in ZA Royale duels."
        if (SyvaVikParticipantBanConfig.isBanned(sender.method_5667())) {
            return "${sender.method_7334().name} cannot participate in ZA Royale duels."
        }
        if (isBusy(sender)) return "${sender.method_7334().name} is busy and cannot start a ZA challenge right now."
        if (isBusy(receiver)) return "You are busy and cannot start a ZA challenge right now."
        if (!isWithinRange(sender, receiver)) return "You must be within ${formattedRange()} blocks to accept a challenge."
        if (isOnCooldown(sender.method_5667(), receiver.method_5667())) {
            return "You must wait ${formatRemainingCooldown(sender.method_5667(), receiver.method_5667())} before battling that player again."
        }
        return null
    }

    /**
     * Starts a mutual-draw offer. Both players must be in the same ZA Royale battle ([activeBattles]);
     * other Cobblemon battles are ignored. Any member may request; the opponent must stay within [SyvaVikSettingsConfig.duelRangeBlocks].
     */
    fun requestDraw(requester: class_3222): DuelActionFailure? {
        // Takes the first match that contains the requester. acceptDuel refuses a player who is
        // already in a ZA duel, so a player should appear in only one match.
        val match = activeBattles.entries.firstOrNull {
            it.value.player1Id == requester.method_5667() || it.value.player2Id == requester.method_5667()
        } ?: return fail(
            requester,
            "You can only offer a draw while you are in a ZA Royale battle (not other Cobblemon battles)."
        )
        // The opponent is whichever slot of the match the requester does not fill.
        val opponentId = if (match.value.player1Id == requester.method_5667()) match.value.player2Id else match.value.player1Id
        // The draw needs the opponent online, because the offer and its range check need the
        // opponent's class_3222.
        val opponent = requester.field_13995.method_3760().method_14602(opponentId)
            ?: return fail(requester, "Your opponent is not online.")
        if (SyvaVikParticipantBanConfig.isBanned(requester.method_5667())) {
            return fail(requester, "You cannot participate in ZA Royale duels.")
        }
        if (SyvaVikParticipantBanConfig.isBanned(opponent.method_5667())) {
            return failComponent(
                requester,
                SyvaVikChatPalette.privateLiteral("")
                    .method_10852(nameComponent(opponent))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" cannot participate in ZA Royale duels.")),
                "${opponent.method_7334().name} cannot participate in ZA Royale duels."
            )
        }
        // The range is checked when the offer is made and again in acceptDraw.
        if (!isWithinRange(requester, opponent)) {
            return fail(requester, "You must be within ${formattedRange()} blocks to offer a draw.")
        }
        val now = System.currentTimeMillis()
        val key = requester.method_5667() to opponent.method_5667()
        val pending = pendingDrawRequests[key]
        // Only a live offer to the same opponent blocks; an expired one is overwritten below. This
        // duplicate check comes before the re-offer cooldown.
        if (pending != null && pending.expiresAt > now) {
            return failComponent(
                requester,
                SyvaVikChatPalette.privateLiteral("ZA Royale draw offer already sent to ")
                    .method_10852(nameComponent(opponent))
                    .method_10852(SyvaVikChatPalette.privateLiteral(".")),
                "ZA Royale draw offer already sent to ${opponent.method_7334().name}."
            )
        }
        // Example: an offer at time t, retried at t + 12 000 ms, gives since = 12 000 < 30 000, so
        // the wait is (18 000 + 999) / 1000 = 18 s.
        val lastOfferAt = lastDrawOfferAt[requester.method_5667()]
        if (lastOfferAt != null) {
            val since = now - lastOfferAt
            if (since < DRAW_REOFFER_COOLDOWN_MS) {
                val waitSec = ((DRAW_REOFFER_COOLDOWN_MS - since + 999L) / 1000L).coerceAtLeast(1L)
                return fail(requester, "You must wait ${waitSec}s before offering another ZA Royale draw.")
            }
        }
        // Stamped before the offer is stored, so the cooldown runs from the moment of the offer,
        // whatever happens to it afterwards.
        lastDrawOfferAt[requester.method_5667()] = now
        // An offer lives 10 000 ms; the same value fixes how long acceptDraw can take it.
        pendingDrawRequests[key] = DrawRequest(
            requesterId = requester.method_5667(),
            opponentId = opponent.method_5667(),
            expiresAt = now + DRAW_REQUEST_TIMEOUT_MS
        )
        requester.method_43496(
            SyvaVikChatPalette.privateLiteral("ZA Royale draw offer sent to ")
                .method_10852(nameComponent(opponent))
                .method_10852(SyvaVikChatPalette.privateLiteral("."))
        )
        // The opponent's message has a clickable button for the accept-draw command. See
        // createDrawRequestMessage.
        opponent.method_43496(createDrawRequestMessage(requester))
        return null
    }

    /**
     * Accepts the **newest** pending draw offer to [accepter] from someone else.
     * If two different opponents both sent offers, most-recent expiry wins (warning logged).
     */
    fun acceptDraw(accepter: class_3222): DuelActionFailure? {
        // Read once and used only for the expiry test on the chosen offer.
        val now = System.currentTimeMillis()
        // This includes expired offers that cleanupExpired has not removed yet.
        val incoming = pendingDrawRequests.entries.filter { it.value.opponentId == accepter.method_5667() }
        // With no offer the method stops here. With exactly one offer it is used as is.
        val entry = when {
            incoming.isEmpty() -> return fail(accepter, "No pending ZA Royale draw offer to accept.")
            incoming.size == 1 -> incoming.first()
            else -> {
                duelLog.warn(
                    "ZA draw: {} had {} simultaneous draw offers; accepting the newest.",
                    accepter.method_5667(),
                    incoming.size
                )
                // Every offer gets the same 10 000 ms timeout, so the largest expiresAt belongs to
                // the offer sent last.
                incoming.maxBy { it.value.expiresAt }
            }
        }
        val key = entry.key
        val request = entry.value
        // Expiry is checked only on the chosen offer, not on the others that were passed over.
        if (request.expiresAt <= now) {
            pendingDrawRequests.remove(key)
            notifyDrawExpired(accepter.field_13995, request)
            return DuelActionFailure("That ZA Royale draw offer expired.")
        }

        // If the requester went offline, the offer is dropped, because the range check and the
        // messages need their class_3222.
        val requester = accepter.field_13995.method_3760().method_14602(request.requesterId) ?: run {
            pendingDrawRequests.remove(key)
            return fail(accepter, "That draw offer is no longer valid.")
        }

        // The offer is valid only while the two players still share one ZA match. After a duel
        // ends through another path, the offer is stale.
        val match = activeBattles.entries.find { (_, m) ->
            (m.player1Id == requester.method_5667() && m.player2Id == accepter.method_5667()) ||
                (m.player2Id == requester.method_5667() && m.player1Id == accepter.method_5667())
        }
        if (match == null) {
            pendingDrawRequests.remove(key)
            return fail(accepter, "That draw offer is no longer valid.")
        }

        // A range failure keeps the offer, so the accepter can move closer and try again within
        // the 10 s window.
        if (!isWithinRange(requester, accepter)) {
            return fail(accepter, "You must be within ${formattedRange()} blocks to accept a draw.")
        }

        val battleId = match.key
        // The offer, any offer going the other way and the match entry are all removed before the
        // battle is stopped. If a victory event then arrives for this battle, handleVictory finds
        // no match and scores nothing.
        pendingDrawRequests.remove(key)
        clearPendingDrawsInvolving(requester.method_5667(), accepter.method_5667())
        activeBattles.remove(battleId)

        // If Cobblemon no longer has the battle, the draw still counts and only a warning is
        // logged.
        val battle = BattleRegistry.getBattle(battleId)
        if (battle == null) {
            duelLog.warn(
                "ZA draw: no Cobblemon battle for battleId {} (players {}, {})",
                battleId,
                requester.method_5667(),
                accepter.method_5667()
            )
        } else {
            battle.stop()
        }

        // A draw changes no points or stats and does not touch lastBattleAt, lastOpponent or
        // consecutivePairCount, so it starts no rematch cooldown and does not advance the repeat
        // count.
        val drawMsg =
            SyvaVikChatPalette.privateLiteral("ZA Royale battle ended in a mutual draw. No rank points were changed.")
        requester.method_43496(drawMsg)
        accepter.method_43496(drawMsg)
        return null
    }

    /**
     * Clears the same-pair rematch cooldown ([SyvaVikSettingsConfig.rematchCooldownMs]) so the two players
     * can [requestDuel] again immediately. Returns whether a cooldown entry was removed.
     */
    fun clearRematchCooldown(player1Id: UUID, player2Id: UUID): Boolean =
        lastBattleAt.remove(pairKey(player1Id, player2Id)) != null

    /** Whether [battleId] is currently an active ZA Royale duel. */
    fun isZaBattle(battleId: UUID): Boolean = activeBattles.containsKey(battleId)

    /**
     * Removing the match first makes battles that are not ZA duels return at once, and makes this
     * battle impossible to score twice.
     */
    private fun handleVictory(event: BattleVictoryEvent) {
        val match = activeBattles.remove(event.battle.battleId) ?: return
        // Any draw offer between the two players becomes meaningless once the duel is over.
        clearPendingDrawsInvolving(match.player1Id, match.player2Id)
        // player1 is tested first. If neither player is among the winners, the method returns
        // unscored, and the match has already been removed.
        val winnerId = when {
            event.winners.any { it.uuid == match.player1Id } -> match.player1Id
            event.winners.any { it.uuid == match.player2Id } -> match.player2Id
            else -> return
        }
        val loserId = if (winnerId == match.player1Id) match.player2Id else match.player1Id
        // Both players must be online; if either lookup fails, the duel ends unscored.
        val winner = winnerId.getPlayer() ?: return
        val loser = loserId.getPlayer() ?: return
        // If method_5805 is false for the loser, the battle result is replaced by a mutual loss,
        // with the loser passed as the dead player.
        if (!loser.method_5805()) {
            applyMutualLossOutcome(loser, winner)
            return
        }
        // The same rule applies the other way: a battle winner for whom method_5805 is false takes
        // a mutual loss with the opponent.
        if (!winner.method_5805()) {
            applyMutualLossOutcome(winner, loser)
            return
        }
        // Normal case: points move from the loser to the winner.
        applyOutcome(winner, loser)
    }

    /**
     * The nametag is forgotten at once, and again after scoring, because applyOutcome re-applies
     * the loser's record nametag.
     */
    private fun handleDisconnect(player: class_3222) {
        SyvaVikNametagManager.forget(player)
        val entry = activeBattles.entries.firstOrNull {
            it.value.player1Id == player.method_5667() || it.value.player2Id == player.method_5667()
        } ?: return
        val match = entry.value
        // The match is removed before the battle is stopped, so a victory event raised by the stop
        // finds nothing to score.
        activeBattles.remove(entry.key)
        clearPendingDrawsInvolving(match.player1Id, match.player2Id)
        // The stop is guarded, so an exception here still lets the forfeit be scored below.
        try {
            BattleRegistry.getBattle(entry.key)?.stop()
        } catch (t: Throwable) {
            duelLog.warn("ZA disconnect: failed to stop battle {} for {}", entry.key, player.method_5667(), t)
        }
        // The player who stays is the winner; the one disconnecting is always the loser.
        val winnerId = if (match.player1Id == player.method_5667()) match.player2Id else match.player1Id
        // If the opponent is offline too, the duel ends with no points changed for either player.
        val winner = player.field_13995.method_3760().method_14602(winnerId) ?: return
        try {
            // The disconnecting player's data is still updated and saved as the loser.
            applyOutcome(winner, player)
        } catch (t: Throwable) {
            duelLog.warn("ZA disconnect: failed to apply forfeit outcome for {}", player.method_5667(), t)
        } finally {
            SyvaVikNametagManager.forget(player)
        }
    }

    /**
     * Ends the ZA Royale duel when a duelist dies. Killed by the opponent: both players take a loss
     * (no winner). Any other death: the opponent wins. Opponent offline: only the dead player's stats change.
     */
    private fun handlePlayerDeathDuringZa(dead: class_3222, damageSource: class_1282) {
        // This handler also runs for player deaths outside duels; it returns here when the dead
        // player has no active ZA match.
        val entry = activeBattles.entries.firstOrNull {
            it.value.player1Id == dead.method_5667() || it.value.player2Id == dead.method_5667()
        } ?: return
        // Removed before the battle is stopped, so neither the stop nor a later victory event
        // scores the duel again.
        activeBattles.remove(entry.key)
        val match = entry.value
        clearPendingDrawsInvolving(match.player1Id, match.player2Id)
        try {
            BattleRegistry.getBattle(entry.key)?.stop()
        } catch (t: Throwable) {
            duelLog.warn("ZA death: failed to stop battle {} for {}", entry.key, dead.method_5667(), t)
        }
        val otherId = if (match.player1Id == dead.method_5667()) match.player2Id else match.player1Id
        val other = dead.field_13995.method_3760().method_14602(otherId)
        // method_5529 on the damage source is compared with the opponent's UUID. Only a class_3222
        // attacker with that UUID counts as killed by the opponent.
        val attacker = damageSource.method_5529()
        // Deaths from the environment, mobs or other players leave this false, so the opponent is
        // scored as the winner.
        val opponentWasSource = attacker is class_3222 && attacker.method_5667() == otherId
        // An offline opponent is checked before the attacker, so even a kill by the opponent falls
        // back to a loss for the dead player only.
        if (other == null) {
            applyMutualLossDeadPlayerOnly(dead, otherId)
            return
        }
        if (opponentWasSource) {
            applyMutualLossOutcome(dead, other)
        } else {
            applyOutcome(other, dead)
        }
    }

    /**
     * Both players lose and nobody gains. Each loss uses lossMultiplierForLoser from that player's
     * own side: dead at rank 3 and survivor at rank 7 give 1 - 0.01 * 4 = 0.96 for the dead player
     * and 1 + 0.0125 * 4 = 1.05 for the survivor. The low-rank loss assist from applyOutcome is
     * not applied here.
     */
    private fun applyMutualLossOutcome(dead: class_3222, survivor: class_3222) {
        val settings = SyvaVikSettingsConfig.get()
        val now = System.currentTimeMillis()
        val key = pairKey(dead.method_5667(), survivor.method_5667())
        // This is a repeat only when both lastOpponent entries point at each other; a missing
        // count is then taken as 1, giving 2. A stored count of 3 gives 4, and a different last
        // opponent resets to 1.
        val consecutive = if (
            lastOpponent[dead.method_5667()] == survivor.method_5667() &&
            lastOpponent[survivor.method_5667()] == dead.method_5667()
        ) (consecutivePairCount[key] ?: 1) + 1 else 1
        // Consecutive 3 gives 1 - 0.10 * 2 = 0.8, and consecutive 11 or higher gives 0.0. The
        // MIN_LOSS_POINTS floor still applies below.
        val consecutiveMultiplier = (1.0 - (CONSECUTIVE_REDUCTION_STEP * (consecutive - 1))).coerceAtLeast(0.0)

        val deadData = SyvaVikPoints.getData(dead)
        val survivorData = SyvaVikPoints.getData(survivor)
        // Ranks are taken before any points change; they feed the multipliers and the
        // rank-transition messages.
        val deadRankBefore = SyvaVikRanks.rankIndex(deadData.points)
        val survivorRankBefore = SyvaVikRanks.rankIndex(survivorData.points)
        val deadLoss = SyvaVikRanks.pointsDelta(
            SyvaVikPoints.BASE_POINTS,
            lossMultiplierForLoser(deadRankBefore, survivorRankBefore) * consecutiveMultiplier
        ).coerceAtLeast(MIN_LOSS_POINTS)
        val survivorLoss = SyvaVikRanks.pointsDelta(
            SyvaVikPoints.BASE_POINTS,
            lossMultiplierForLoser(survivorRankBefore, deadRankBefore) * consecutiveMultiplier
        ).coerceAtLeast(MIN_LOSS_POINTS)

        // clampPoints keeps the result inside the ladder's point range, so the points actually
        // removed can be smaller than deadLoss.
        deadData.points = SyvaVikRanks.clampPoints(deadData.points - deadLoss)
        survivorData.points = SyvaVikRanks.clampPoints(survivorData.points - survivorLoss)

        // Both players get a battle and a loss, their win streaks are reset and their loss streaks
        // grow, exactly as for a loser in applyOutcome.
        deadData.zaBattles += 1
        survivorData.zaBattles += 1
        deadData.zaLosses += 1
        survivorData.zaLosses += 1
        deadData.winStreak = 0
        survivorData.winStreak = 0
        deadData.lossStreak += 1
        survivorData.lossStreak += 1
        deadData.lastZaBattleEpochMs = now
        survivorData.lastZaBattleEpochMs = now
        // Both histories record a loss, so the momentum of each player falls.
        pushDuelResult(deadData, false)
        pushDuelResult(survivorData, false)

        // Data is saved and the leaderboard cache is invalidated before any message, so the
        // nametags and rank sync below read the new totals.
        SyvaVikPoints.save(dead)
        SyvaVikPoints.save(survivor)
        SyvaVikLeaderboardCache.invalidate()
        SyvaVikNametagManager.applyRecordNametag(dead)
        SyvaVikNametagManager.applyRecordNametag(survivor)

        val deadRankAfterLabel = SyvaVikRanks.rankLetter(deadData.points)
        val surRankAfterLabel = SyvaVikRanks.rankLetter(survivorData.points)
        dead.method_43496(
            SyvaVikChatPalette.privateLiteral(
                "You died during a ZA Royale battle. The duel ended with no winner—you lost $deadLoss points. Rank: $deadRankAfterLabel (${deadData.points})."
            )
        )
        survivor.method_43496(
            SyvaVikChatPalette.privateLiteral(
                "${dead.method_7334().name} died during your ZA Royale battle. The duel ended with no winner—you lost $survivorLoss points. Rank: $surRankAfterLabel (${survivorData.points})."
            )
        )

        SyvaVikLuckPermsIntegration.syncRank(dead)
        SyvaVikLuckPermsIntegration.syncRank(survivor)

        val duelResultMessage = class_2561.method_43470("")
            .method_10852(zaPublicPlayerName(dead))
            .method_10852(
                zaPublicAccent(
                    class_2561.method_43470(" died during a ZA challenge; both players take a loss (no winner).")
                )
            )
        // broadcastDuelResult sends the line to the whole player list; otherwise only the two
        // duelists see it.
        if (settings.broadcastDuelResult) {
            dead.field_13995.method_3760().method_43514(duelResultMessage, false)
        } else {
            dead.method_43496(duelResultMessage)
            survivor.method_43496(duelResultMessage)
        }

        // Prints rank-up or rank-down lines only when the rank index changed.
        sendRankTransitionMessageIfNeeded(dead, deadRankBefore, deadData.points)
        sendRankTransitionMessageIfNeeded(survivor, survivorRankBefore, survivorData.points)

        // Pair state is written last; the next duel between these two reads it for its repeat
        // count and cooldown.
        consecutivePairCount[key] = consecutive
        lastOpponent[dead.method_5667()] = survivor.method_5667()
        lastOpponent[survivor.method_5667()] = dead.method_5667()
        lastBattleAt[key] = now
    }

    /** Opponent not online (e.g. disconnected): treat dead player as the only loser; apply double-loss stats. */
    private fun applyMutualLossDeadPlayerOnly(dead: class_3222, otherId: UUID) {
        // The rank is compared with itself, so lossMultiplierForLoser returns 1.0 and only the
        // consecutive multiplier and the 25-point floor shape the loss.
        val now = System.currentTimeMillis()
        val key = pairKey(dead.method_5667(), otherId)
        val consecutive = if (
            lastOpponent[dead.method_5667()] == otherId &&
            lastOpponent[otherId] == dead.method_5667()
        ) (consecutivePairCount[key] ?: 1) + 1 else 1
        val consecutiveMultiplier = (1.0 - (CONSECUTIVE_REDUCTION_STEP * (consecutive - 1))).coerceAtLeast(0.0)
        val deadData = SyvaVikPoints.getData(dead)
        val deadRankBefore = SyvaVikRanks.rankIndex(deadData.points)
        // With consecutive 2 this is pointsDelta(BASE_POINTS, 0.9), raised to at least 25.
        val loss = SyvaVikRanks.pointsDelta(
            SyvaVikPoints.BASE_POINTS,
            lossMultiplierForLoser(deadRankBefore, deadRankBefore) * consecutiveMultiplier
        ).coerceAtLeast(MIN_LOSS_POINTS)
        // Only the dead player's data changes and is saved; the absent opponent's points, stats
        // and history stay as they were.
        deadData.points = SyvaVikRanks.clampPoints(deadData.points - loss)
        deadData.zaBattles += 1
        deadData.zaLosses += 1
        deadData.winStreak = 0
        deadData.lossStreak += 1
        deadData.lastZaBattleEpochMs = now
        pushDuelResult(deadData, false)
        SyvaVikPoints.save(dead)
        SyvaVikLeaderboardCache.invalidate()
        SyvaVikNametagManager.applyRecordNametag(dead)
        val rankAfterLabel = SyvaVikRanks.rankLetter(deadData.points)
        dead.method_43496(
            SyvaVikChatPalette.privateLiteral(
                "You died during a ZA Royale battle. The duel ended with no winner—you lost $loss points. Rank: $rankAfterLabel (${deadData.points}). (Opponent offline; their stats were not updated.)"
            )
        )
        SyvaVikLuckPermsIntegration.syncRank(dead)
        sendRankTransitionMessageIfNeeded(dead, deadRankBefore, deadData.points)
        // The pair state for the absent player is still written, so their next duel against this
        // player counts as a repeat and is under cooldown.
        consecutivePairCount[key] = consecutive
        lastOpponent[dead.method_5667()] = otherId
        lastOpponent[otherId] = dead.method_5667()
        lastBattleAt[key] = now
    }

    /**
     * Scores a decisive duel. The win multiplier adds rank gap, repeat penalty and momentum, and
     * is then scaled by the winner's low-rank assist and cut by the loser's loss streak. The loss
     * multiplies the rank-based loss, repeat penalty and loser's low-rank assist.
     */
    private fun applyOutcome(winner: class_3222, loser: class_3222) {
        val settings = SyvaVikSettingsConfig.get()
        val now = System.currentTimeMillis()
        val key = pairKey(winner.method_5667(), loser.method_5667())
        // Same repeat rule as the mutual-loss paths: both lastOpponent entries must point at each
        // other, and the stored count plus one becomes the new consecutive value.
        val consecutive = if (lastOpponent[winner.method_5667()] == loser.method_5667() && lastOpponent[loser.method_5667()] == winner.method_5667()) {
            (consecutivePairCount[key] ?: 1) + 1
        } else {
            1
        }
        // Used additively in the win multiplier below but multiplicatively in the loss.
        val consecutiveMultiplier = (1.0 - (CONSECUTIVE_REDUCTION_STEP * (consecutive - 1))).coerceAtLeast(0.0)

        val winnerData = SyvaVikPoints.getData(winner)
        val loserData = SyvaVikPoints.getData(loser)
        // The totals before the duel are kept for the reward calls, which see the standing from
        // before any change.
        val winnerPointsBefore = winnerData.points
        val loserPointsBefore = loserData.points
        val winnerRankBefore = SyvaVikRanks.rankIndex(winnerData.points)
        val loserRankBefore = SyvaVikRanks.rankIndex(loserData.points)
        // Only the size of the gap; the comparisons below decide its direction.
        val rankDiff = kotlin.math.abs(winnerRankBefore - loserRankBefore)

        // Captured before the loser's streak is incremented below, so this duel's own loss is not
        // counted in the reduction.
        val loserLossStreakBefore = loserData.lossStreak
        // A winner at rank 2 beating rank 5 gets 1 + 0.04 * 3 = 1.12. A winner at rank 9 beating
        // rank 5 gets 1 - 0.015 * 4 = 0.94.
        val winMultiplier = when {
            winnerRankBefore < loserRankBefore -> 1.0 + (0.04 * rankDiff) // beat higher rank
            winnerRankBefore > loserRankBefore -> 1.0 - (WIN_FAVORITE_PENALTY_PER_RANK * rankDiff) // beat lower rank
            else -> 1.0
        }
        // The loser's side: losing upward costs less and losing downward costs more. See
        // lossMultiplierForLoser.
        val lossMultiplier = lossMultiplierForLoser(loserRankBefore, winnerRankBefore)

        // Momentum depends only on the winner’s recent history; cold start (0 games) uses 0 bonus.
        val momentumBase = momentumBonusFraction(winnerData)
        // A winner far above the loser in rank gets a reduced momentum share.
        val smurfScale = momentumScaleForFavoriteGap(winnerRankBefore, loserRankBefore)
        // A momentum of 0.05 at smurf scale 0.28 gives 0.014.
        val momentumContribution = momentumBase * smurfScale
        // The terms are added, not multiplied. winMultiplier 1.12, consecutive 0.9 and momentum
        // 0.05 give 1 + 0.12 - 0.10 + 0.05 = 1.07.
        val combinedWinMult = (
            1.0 + (winMultiplier - 1.0) + (consecutiveMultiplier - 1.0) + momentumContribution
        ).coerceAtLeast(MIN_COMBINED_WIN_MULT)
        // Each assist uses that player's own rank before the duel. A rank-3 winner gets 1.45 and a
        // rank-22 loser gets 0.98.
        val winAssistMult = lowRankWinAssistMultiplier(winnerRankBefore)
        val lossAssistMult = lowRankLossAssistMultiplier(loserRankBefore)
        // The win is computed from the product of the combined multiplier and the winner's assist,
        // before the loss-streak cut.
        val rawWinPoints = SyvaVikRanks.pointsDelta(
            SyvaVikPoints.BASE_POINTS,
            combinedWinMult * winAssistMult
        )
        // The cut from the loser's streak before this duel: a streak of 6 gives 20 + 2 * 20 = 60.
        val rawWinnerLossMalusPoints = winnerGainReductionFromLoserLossStreak(loserLossStreakBefore)
        // The cut may take at most 35 % of the raw gain. With rawWinPoints of 100 the cap is 35,
        // so a cut of 60 becomes 35 and the winner gains 65.
        val cappedWinnerLossMalusPoints = rawWinnerLossMalusPoints.coerceAtMost(
            (rawWinPoints * WINNER_GAIN_REDUCTION_CAP_FRACTION).roundToInt()
        )
        // The cut is capped below the raw gain, so this floor only matters if rawWinPoints itself
        // is negative.
        val winPoints = (rawWinPoints - cappedWinnerLossMalusPoints).coerceAtLeast(0)
        // Loser still scales with consecutive farming. Losing to a higher-ranked winner costs fewer points,
        // losing to a lower-ranked winner costs more.
        val lossPoints = SyvaVikRanks.pointsDelta(
            SyvaVikPoints.BASE_POINTS,
            lossMultiplier * consecutiveMultiplier * lossAssistMult
        ).coerceAtLeast(MIN_LOSS_POINTS)

        // Both totals pass through clampPoints, so at the edges of the ladder the stored change
        // can be smaller than winPoints or lossPoints.
        winnerData.points = SyvaVikRanks.clampPoints(winnerData.points + winPoints)
        loserData.points = SyvaVikRanks.clampPoints(loserData.points - lossPoints)

        winnerData.zaBattles += 1
        loserData.zaBattles += 1
        winnerData.zaWins += 1
        loserData.zaLosses += 1
        // The winner's win streak grows and the loss streak resets; the loser gets the opposite.
        winnerData.winStreak += 1
        winnerData.lossStreak = 0
        loserData.winStreak = 0
        loserData.lossStreak += 1
        winnerData.lastZaBattleEpochMs = now
        loserData.lastZaBattleEpochMs = now
        // Appends to each rolling history, which the next duel's momentum reads.
        pushDuelResult(winnerData, won = true)
        pushDuelResult(loserData, won = false)

        // Saved before the messages, leaderboard invalidation, nametags and rank sync, so all of
        // them read the new totals.
        SyvaVikPoints.save(winner)
        SyvaVikPoints.save(loser)
        SyvaVikLeaderboardCache.invalidate()
        SyvaVikNametagManager.applyRecordNametag(winner)
        SyvaVikNametagManager.applyRecordNametag(loser)

        // Use updated ranks so messages reflect the new standing
        val winnerRankAfterLabel = SyvaVikRanks.rankLetter(winnerData.points)
        val loserRankAfterLabel = SyvaVikRanks.rankLetter(loserData.points)

        // The momentum actually applied after smurf scaling, as a whole percent: 0.0375 shows as 4
        // %, and anything under 0.005 rounds to 0 and is left out of the message.
        val momentumPctApplied = (momentumContribution * 100.0).roundToInt()
        // True whenever the winner's rank index exceeds the loser's by more than SMURF_GRACE_GAP.
        val hadSmurfReduction = smurfScale < 1.0
        val winnerWinPointsDetail = buildString {
            append("You won and gained ")
            append(winPoints)
            append(" points. Rank: ")
            append(winnerRankAfterLabel)
            append(" (")
            append(winnerData.points)
            append(").")
            // The momentum note is added only when it rounds above zero; the reduced-vs-lower-rank
            // note needs both conditions.
            if (momentumPctApplied > 0) {
                append(" (+")
                append(momentumPctApplied)
                append("% momentum)")
                if (hadSmurfReduction) {
                    append(" (reduced vs lower rank)")
                }
            }
        }
        winner.method_43496(SyvaVikChatPalette.privateLiteral(winnerWinPointsDetail))
        winner.method_43496(
            SyvaVikChatPalette.privateLiteral("Current win streak: ${winnerData.winStreak}.")
        )
        loser.method_43496(
            SyvaVikChatPalette.privateLiteral("You lost and lost $lossPoints points. Rank: $loserRankAfterLabel (${loserData.points}).")
        )

        SyvaVikLuckPermsIntegration.syncRank(winner)
        SyvaVikLuckPermsIntegration.syncRank(loser)
        // Rewards get the totals from before the duel and the consecutive count, not the points
        // that just moved.
        SyvaVikRewards.giveWinnerReward(
            winner = winner,
            winnerPoints = winnerPointsBefore,
            loserPoints = loserPointsBefore,
            rematchStreak = consecutive
        )
        SyvaVikRewards.giveLoserConsolation(
            loser = loser,
            winnerPoints = winnerPointsBefore,
            loserPoints = loserPointsBefore,
            rematchStreak = consecutive
        )

        val duelResultMessage = class_2561.method_43470("")
            .method_10852(zaPublicPlayerName(winner))
            .method_10852(zaPublicAccent(class_2561.method_43470(" defeated ")))
            .method_10852(zaPublicPlayerName(loser))
            .method_10852(zaPublicAccent(class_2561.method_43470(" in a ZA challenge battle.")))
        // Same broadcast switch as the mutual-loss path.
        if (settings.broadcastDuelResult) {
            winner.field_13995.method_3760().method_43514(duelResultMessage, false)
        } else {
            winner.method_43496(duelResultMessage)
            loser.method_43496(duelResultMessage)
        }

        // Rank changes are judged against the rank indices taken before the points moved.
        sendRankTransitionMessageIfNeeded(winner, winnerRankBefore, winnerData.points)
        sendRankTransitionMessageIfNeeded(loser, loserRankBefore, loserData.points)

        // Pair state is recorded last; it feeds isOnCooldown and the repeat count of the pair's
        // next duel.
        consecutivePairCount[key] = consecutive
        lastOpponent[winner.method_5667()] = loser.method_5667()
        lastOpponent[loser.method_5667()] = winner.method_5667()
        lastBattleAt[key] = now
    }

    /**
     * One pass handles expiry of requests and draw offers, then pruning of pair and draw-offer
     * state.
     */
    private fun cleanupExpired(server: MinecraftServer) {
        val now = System.currentTimeMillis()
        // The expired entries are collected into a list first and then removed by key, so the map
        // is not changed while the filter reads it.
        val expired = pendingRequests.values.filter { it.expiresAt <= now }
        for (req in expired) {
            // The key is rebuilt from the request's own IDs, which matches how requestDuel stored
            // it.
            pendingRequests.remove(req.senderId to req.receiverId)
            notifyExpired(server, req)
        }
        val expiredDraws = pendingDrawRequests.values.filter { it.expiresAt <= now }
        for (req in expiredDraws) {
            pendingDrawRequests.remove(req.requesterId to req.opponentId)
            notifyDrawExpired(server, req)
        }
        val settings = SyvaVikSettingsConfig.get()
        // Pair state is kept ten times the rematch cooldown, counting the cooldown as at least 60
        // 000 ms. A cooldown of 30 000 ms keeps pairs 600 000 ms, and one of 300 000 ms keeps them
        // 3 000 000 ms.
        val maxPairCooldown = (settings.rematchCooldownMs.coerceAtLeast(60_000L) * 10L)
        val pairIter = lastBattleAt.entries.iterator()
        while (pairIter.hasNext()) {
            val entry = pairIter.next()
            // Removing a stale pair also drops its repeat count, so a pair that meets again after
            // that long starts back at consecutive 1.
            if (now - entry.value > maxPairCooldown) {
                pairIter.remove()
                consecutivePairCount.remove(entry.key)
                val (a, b) = entry.key
                // A lastOpponent entry is removed only if it still points at this partner, so a
                // newer opponent link is kept.
                if (lastOpponent[a] == b) lastOpponent.remove(a)
                if (lastOpponent[b] == a) lastOpponent.remove(b)
            }
        }
        // 300 000 ms is well past the 30 000 ms re-offer cooldown, so pruning never shortens a
        // cooldown that is still running.
        val drawOfferTtl = 300_000L
        val drawIter = lastDrawOfferAt.entries.iterator()
        while (drawIter.hasNext()) {
            val e = drawIter.next()
            if (now - e.value > drawOfferTtl) drawIter.remove()
        }
    }

    /**
     * When both players are online, both are named. Otherwise only the online one is told, with a
     * placeholder for the other.
     */
    private fun notifyExpired(server: MinecraftServer, req: DuelRequest) {
        val sender = server.method_3760().method_14602(req.senderId)
        val receiver = server.method_3760().method_14602(req.receiverId)
        if (sender != null && receiver != null) {
            sender.method_43496(
                SyvaVikChatPalette.privateLiteral("Your ZA Royale challenge request to ")
                    .method_10852(nameComponent(receiver))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" expired."))
            )
            receiver.method_43496(
                SyvaVikChatPalette.privateLiteral("The ZA Royale challenge request from ")
                    .method_10852(nameComponent(sender))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" expired."))
            )
            return
        }
        if (sender != null) {
            sender.method_43496(
                SyvaVikChatPalette.privateLiteral("Your ZA Royale challenge request to ")
                    .method_10852(nameComponentOrPlaceholder(receiver))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" expired."))
            )
        }
        if (receiver != null) {
            receiver.method_43496(
                SyvaVikChatPalette.privateLiteral("The ZA Royale challenge request from ")
                    .method_10852(nameComponentOrPlaceholder(sender))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" expired."))
            )
        }
    }

    /**
     * Same rules as notifyExpired, applied to draw offers.
     */
    private fun notifyDrawExpired(server: MinecraftServer, req: DrawRequest) {
        val requester = server.method_3760().method_14602(req.requesterId)
        val opponent = server.method_3760().method_14602(req.opponentId)
        if (requester != null && opponent != null) {
            requester.method_43496(
                SyvaVikChatPalette.privateLiteral("Your ZA Royale draw offer to ")
                    .method_10852(nameComponent(opponent))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" expired."))
            )
            opponent.method_43496(
                SyvaVikChatPalette.privateLiteral("The ZA Royale draw offer from ")
                    .method_10852(nameComponent(requester))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" expired."))
            )
            return
        }
        if (requester != null) {
            requester.method_43496(
                SyvaVikChatPalette.privateLiteral("Your ZA Royale draw offer to ")
                    .method_10852(nameComponentOrPlaceholder(opponent))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" expired."))
            )
        }
        if (opponent != null) {
            opponent.method_43496(
                SyvaVikChatPalette.privateLiteral("The ZA Royale draw offer from ")
                    .method_10852(nameComponentOrPlaceholder(requester))
                    .method_10852(SyvaVikChatPalette.privateLiteral(" expired."))
            )
        }
    }

    /**
     * Removes the offer in both directions, because either duelist may have made it.
     */
    private fun clearPendingDrawsInvolving(player1Id: UUID, player2Id: UUID) {
        pendingDrawRequests.remove(player1Id to player2Id)
        pendingDrawRequests.remove(player2Id to player1Id)
    }

    /**
     * The accept button is a bold styled literal. Its click event is built from class_2558 with
     * the command text /za accept followed by the sender's name, and a hover text explains the
     * click.
     */
    private fun createRequestMessage(sender: class_3222, duelType: DuelType): class_2561 {
        val accept = class_2561.method_43470("[Accept]").method_27694 { style ->
            style.method_27703(SyvaVikChatPalette.PRIVATE)
                .method_10982(true)
                .method_10958(class_2558(class_2558.class_2559.field_11750, "/za accept ${sender.method_7334().name}"))
                .method_10949(class_2568(class_2568.class_5247.field_24342, SyvaVikChatPalette.privateLiteral("Click to accept the challenge.")))
        }
        return SyvaVikChatPalette.privateLiteral("")
            .method_10852(nameComponent(sender))
            .method_10852(SyvaVikChatPalette.privateLiteral(" has challenged you to a ZA Royale challenge."))
            .method_10852(SyvaVikChatPalette.privateLiteral(" "))
            .method_10852(
                when (duelType) {
                    // The duel type is shown in brackets, so the receiver knows the format before
                    // accepting.
                    DuelType.SINGLE -> SyvaVikChatPalette.privateLiteral("(Single)")
                    DuelType.DOUBLE -> SyvaVikChatPalette.privateLiteral("(Double)")
                }
            )
            .method_10852(SyvaVikChatPalette.privateLiteral(" "))
            .method_10852(accept)
    }

    /**
     * The expires-in-10s text is a fixed literal and is not derived from DRAW_REQUEST_TIMEOUT_MS,
     * so both must be changed together.
     */
    private fun createDrawRequestMessage(requester: class_3222): class_2561 {
        val acceptDraw = class_2561.method_43470("[Accept draw]").method_27694 { style ->
            style.method_27703(SyvaVikChatPalette.PRIVATE)
                .method_10982(true)
                .method_10958(class_2558(class_2558.class_2559.field_11750, "/za draw accept"))
                .method_10949(class_2568(class_2568.class_5247.field_24342, SyvaVikChatPalette.privateLiteral("Click to accept the draw.")))
        }
        return SyvaVikChatPalette.privateLiteral("")
            .method_10852(nameComponent(requester))
            .method_10852(SyvaVikChatPalette.privateLiteral(" offered a draw in your ZA Royale battle. "))
            .method_10852(SyvaVikChatPalette.privateLiteral("(expires in 10s) "))
            .method_10852(acceptDraw)
    }

    /** Same dimension and within [SyvaVikSettingsConfig.duelRangeBlocks] (3D distance); same-world duels only. */
    private fun isWithinRange(a: class_3222, b: class_3222): Boolean {
        // Different dimension keys end the check at once, before any distance is measured.
        if (a.method_37908().method_27983() != b.method_37908().method_27983()) return false
        // The range is raised to at least 1.0, and squared distance is compared with its square: a
        // range of 16 allows squared distances up to 256.
        val maxDist = SyvaVikSettingsConfig.get().duelRangeBlocks.coerceAtLeast(1.0)
        return a.method_5858(b) <= maxDist * maxDist
    }

    /**
     * An empty group config disables the check. The violations of both players are joined,
     * playerA's first, which decides the returned summary.
     */
    private fun checkLegendaryPartyLimit(
        playerA: class_3222,
        playerB: class_3222
    ): List<LegendaryLimitViolation> {
        val groups = SyvaVikBanConfig.sharedCountGroups()
        if (groups.isEmpty()) return emptyList()
        val violations = mutableListOf<LegendaryLimitViolation>()
        violations.addAll(groupViolationsFor(playerA, groups))
        violations.addAll(groupViolationsFor(playerB, groups))
        return violations
    }

    private fun groupViolationsFor(
        player: class_3222,
        groups: List<SyvaVikBanConfig.RestrictedGroupSpec>
    ): List<LegendaryLimitViolation> {
        // A player with an empty party has no violations.
        val party = player.party().toList()
        if (party.isEmpty()) return emptyList()
        // Each Pokémon's label set is computed once and reused for every group.
        val matchedPerPokemon = party.map { matchedRestrictedLabels(it) }
        val out = mutableListOf<LegendaryLimitViolation>()
        for (group in groups) {
            // A Pokémon counts once per group if any of its labels belongs to the group. With
            // group labels {A, B} and limit 1, a party with one A and one B counts 2 and is
            // refused.
            val count = matchedPerPokemon.count { labels ->
                labels.any { it in group.labels }
            }
            // Only counts above the limit are violations, so a count equal to the limit is
            // allowed.
            if (count > group.limit) {
                out.add(LegendaryLimitViolation.of(player, count, group))
            }
        }
        return out
    }

    /**
     * Every violation is announced to both players, and the returned summary describes only the
     * first one.
     */
    private fun sendLegendaryLimitFailureMessages(
        sender: class_3222,
        receiver: class_3222,
        violations: List<LegendaryLimitViolation>
    ): String {
        val announceRecipients = listOf(sender, receiver)
        for (violation in violations) {
            // The group's labels are sorted and joined with " + ", so the same group always prints
            // the same way.
            val groupLabel = formatGroupLabel(violation.groupLabels)
            val announce = SyvaVikChatPalette.privateLiteral("This challenge cannot start: ")
                .method_10852(nameComponent(violation.player))
                .method_10852(
                    SyvaVikChatPalette.privateLiteral(
                        " has ${violation.restrictedCount} restricted Pokémon in group [$groupLabel], " +
                            "but max allowed per group is ${violation.maxAllowed}."
                    )
                )
            for (participant in announceRecipients) {
                participant.method_43496(announce)
            }
        }

        // Callers pass a non-empty list, so first() finds an element.
        val first = violations.first()
        val groupLabel = formatGroupLabel(first.groupLabels)
        return "Challenge blocked: ${first.player.method_7334().name} has ${first.restrictedCount} restricted " +
            "Pokémon in [$groupLabel] (max ${first.maxAllowed})."
    }

    /**
     * Sorting makes the text independent of how the set was built.
     */
    private fun formatGroupLabel(labels: Set<String>): String = labels.sorted().joinToString(" + ")

    /**
     * Labels come out in the order restrictedLegendaryLabels returns them; a label with no
     * matchers is skipped.
     */
    private fun matchedRestrictedLabels(pokemon: Pokemon): Set<String> {
        val allLabels = SyvaVikBanConfig.restrictedLegendaryLabels()
        if (allLabels.isEmpty()) return emptySet()
        val matchersByLabel = SyvaVikBanConfig.restrictedSpeciesMatchersByLabel()
        val out = linkedSetOf<String>()
        for (label in allLabels) {
            val matchers = matchersByLabel[label] ?: continue
            if (matchers.any { it.matches(pokemon) }) out.add(label)
        }
        return out
    }

    /**
     * playerA goes into the sender slot and playerB into the receiver slot of the result.
     */
    private fun checkConfigBanParty(playerA: class_3222, playerB: class_3222): DualBanCheck {
        return DualBanCheck(
            sender = PlayerBanCheck(playerA, checkPlayerAgainstBanlists(playerA)),
            receiver = PlayerBanCheck(playerB, checkPlayerAgainstBanlists(playerB))
        )
    }

    /**
     * putIfAbsent keeps the first violation per category in party order, so a party with two
     * banned moves reports only the first one found.
     */
    private fun checkPlayerAgainstBanlists(player: class_3222): List<BanViolation> {
        val violations = linkedMapOf<BanCategory, BanViolation>()
        for (pokemon in player.party()) {
            val pokemonViolations = checkPokemonAgainstBanlists(pokemon)
            for (violation in pokemonViolations) {
                violations.putIfAbsent(violation.category, violation)
            }
        }
        return violations.values.toList()
    }

    /**
     * Returns at most one violation per category for this Pokémon; an empty ban list skips its
     * category.
     */
    private fun checkPokemonAgainstBanlists(pokemon: Pokemon): List<BanViolation> {
        val violations = mutableListOf<BanViolation>()
        val speciesMatchers = SyvaVikBanConfig.bannedSpeciesMatchers()
        if (speciesMatchers.isNotEmpty()) {
            // The first matching matcher wins, and its raw text becomes the reported id.
            val hit = speciesMatchers.firstOrNull { it.matches(pokemon) }
            if (hit != null) {
                violations.add(BanViolation(BanCategory.SPECIES, hit.raw))
            }
        }

        val bannedMoves = SyvaVikBanConfig.bannedMoves()
        if (bannedMoves.isNotEmpty()) {
            // Move names are lowercased before the lookup, so the banned set must hold lowercase
            // names.
            val violation = pokemon.moveSet.getMoves().asSequence()
                .map { it.template.name.lowercase() }
                .firstOrNull { it in bannedMoves }
            if (violation != null) {
                violations.add(BanViolation(BanCategory.MOVE, violation))
            }
        }

        val bannedAbilities = SyvaVikBanConfig.bannedAbilities()
        if (bannedAbilities.isNotEmpty()) {
            val abilityTemplate = pokemon.ability.template
            // The DUMMY ability template is never treated as a banned ability.
            if (abilityTemplate != Abilities.DUMMY) {
                val ability = abilityTemplate.name.lowercase()
                if (ability in bannedAbilities) {
                    violations.add(BanViolation(BanCategory.ABILITY, ability))
                }
            }
        }

        val bannedItems = SyvaVikBanConfig.bannedItems()
        if (bannedItems.isNotEmpty()) {
            val held = pokemon.heldItem()
            // The check is skipped when method_7960 is true for the held stack.
            if (!held.method_7960()) {
                // The registry id is compared both in full and by its path, so a ban entry may
                // name the item with or without a namespace. It is always reported by the full id.
                val itemId = class_7923.field_41178.method_10221(held.method_7909())
                val fullId = itemId.toString().lowercase()
                val pathId = itemId.method_12832().lowercase()
                if (fullId in bannedItems || pathId in bannedItems) {
                    violations.add(BanViolation(BanCategory.ITEM, fullId))
                }
            }
        }

        return violations
    }

    /**
     * Both players see only the banned category for each violation; the exact ids go only to the
     * player whose party holds them.
     */
    private fun sendBanFailureMessages(
        sender: class_3222,
        receiver: class_3222,
        result: DualBanCheck
    ): String {
        // Both players only see the banned category; each player additionally sees their own exact IDs.
        val announceRecipients = listOf(sender, receiver)
        // Sender violations are announced before receiver violations, each to both players.
        for (participantCheck in listOf(result.sender, result.receiver)) {
            for (violation in participantCheck.violations) {
                announceRecipients.forEach { participant ->
                    participant.method_43496(
                        SyvaVikChatPalette.privateLiteral("This challenge cannot start: ")
                            .method_10852(nameComponent(participantCheck.player))
                            .method_10852(SyvaVikChatPalette.privateLiteral(" has a banned ${categoryLabel(violation.category)} in their party."))
                    )
                }
            }
        }
        for (participantCheck in listOf(result.sender, result.receiver)) {
            for (violation in participantCheck.violations) {
                participantCheck.player.method_43496(
                    SyvaVikChatPalette.privateLiteral("Your party includes a banned ${categoryLabel(violation.category)}: ${violation.exactId}.")
                )
            }
        }

        // The summary names the sender if they have violations, otherwise the receiver.
        val firstBadPlayer = listOf(result.sender, result.receiver).firstOrNull { it.violations.isNotEmpty() }
        val firstViolation = firstBadPlayer?.violations?.firstOrNull()
        // The generic text is reached only when neither side has a violation, which acceptDuel
        // rules out by checking hasViolations first.
        return if (firstBadPlayer != null && firstViolation != null) {
            "Challenge blocked: ${firstBadPlayer.player.method_7334().name} has a banned ${categoryLabel(firstViolation.category)} in their party."
        } else {
            "Challenge blocked: a banned entry was detected in a party."
        }
    }

    /**
     * Labels used in the ban messages and summaries.
     */
    private fun categoryLabel(category: BanCategory): String = when (category) {
        BanCategory.SPECIES -> "species"
        BanCategory.MOVE -> "move"
        BanCategory.ABILITY -> "ability"
        BanCategory.ITEM -> "item"
    }


    /**
     * Orders the two UUIDs by compareTo, so (a, b) and (b, a) give the same key for cooldowns and
     * repeat counts.
     */
    private fun pairKey(a: UUID, b: UUID): Pair<UUID, UUID> {
        return if (a < b) a to b else b to a
    }

    /**
     * Losing to a higher-ranked winner costs less, losing to a lower-ranked winner costs more,
     * both scaled by the rank gap.
     */
    private fun lossMultiplierForLoser(loserRank: Int, winnerRank: Int): Double {
        // A loser at rank 3 beaten by rank 8 gets 1 - 0.01 * 5 = 0.95. A loser at rank 8 beaten by
        // rank 3 gets 1 + 0.0125 * 5 = 1.0625.
        val rankDiff = kotlin.math.abs(loserRank - winnerRank)
        return when {
            loserRank < winnerRank -> 1.0 - (0.01 * rankDiff) // underdog, loses to higher
            loserRank > winnerRank -> 1.0 + (LOSS_FAVORITE_PENALTY_PER_RANK * rankDiff) // favorite, loses to lower
            else -> 1.0
        }
    }

    /** Win-gain boost for low rank indices, fading out toward the top of the ladder. */
    private fun lowRankWinAssistMultiplier(rankIndex: Int): Double {
        // Indices below 0 or above 24 get no boost. Index 17 falls in the 1.07 band here but in
        // the 0.89 band of the loss table.
        return when (rankIndex) {
            in 0..4 -> 1.45
            in 5..7 -> 1.40
            in 8..11 -> 1.35
            in 12..13 -> 1.17
            in 14..16 -> 1.15
            in 17..20 -> 1.07
            in 21..24 -> 1.02
            else -> 1.0
        }
    }

    /** Loss softening for low rank indices, fading out toward the top of the ladder. */
    private fun lowRankLossAssistMultiplier(rankIndex: Int): Double {
        // The loss bands split at 17 and 18, while the win bands split at 16 and 17.
        return when (rankIndex) {
            in 0..4 -> 0.75
            in 5..7 -> 0.77
            in 8..11 -> 0.80
            in 12..13 -> 0.87
            in 14..17 -> 0.89
            in 18..20 -> 0.96
            in 21..24 -> 0.98
            else -> 1.0
        }
    }

    /**
     * With no lastBattleAt entry there is no cooldown; otherwise the cooldown holds while less
     * than rematchCooldownMs has passed.
     */
    private fun isOnCooldown(a: UUID, b: UUID): Boolean {
        val last = lastBattleAt[pairKey(a, b)] ?: return false
        // The configured cooldown is read on each call, so a config change applies to pairs whose
        // cooldown is already running.
        return System.currentTimeMillis() - last < SyvaVikSettingsConfig.get().rematchCooldownMs
    }

    /**
     * Truncates to whole seconds: 125 400 ms left shows as 2m 5s, 59 999 ms as 59s, and 400 ms as
     * 0s.
     */
    private fun formatRemainingCooldown(a: UUID, b: UUID): String {
        val last = lastBattleAt[pairKey(a, b)] ?: return "0s"
        val remaining = (SyvaVikSettingsConfig.get().rematchCooldownMs - (System.currentTimeMillis() - last)).coerceAtLeast(0L)
        val totalSeconds = remaining / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return if (minutes > 0) "${minutes}m ${seconds}s" else "${seconds}s"
    }

    /** Busy = ZA duel is active OR player is in any Cobblemon battle. */
    private fun isBusy(player: class_3222): Boolean {
        // The Cobblemon battle check comes first; a player paired in a ZA duel is busy even
        // without a battle.
        if (player.isInBattle()) return true
        return isInZaBattle(player)
    }

    /**
     * The letter before comes from the stored index and the letter after from the new points. A
     * higher index counts as a rank up.
     */
    private fun sendRankTransitionMessageIfNeeded(
        player: class_3222,
        rankBefore: Int,
        pointsAfter: Int
    ) {
        val rankAfter = SyvaVikRanks.rankIndex(pointsAfter)
        if (rankAfter == rankBefore) return
        val beforeLetter = SyvaVikRanks.rankLetterFromRankIndex(rankBefore)
        val afterLetter = SyvaVikRanks.rankLetter(pointsAfter)
        val message = if (rankAfter > rankBefore) {
            "Rank up! $beforeLetter -> $afterLetter ($pointsAfter points)."
        } else {
            "Rank down! $beforeLetter -> $afterLetter ($pointsAfter points)."
        }
        player.method_43496(SyvaVikChatPalette.privateLiteral(message))
        // The public line is sent only when broadcastRankUp is set; the private line above is
        // always sent.
        if (SyvaVikSettingsConfig.get().broadcastRankUp) {
            val publicPart = if (rankAfter > rankBefore) {
                " ranked up to $afterLetter ($pointsAfter points)."
            } else {
                " ranked down to $afterLetter ($pointsAfter points)."
            }
            player.field_13995.method_3760().method_43514(
                class_2561.method_43470("")
                    .method_10852(zaPublicPlayerName(player))
                    .method_10852(zaPublicAccent(class_2561.method_43470(publicPart))),
                false
            )
        }
    }

    /**
     * Walks every online player with one shared timestamp.
     */
    private fun applyDecayForOnlinePlayers(server: MinecraftServer) {
        val now = System.currentTimeMillis()
        for (player in server.method_3760().method_14571()) {
            applyDecayIfNeeded(player, now)
        }
    }

    /**
     * Applies every whole decay period missed since the last ZA battle (or the last consumed
     * period), saving the player even when no points drop.
     */
    private fun applyDecayIfNeeded(player: class_3222, now: Long) {
        val settings = SyvaVikSettingsConfig.get()
        // With decay turned off, nothing is stamped or saved.
        if (!settings.inactivityDecayEnabled) return

        val data = SyvaVikPoints.getData(player)
        // A player with no duel time recorded is only stamped now, so decay starts counting from
        // this moment.
        if (data.lastZaBattleEpochMs <= 0L) {
            data.lastZaBattleEpochMs = now
            SyvaVikPoints.save(player)
            return
        }

        val periodMs = settings.inactivityDecayPeriodMs
        // A zero or negative period turns decay off after the first stamp.
        if (periodMs <= 0L) return

        val elapsedMs = (now - data.lastZaBattleEpochMs).coerceAtLeast(0L)
        // With a period of 1 000 ms and 4 500 ms elapsed, this gives 4 periods. The stamp moves
        // forward 4 000 ms, leaving 500 ms toward the next one.
        val decayPeriods = (elapsedMs / periodMs).toInt()
        if (decayPeriods <= 0) return

        // Consume all missed periods so catch-up matches "4 periods => 4 drops"
        // regardless of whether checks happen via ticks or login.
        data.lastZaBattleEpochMs += (periodMs * decayPeriods)

        // Periods are consumed even at zero points, so a player who gains points later is not
        // charged for that time.
        if (data.points <= 0) {
            SyvaVikPoints.save(player)
            return
        }

        val beforePoints = data.points
        val beforeRankIndex = SyvaVikRanks.rankIndex(beforePoints)
        val beforeRankLabel = SyvaVikRanks.rankLetter(beforePoints)

        // Players below the configured minimum rank index are not decayed.
        val minRankIndex = settings.inactivityDecayMinRankIndex
        // Players below the minimum rank also have their periods consumed, so reaching the minimum
        // later does not bring back decay for the earlier time.
        if (beforeRankIndex < minRankIndex) {
            SyvaVikPoints.save(player)
            return
        }

        val pointsPerPeriod = settings.inactivityDecayPointsPerPeriod
        // A non-positive drop per period only consumes the periods and saves.
        if (pointsPerPeriod <= 0) {
            SyvaVikPoints.save(player)
            return
        }

        // 10 points per period over 4 periods drops 40 points before clamping.
        val totalDrop = pointsPerPeriod * decayPeriods
        data.points = SyvaVikRanks.clampPoints(beforePoints - totalDrop)
        // Decay breaks a win streak but leaves the loss streak and duel history alone.
        data.winStreak = 0

        val afterRankIndex = SyvaVikRanks.rankIndex(data.points)
        // Measured after clamping, so the message shows the points actually removed.
        val pointsLost = beforePoints - data.points

        SyvaVikPoints.save(player)
        SyvaVikLeaderboardCache.invalidate()
        SyvaVikLuckPermsIntegration.syncRank(player)

        val afterRankLabel = SyvaVikRanks.rankLetter(data.points)
        // A rank change gets its own message; this path sends no broadcast and does not refresh
        // the nametag.
        val message = if (afterRankIndex != beforeRankIndex) {
            "Inactivity rank down: $beforeRankLabel -> $afterRankLabel (-$pointsLost points, now ${data.points})."
        } else {
            "Inactivity decay: -$pointsLost points. Rank: $afterRankLabel (${data.points})."
        }
        player.method_43496(SyvaVikChatPalette.privateLiteral(message))
    }

    /**
     * Uses method_5476 when it is not null and otherwise the profile name; method_27661 is applied
     * to whichever is chosen before it is returned.
     */
    private fun nameComponent(player: class_3222): class_2561 =
        (player.method_5476() ?: class_2561.method_43470(player.method_7334().name)).method_27661()

    /**
     * The literal word player stands in for someone who is offline in the expiry notices.
     */
    private fun nameComponentOrPlaceholder(player: class_3222?): class_2561 =
        player?.let(::nameComponent) ?: SyvaVikChatPalette.privateLiteral("player")

    /**
     * The same name choice as nameComponent, restyled with the PUBLIC_NAME color for broadcast
     * lines.
     */
    private fun zaPublicPlayerName(player: class_3222): class_2561 =
        (player.method_5476() ?: class_2561.method_43470(player.method_7334().name)).method_27661().method_27694 { style ->
            style.method_27703(SyvaVikChatPalette.PUBLIC_NAME)
        }

    /**
     * Gives plain public text the PUBLIC_ACCENT color so it sits next to the styled names.
     */
    private fun zaPublicAccent(component: class_2561): class_2561 =
        component.method_27661().method_27694 { style -> style.method_27703(SyvaVikChatPalette.PUBLIC_ACCENT) }

    /**
     * Whole ranges print without a decimal point: 16.0 shows as 16 and 12.5 as 12.5. This is the
     * raw configured value, not the one raised to 1.0 in isWithinRange.
     */
    private fun formattedRange(): String {
        val range = SyvaVikSettingsConfig.get().duelRangeBlocks
        return if (range % 1.0 == 0.0) {
            range.toInt().toString()
        } else {
            range.toString()
        }
    }

    /**
     * Points taken off the winner's gain based on the loser's loss streak before the duel:
     * 0/5/10/20 for streaks up to 4, then +20 per additional loss streak level.
     */
    private fun winnerGainReductionFromLoserLossStreak(lossStreak: Int): Int {
        // Negative streaks count as 0. A streak of 5 gives 20 + 20 = 40 and a streak of 7 gives
        // 80, with no upper bound here; applyOutcome applies the 35 % cap.
        val n = lossStreak.coerceAtLeast(0)
        return when {
            n <= 1 -> 0
            n == 2 -> 5
            n == 3 -> 10
            n == 4 -> 20
            else -> 20 + (n - 4) * 20
        }
    }

    /**
     * The newest result goes at the end, and the oldest are removed from index 0 until at most 20
     * remain.
     */
    private fun pushDuelResult(data: SyvaVikPlayerData, won: Boolean) {
        data.duelHistory.add(won)
        while (data.duelHistory.size > MOMENTUM_WINDOW) {
            data.duelHistory.removeAt(0)
        }
    }

    /**
     * Momentum: each net win in the last [MOMENTUM_WINDOW] results adds
     * [MOMENTUM_STEP], capped at [MOMENTUM_MAX].
     * Cold-start: the bonus scales in linearly with history size over the first [MOMENTUM_WINDOW] duels.
     */
    private fun momentumBonusFraction(data: SyvaVikPlayerData): Double {
        // 10 results with 7 wins give net 4, raw 0.04, scaled by 10 / 20 to 0.02. 20 results with
        // 18 wins give net 16 and 0.16. A net of 20 or more hits the 0.20 cap. A losing record
        // gives 0.
        val h = data.duelHistory
        val n = h.size
        if (n == 0) return 0.0
        val wins = h.count { it }
        val net = wins - (n - wins)
        val raw = (net.coerceAtLeast(0) * MOMENTUM_STEP).coerceAtMost(MOMENTUM_MAX)
        return raw * (n.toDouble() / MOMENTUM_WINDOW).coerceIn(0.0, 1.0)
    }

    /**
     * If the winner is only slightly higher ranked (within [SMURF_GRACE_GAP]), keep momentum at full.
     * For a larger gap, shrink the momentum share of the win multiplier down to [SMURF_MIN_SCALE].
     */
    private fun momentumScaleForFavoriteGap(winnerRank: Int, loserRank: Int): Double {
        // A winner at an equal or lower index than the loser always keeps full momentum. A gap of
        // 5 gives 1 - 0.06 * 2 = 0.88.
        if (winnerRank <= loserRank) return 1.0
        val gap = winnerRank - loserRank
        if (gap <= SMURF_GRACE_GAP) return 1.0
        val extra = gap - SMURF_GRACE_GAP
        return (1.0 - SMURF_MOMENTUM_K * extra).coerceIn(SMURF_MIN_SCALE, 1.0)
    }
}
