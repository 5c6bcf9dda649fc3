/*
 * Registers the /za command tree and the separate /zagui root, and builds the chat replies and the
 * GUI snapshot those commands send. Each node is gated by a SyvaVikPermissions requirement. Its
 * executes lambda takes the issuing player or a player argument, calls into SyvaVikDuelManager,
 * SyvaVikPoints, SyvaVikRewards or the ban configs, then answers with SyvaVikChatPalette text. The
 * gui and zagui paths both end in sendGuiState, which ships the guiPayload snapshot only when the
 * client can receive OpenZaGuiPayload. Admin point edits all pass through updatePoints. The
 * formatting helpers at the bottom turn numbers and label sets into the short strings that the
 * help text and the payload share.
 */
package com.syvavik.duel

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.syvavik.command.SyvaVikPermissions
import com.syvavik.config.SyvaVikBanConfig
import com.syvavik.config.SyvaVikConfig
import com.syvavik.config.SyvaVikParticipantBanConfig
import com.syvavik.config.SyvaVikRewardConfig
import com.syvavik.config.SyvaVikSettingsConfig
import com.syvavik.integration.SyvaVikLuckPermsIntegration
import com.syvavik.integration.SyvaVikShinyIntegration
import com.syvavik.network.OpenZaGuiPayload
import com.syvavik.player.SyvaVikPoints
import com.syvavik.player.SyvaVikRanks
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2186
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_3222

/**
 * Holds no fields. Every handler reads and writes state only through the other SyvaVik objects it
 * calls, so the command lambdas can be registered once and run any number of times.
 */
object SyvaVikDuelCommands {

    /**
     * Builds the whole tree in a single register call per root. In Brigadier a child node is
     * reachable only when its parent's requirement also passes, so nested requirements stack. For
     * example, /za points set needs both syvavik.points.self and syvavik.points.admin.
     */
    fun register(dispatcher: CommandDispatcher<class_2168>) {
        // Built once and attached under "rank". Its own requirement gates only the other-player
        // form. Bare /za rank needs only syvavik.rank.
        val rankTargetArg = class_2170.method_9244("player", class_2186.method_9305())
            .requires(SyvaVikPermissions.require("syvavik.rank.others"))
            .executes { ctx ->
                val issuer = ctx.source
                // The player named by the argument, not the issuer. The reply goes to the issuer,
                // so a console or another player can look anyone up.
                val target = class_2186.method_9315(ctx, "player")
                val data = SyvaVikPoints.getData(target)
                // The rank letter is derived from the stored point total on every call, never
                // stored, so it always matches the points shown beside it.
                val rank = SyvaVikRanks.rankLetter(data.points)
                // Lookups like this one pass false as the second argument to method_9226. Admin
                // actions that change state (clearcd, ban, unban, reload, points edits, successful
                // simulations) pass true.
                issuer.method_9226(
                    {
                        // An empty root literal lets the player's name component come first while
                        // the sentence keeps the private palette styling.
                        SyvaVikChatPalette.privateLiteral("")
                            .method_10852(nameComponent(target))
                            .method_10852(
                                SyvaVikChatPalette.privateLiteral(
                                    " is rank $rank (${data.points} points).",
                                ),
                            )
                    },
                    false,
                )
                // Every executes lambda in this tree returns 1, the Brigadier result count, even
                // when the underlying call reports a refusal through chat.
                1
            }

        // The bare /za node has no requirement of its own and only sends the prompt; all real work
        // is in the subcommands.
        dispatcher.register(
            class_2170.method_9247("za")
                .executes { ctx ->
                    sendGuiPrompt(ctx.source)
                    1
                }
                .then(
                    class_2170.method_9247("challenge")
                        .requires(SyvaVikPermissions.require("syvavik.challenge"))
                        .then(
                            class_2170.method_9244("player", class_2186.method_9305())
                                .executes { ctx ->
                                    val sender = ctx.source.method_9207()
                                    // The sender is always the issuing player and the receiver
                                    // comes from the argument. This order is reversed in the
                                    // accept branch below.
                                    val receiver = class_2186.method_9315(ctx, "player")
                                    // The bare /za challenge <player> form and the explicit
                                    // "single" form both request DuelType.SINGLE. Only the
                                    // "double" literal selects DOUBLE.
                                    SyvaVikDuelManager.requestDuel(sender, receiver, SyvaVikDuelManager.DuelType.SINGLE)
                                    1
                                }
                                .then(
                                    class_2170.method_9247("single")
                                        .executes { ctx ->
                                            val sender = ctx.source.method_9207()
                                            val receiver = class_2186.method_9315(ctx, "player")
                                            SyvaVikDuelManager.requestDuel(sender, receiver, SyvaVikDuelManager.DuelType.SINGLE)
                                            1
                                        },
                                )
                                .then(
                                    class_2170.method_9247("double")
                                        .executes { ctx ->
                                            val sender = ctx.source.method_9207()
                                            val receiver = class_2186.method_9315(ctx, "player")
                                            // The only path in this file that creates a DOUBLE
                                            // duel request.
                                            SyvaVikDuelManager.requestDuel(sender, receiver, SyvaVikDuelManager.DuelType.DOUBLE)
                                            1
                                        },
                                ),
                        ),
                )
                .then(
                    class_2170.method_9247("accept")
                        .requires(SyvaVikPermissions.require("syvavik.accept"))
                        .then(
                            class_2170.method_9244("player", class_2186.method_9305())
                                .executes { ctx ->
                                    val receiver = ctx.source.method_9207()
                                    // Here the issuer is the receiver of the earlier challenge,
                                    // and the argument names the player who sent it. acceptDuel
                                    // takes them in that receiver-then-sender order.
                                    val sender = class_2186.method_9315(ctx, "player")
                                    SyvaVikDuelManager.acceptDuel(receiver, sender)
                                    1
                                },
                        ),
                )
                .then(
                    class_2170.method_9247("toggle")
                        .requires(SyvaVikPermissions.require("syvavik.toggle"))
                        .executes { ctx ->
                            val player = ctx.source.method_9207()
                            // Reads the current flag and stores its inverse. If a player is
                            // accepting, /za toggle stores false and reports the opt-out message.
                            val newValue = !SyvaVikDuelManager.isAcceptingChallenges(player)
                            SyvaVikDuelManager.setAcceptingChallenges(player, newValue)
                            sendToggleFeedback(player, newValue)
                            1
                        }
                        .then(
                            class_2170.method_9247("on")
                                .executes { ctx ->
                                    val player = ctx.source.method_9207()
                                    // The on and off forms set the flag outright, so repeating
                                    // them is harmless and still sends the same feedback.
                                    SyvaVikDuelManager.setAcceptingChallenges(player, true)
                                    sendToggleFeedback(player, true)
                                    1
                                },
                        )
                        .then(
                            class_2170.method_9247("off")
                                .executes { ctx ->
                                    val player = ctx.source.method_9207()
                                    SyvaVikDuelManager.setAcceptingChallenges(player, false)
                                    sendToggleFeedback(player, false)
                                    1
                                },
                        ),
                )
                .then(
                    class_2170.method_9247("draw")
                        .requires(SyvaVikPermissions.require("syvavik.draw"))
                        .executes { ctx ->
                            val player = ctx.source.method_9207()
                            // Takes no target; which battle and which opponent are involved is
                            // left entirely to SyvaVikDuelManager.requestDraw.
                            SyvaVikDuelManager.requestDraw(player)
                            1
                        }
                        .then(
                            class_2170.method_9247("accept")
                                .requires(SyvaVikPermissions.require("syvavik.draw.accept"))
                                .executes { ctx ->
                                    val player = ctx.source.method_9207()
                                    // Reachable only with both syvavik.draw (parent) and
                                    // syvavik.draw.accept. The help text offers a chat button as
                                    // the other way to accept.
                                    SyvaVikDuelManager.acceptDraw(player)
                                    1
                                },
                        ),
                )
                .then(
                    class_2170.method_9247("points")
                        .requires(SyvaVikPermissions.require("syvavik.points.self"))
                        .executes { ctx ->
                            val player = ctx.source.method_9207()
                            // Always reports the issuer's own total; other players' totals are
                            // only shown through /za rank <player>.
                            val data = SyvaVikPoints.getData(player)
                            player.method_43496(
                                SyvaVikChatPalette.privateLiteral("ZA Royale points: ${data.points}."),
                            )
                            1
                        }
                        .then(
                            class_2170.method_9247("set")
                                .requires(SyvaVikPermissions.require("syvavik.points.admin", 2))
                                .then(
                                    class_2170.method_9244("player", class_2186.method_9305())
                                        .then(
                                            class_2170.method_9244("amount", IntegerArgumentType.integer(0))
                                                .executes { ctx ->
                                                    val source = ctx.source
                                                    val target = class_2186.method_9315(ctx, "player")
                                                    // IntegerArgumentType.integer(0) rejects negatives
                                                    // at parse time, so amount is never below 0; the
                                                    // direction comes from the mode string instead.
                                                    val amount = IntegerArgumentType.getInteger(ctx, "amount")
                                                    // The three points branches differ only in the mode
                                                    // string passed here.
                                                    updatePoints(source, target, amount, "set")
                                                    1
                                                },
                                        ),
                                ),
                        )
                        .then(
                            class_2170.method_9247("add")
                                .requires(SyvaVikPermissions.require("syvavik.points.admin", 2))
                                .then(
                                    class_2170.method_9244("player", class_2186.method_9305())
                                        .then(
                                            class_2170.method_9244("amount", IntegerArgumentType.integer(0))
                                                .executes { ctx ->
                                                    val source = ctx.source
                                                    val target = class_2186.method_9315(ctx, "player")
                                                    val amount = IntegerArgumentType.getInteger(ctx, "amount")
                                                    // With "add" the amount is summed onto the current
                                                    // total before clamping.
                                                    updatePoints(source, target, amount, "add")
                                                    1
                                                },
                                        ),
                                ),
                        )
                        .then(
                            class_2170.method_9247("subtract")
                                .requires(SyvaVikPermissions.require("syvavik.points.admin", 2))
                                .then(
                                    class_2170.method_9244("player", class_2186.method_9305())
                                        .then(
                                            class_2170.method_9244("amount", IntegerArgumentType.integer(0))
                                                .executes { ctx ->
                                                    val source = ctx.source
                                                    val target = class_2186.method_9315(ctx, "player")
                                                    val amount = IntegerArgumentType.getInteger(ctx, "amount")
                                                    // With "subtract" the amount is taken off the
                                                    // current total before clamping.
                                                    updatePoints(source, target, amount, "subtract")
                                                    1
                                                },
                                        ),
                                ),
                        ),
                )
                .then(
                    class_2170.method_9247("clearcd")
                        .requires(SyvaVikPermissions.require("syvavik.admin.clearcd", 2))
                        .then(
                            class_2170.method_9244("player1", class_2186.method_9305())
                                .then(
                                    class_2170.method_9244("player2", class_2186.method_9305())
                                        .executes { ctx ->
                                            val source = ctx.source
                                            // The two player arguments are read independently, so
                                            // nothing here stops both from naming the same player.
                                            val player1 = class_2186.method_9315(ctx, "player1")
                                            val player2 = class_2186.method_9315(ctx, "player2")
                                            val uuidA = player1.method_5667()
                                            val uuidB = player2.method_5667()
                                            // The returned flag only selects the reply wording;
                                            // the command returns 1 whether or not a cooldown
                                            // existed.
                                            val cleared = SyvaVikDuelManager.clearRematchCooldown(uuidA, uuidB)
                                            // Passes true so the change is treated like the other
                                            // admin actions, even when nothing was cleared.
                                            source.method_9226({
                                                val prefix =
                                                    if (cleared) {
                                                        "Cleared ZA rematch cooldown between "
                                                    } else {
                                                        "No ZA rematch cooldown exists between "
                                                    }
                                                SyvaVikChatPalette.privateLiteral(prefix)
                                                    .method_10852(nameComponent(player1))
                                                    .method_10852(SyvaVikChatPalette.privateLiteral(" and "))
                                                    .method_10852(nameComponent(player2))
                                                    .method_10852(SyvaVikChatPalette.privateLiteral("."))
                                            }, true)
                                            1
                                        },
                                ),
                        ),
                )
                .then(
                    class_2170.method_9247("ban")
                        .requires(SyvaVikPermissions.require("syvavik.duelban", 2))
                        .then(
                            class_2170.method_9244("player", class_2186.method_9305())
                                .executes { ctx ->
                                    val source = ctx.source
                                    val target = class_2186.method_9315(ctx, "player")
                                    val uuid = target.method_5667()
                                    // ban reports whether the UUID was newly added. False means
                                    // the player was already on the list, and only the issuer
                                    // hears about it.
                                    if (SyvaVikParticipantBanConfig.ban(uuid)) {
                                        source.method_9226({
                                            SyvaVikChatPalette.privateLiteral("Banned from ZA Royale duels: ")
                                                .method_10852(nameComponent(target))
                                                .method_10852(SyvaVikChatPalette.privateLiteral("."))
                                        }, true)
                                        // The target is told only when their ban state actually
                                        // changed, so a repeated ban does not message them again.
                                        target.method_43496(
                                            SyvaVikChatPalette.privateLiteral(
                                                "You have been banned from ZA Royale duels.",
                                            ),
                                        )
                                    } else {
                                        // The no-op reply passes false, unlike the successful ban
                                        // above.
                                        source.method_9226({
                                            SyvaVikChatPalette.privateLiteral("")
                                                .method_10852(nameComponent(target))
                                                .method_10852(
                                                    SyvaVikChatPalette.privateLiteral(
                                                        " is already banned from ZA Royale duels.",
                                                    ),
                                                )
                                        }, false)
                                    }
                                    1
                                },
                        ),
                )
                .then(
                    class_2170.method_9247("unban")
                        .requires(SyvaVikPermissions.require("syvavik.duelunban", 2))
                        .then(
                            class_2170.method_9244("player", class_2186.method_9305())
                                .executes { ctx ->
                                    val source = ctx.source
                                    val target = class_2186.method_9315(ctx, "player")
                                    val uuid = target.method_5667()
                                    // Mirrors the ban branch: unban returns false when the UUID
                                    // was not on the list.
                                    if (SyvaVikParticipantBanConfig.unban(uuid)) {
                                        source.method_9226({
                                            SyvaVikChatPalette.privateLiteral("Removed ZA Royale duel ban: ")
                                                .method_10852(nameComponent(target))
                                                .method_10852(SyvaVikChatPalette.privateLiteral("."))
                                        }, true)
                                        // As with bans, the target is notified only on an actual
                                        // removal.
                                        target.method_43496(
                                            SyvaVikChatPalette.privateLiteral(
                                                "You are no longer banned from ZA Royale duels.",
                                            ),
                                        )
                                    } else {
                                        source.method_9226({
                                            SyvaVikChatPalette.privateLiteral("")
                                                .method_10852(nameComponent(target))
                                                .method_10852(
                                                    SyvaVikChatPalette.privateLiteral(
                                                        " is not banned from ZA Royale duels.",
                                                    ),
                                                )
                                        }, false)
                                    }
                                    1
                                },
                        ),
                )
                .then(
                    class_2170.method_9247("shinyboost")
                        .requires(SyvaVikPermissions.require("syvavik.shinyboost"))
                        .executes { ctx ->
                            val player = ctx.source.method_9207()
                            val data = SyvaVikPoints.getData(player)
                            val rank = SyvaVikRanks.rankLetter(data.points)
                            // Uses the same calculateBoostDetails inputs as guiPayload, so the
                            // chat reply and the GUI show identical rolls and rate for the same
                            // points.
                            val boost = SyvaVikShinyIntegration.calculateBoostDetails(
                                baseRate = SyvaVikShinyIntegration.currentBaseRate(),
                                points = data.points,
                            )
                            // Rolls and rate are run through formatRolls and formatShinyRate, so a
                            // rate below 1 still prints as "1 in 1".
                            player.method_43496(
                                SyvaVikChatPalette.privateLiteral(
                                    "ZA shiny boost -> Rank: $rank, " +
                                        "Rolls: ${formatRolls(boost.rolls)}, " +
                                        "Effective chance: ~1 in ${formatShinyRate(boost.effectiveRate)}.",
                                ),
                            )
                            1
                        },
                )
                .then(
                    class_2170.method_9247("record")
                        .requires(SyvaVikPermissions.require("syvavik.record"))
                        .executes { ctx ->
                            val player = ctx.source.method_9207()
                            val data = SyvaVikPoints.getData(player)
                            // Wins, losses and battles are printed as stored; this line does no
                            // arithmetic on them.
                            player.method_43496(
                                SyvaVikChatPalette.privateLiteral(
                                    "ZA record: ${data.zaWins}W-${data.zaLosses}L " +
                                        "(${data.zaBattles} battles).",
                                ),
                            )
                            1
                        },
                )
                .then(
                    class_2170.method_9247("rank")
                        .requires(SyvaVikPermissions.require("syvavik.rank"))
                        .executes { ctx ->
                            val player = ctx.source.method_9207()
                            val data = SyvaVikPoints.getData(player)
                            // The same derivation as the other-player form in rankTargetArg, but
                            // the reply goes straight to the player rather than through
                            // method_9226.
                            val rank = SyvaVikRanks.rankLetter(data.points)
                            player.method_43496(
                                SyvaVikChatPalette.privateLiteral(
                                    "ZA Royale rank: $rank (${data.points} points).",
                                ),
                            )
                            1
                        }
                        .then(rankTargetArg),
                )
                .then(
                    class_2170.method_9247("simulate")
                        .requires(SyvaVikPermissions.requireSimulateAny())
                        .then(
                            class_2170.method_9247("win")
                                .requires(SyvaVikPermissions.require("syvavik.simulate.win", 2))
                                .then(
                                    class_2170.method_9244(
                                        "avgRankIndex",
                                        IntegerArgumentType.integer(0, SyvaVikRanks.MAX_RANK_INDEX),
                                    )
                                        .executes { ctx ->
                                            val target = ctx.source.method_9207()
                                            // The argument type bounds this to 0 through
                                            // SyvaVikRanks.MAX_RANK_INDEX inclusive, so
                                            // out-of-range indexes never reach the reward code.
                                            val idx = IntegerArgumentType.getInteger(ctx, "avgRankIndex")
                                            // The bare form simulates for the issuer. The form
                                            // with a player argument below does the same for
                                            // another player, and both report back to the issuer.
                                            val ok = SyvaVikRewards.giveWinnerRewardSimulated(target, idx)
                                            sendSimulateWinFeedback(ctx.source, target, idx, ok)
                                            1
                                        }
                                        .then(
                                            class_2170.method_9244("player", class_2186.method_9305())
                                                .executes { ctx ->
                                                    val target = class_2186.method_9315(ctx, "player")
                                                    val idx = IntegerArgumentType.getInteger(ctx, "avgRankIndex")
                                                    val ok = SyvaVikRewards.giveWinnerRewardSimulated(target, idx)
                                                    sendSimulateWinFeedback(ctx.source, target, idx, ok)
                                                    1
                                                },
                                        ),
                                ),
                        )
                        .then(
                            class_2170.method_9247("lose")
                                .requires(SyvaVikPermissions.require("syvavik.simulate.lose", 2))
                                .then(
                                    class_2170.method_9244(
                                        "avgRankIndex",
                                        IntegerArgumentType.integer(0, SyvaVikRanks.MAX_RANK_INDEX),
                                    )
                                        .executes { ctx ->
                                            val target = ctx.source.method_9207()
                                            val idx = IntegerArgumentType.getInteger(ctx, "avgRankIndex")
                                            // Consolation is looked up with the same avg rank
                                            // index scale as winner rewards.
                                            val ok = SyvaVikRewards.giveLoserConsolationSimulated(target, idx)
                                            // sendSimulateLoseFeedback checks the
                                            // consolation-enabled flag itself, so a false ok can
                                            // have two different explanations.
                                            sendSimulateLoseFeedback(ctx.source, target, idx, ok)
                                            1
                                        }
                                        .then(
                                            class_2170.method_9244("player", class_2186.method_9305())
                                                .executes { ctx ->
                                                    val target = class_2186.method_9315(ctx, "player")
                                                    val idx = IntegerArgumentType.getInteger(ctx, "avgRankIndex")
                                                    val ok = SyvaVikRewards.giveLoserConsolationSimulated(target, idx)
                                                    sendSimulateLoseFeedback(ctx.source, target, idx, ok)
                                                    1
                                                },
                                        ),
                                ),
                        ),
                )
                .then(
                    class_2170.method_9247("reload")
                        .requires(SyvaVikPermissions.require("syvavik.reload", 2))
                        .executes { ctx ->
                            SyvaVikConfig.loadAll()
                            val server = ctx.source.method_9211()
                            // Nametags are refreshed only after the config reload, so they are
                            // rebuilt from the values just loaded.
                            SyvaVikNametagManager.refreshAll(server)
                            ctx.source.method_9226(
                                {
                                    SyvaVikChatPalette.privateLiteral(
                                        "ZA Royale config, rewards, and nametags reloaded.",
                                    )
                                },
                                true,
                            )
                            1
                        },
                )
                .then(
                    class_2170.method_9247("gui")
                        .requires(SyvaVikPermissions.require("syvavik.help"))
                        .executes { ctx ->
                            openGui(ctx.source)
                            1
                        },
                )
                .then(
                    class_2170.method_9247("help")
                        .requires(SyvaVikPermissions.require("syvavik.help"))
                        .executes { ctx ->
                            sendHelp(ctx.source)
                            1
                        },
                ),
        )

        // A second root so the prompt's button can run a one-word command; it does not pass
        // through the /za node's tree.
        dispatcher.register(
            class_2170.method_9247("zagui")
                .requires(SyvaVikPermissions.require("syvavik.help"))
                .executes { ctx ->
                    openGui(ctx.source)
                    1
                },
        )
    }

    /**
     * Only a player source reaches sendGuiState; the GUI is always opened with the default status
     * values.
     */
    private fun openGui(source: class_2168) {
        val player = source.method_9207()
        sendGuiState(player)
    }

    /**
     * Public so other code can push a refreshed snapshot with a status line or a close request;
     * the defaults mean no message, not an error, and keep the GUI open.
     */
    fun sendGuiState(
        player: class_3222,
        statusMessage: String = "",
        statusIsError: Boolean = false,
        closeGui: Boolean = false,
    ) {
        // ServerPlayNetworking.canSend is false when the client has not registered the
        // OpenZaGuiPayload channel. In that case the payload is never built and a chat notice is
        // sent instead.
        if (ServerPlayNetworking.canSend(player, OpenZaGuiPayload.TYPE)) {
            ServerPlayNetworking.send(
                player,
                guiPayload(
                    player = player,
                    statusMessage = statusMessage,
                    statusIsError = statusIsError,
                    closeGui = closeGui,
                ),
            )
        } else {
            // The fallback reply for clients without the GUI payload channel.
            player.method_43496(
                SyvaVikChatPalette.privateLiteral("The ZA Royale GUI is not available on this client."),
            )
        }
    }

    /**
     * Collects one complete snapshot on every call, from points data, settings, reward config,
     * shiny boost, leaderboard, pending requests, ban lists and online players. Nothing is kept
     * between calls.
     */
    fun guiPayload(
        player: class_3222,
        statusMessage: String = "",
        statusIsError: Boolean = false,
        closeGui: Boolean = false,
    ): OpenZaGuiPayload {
        // The same per-player data object supplies rank, points, record, streaks and the
        // accepting-challenges flag below.
        val data = SyvaVikPoints.getData(player)
        val settings = SyvaVikSettingsConfig.get()
        val rewards = SyvaVikRewardConfig.get()
        val shinyBoost = SyvaVikShinyIntegration.calculateBoostDetails(
            baseRate = SyvaVikShinyIntegration.currentBaseRate(),
            points = data.points,
        )
        // Taken from SyvaVikLeaderboardCache, which updatePoints invalidates after an admin edit,
        // so the next payload reflects the new totals.
        val leaderboard = SyvaVikLeaderboardCache.build(player.field_13995)
        // duelType is sent lowercased, so SINGLE becomes "single", matching the literal names of
        // the challenge subcommands.
        val incomingChallenges = SyvaVikDuelManager.incomingChallengesFor(player).map { challenge ->
            OpenZaGuiPayload.IncomingChallengeEntry(
                senderName = challenge.senderName,
                duelType = challenge.duelType.name.lowercase(),
                secondsRemaining = challenge.secondsRemaining,
            )
        }
        // Null when there is no pending draw request, and the payload field stays null in that
        // case.
        val incomingDrawRequest = SyvaVikDuelManager.incomingDrawRequestFor(player)?.let { request ->
            OpenZaGuiPayload.IncomingDrawRequestEntry(
                requesterName = request.requesterName,
                secondsRemaining = request.secondsRemaining,
            )
        }
        // Sorted by lowercased name, so ["bob", "Alice"] becomes ["Alice", "bob"]; the issuing
        // player is included like anyone else.
        val onlinePlayers = player.field_13995.method_3760().method_14571()
            .map { it.method_7334().name }
            .sortedBy { it.lowercase() }
        // The ban lists are sorted here so the client receives them in a stable order whatever
        // order the config sets return.
        return OpenZaGuiPayload(
            playerRank = SyvaVikRanks.rankLetter(data.points),
            playerPoints = data.points,
            recordWins = data.zaWins,
            recordLosses = data.zaLosses,
            recordBattles = data.zaBattles,
            winStreak = data.winStreak,
            lossStreak = data.lossStreak,
            acceptingChallenges = data.acceptIncomingChallenges,
            inZaBattle = SyvaVikDuelManager.isInZaBattle(player),
            shinyRolls = formatRolls(shinyBoost.rolls),
            shinyRate = formatShinyRate(shinyBoost.effectiveRate),
            duelRangeBlocks = formatDuelRange(settings.duelRangeBlocks),
            rematchCooldownMinutes = settings.rematchCooldownMinutes,
            battleRules = battleRulesSummary(settings),
            bannedSpecies = SyvaVikBanConfig.bannedSpecies().sorted(),
            bannedMoves = SyvaVikBanConfig.bannedMoves().sorted(),
            bannedAbilities = SyvaVikBanConfig.bannedAbilities().sorted(),
            bannedItems = SyvaVikBanConfig.bannedItems().sorted(),
            limitedCategories = buildLimitedCategoryEntries(),
            restrictedGroups = restrictedGroupsSummary(),
            useLegendaryBanList = SyvaVikBanConfig.useLegendaryBanList(),
            allowDynamax = settings.allowDynamax,
            allowTerastallize = settings.allowTerastallize,
            allowZMoves = settings.allowZMoves,
            allowMegaEvolution = settings.allowMegaEvolution,
            winnerRewardCount = rewards.winnerRewards.size,
            loserRewardCount = rewards.loserConsolationRewards.size,
            loserConsolationEnabled = rewards.loserConsolationEnabled,
            rankBonusDivisor = rewards.rankBonusDivisor,
            statusMessage = statusMessage,
            statusIsError = statusIsError,
            leaderboard = leaderboard,
            incomingChallenges = incomingChallenges,
            incomingDrawRequest = incomingDrawRequest,
            onlinePlayers = onlinePlayers,
            closeGui = closeGui,
        )
    }

    /**
     * Emits one entry per distinct category label. Entries follow buildSet's insertion order:
     * restricted labels first, then labels that only have species, then labels that only appear in
     * shared groups.
     */
    private fun buildLimitedCategoryEntries(): List<OpenZaGuiPayload.LimitedCategoryEntry> {
        val groups = SyvaVikBanConfig.sharedCountGroups()
        val speciesByLabel = SyvaVikBanConfig.restrictedLegendarySpeciesByLabel()
        val defaultAllowed = SyvaVikBanConfig.maxLegendaryPerParty()
        // Every known label: the restricted list, labels with species, and labels in shared groups.
        val categoryLabels = buildSet {
            addAll(SyvaVikBanConfig.restrictedLegendaryLabels())
            addAll(speciesByLabel.keys)
            groups.forEach { addAll(it.labels) }
        }
        // A label listed in several groups takes the first matching group only. For example, with
        // groups [{labels [a, b], limit 2}], label a gets allowed 2 and sharedWith [b], while an
        // ungrouped label c gets the default cap and an empty sharedWith.
        return categoryLabels.map { label ->
            val owningGroup = groups.firstOrNull { label in it.labels }
            OpenZaGuiPayload.LimitedCategoryEntry(
                id = label,
                // Per-category allowance: the shared-pool cap when grouped, otherwise the default.
                allowed = owningGroup?.limit ?: defaultAllowed,
                sharedWith = owningGroup?.labels?.filter { it != label }.orEmpty().sorted(),
                pokemon = speciesByLabel[label].orEmpty().sorted(),
            )
        }
    }

    /**
     * Sends a clickable button whose style carries the "/zagui" command string and a short
     * description, followed by the plain-text instruction for the same command.
     */
    private fun sendGuiPrompt(source: class_2168) {
        val openButton = class_2561.method_43470("[Open ZA GUI]")
            .method_27694 { style ->
                style.method_27703(SyvaVikChatPalette.PRIVATE)
                    .method_10982(true)
                    .method_10958(class_2558(class_2558.class_2559.field_11750, "/zagui"))
                    .method_10949(
                        class_2568(
                            class_2568.class_5247.field_24342,
                            SyvaVikChatPalette.privateLiteral("Open the ZA Royale GUI."),
                        ),
                    )
            }
        // Passes false, like the other informational replies.
        source.method_9226({
            SyvaVikChatPalette.privateLiteral("ZA Royale controls: ")
                .method_10852(openButton)
                .method_10852(SyvaVikChatPalette.privateLiteral(" or run /zagui."))
        }, false)
    }

    /**
     * Each message names the opposite subcommand so the player can undo the change.
     */
    private fun sendToggleFeedback(player: class_3222, accepting: Boolean) {
        val message = if (accepting) {
            "You are now accepting incoming ZA Royale challenges. (/za toggle off to opt out.)"
        } else {
            "You are no longer accepting incoming ZA Royale challenges. (/za toggle on to re-enable.)"
        }
        player.method_43496(SyvaVikChatPalette.privateLiteral(message))
    }

    /**
     * Only the three literal modes are passed by the command tree. An unrecognised mode keeps the
     * current points but still saves, invalidates the cache, syncs and reports.
     */
    private fun updatePoints(
        source: class_2168,
        target: class_3222,
        amount: Int,
        mode: String,
    ) {
        val data = SyvaVikPoints.getData(target)
        val oldPoints = data.points
        // Every result goes through SyvaVikRanks.clampPoints. With 100 points, "subtract 150"
        // hands clampPoints -50 and "set 150" hands it 150 directly; the final value is whatever
        // clampPoints returns.
        val newPoints = when (mode) {
            "set" -> SyvaVikRanks.clampPoints(amount)
            "add" -> SyvaVikRanks.clampPoints(data.points + amount)
            "subtract" -> SyvaVikRanks.clampPoints(data.points - amount)
            else -> data.points
        }
        // The clamped value is stored before anything is saved or reported, so the feedback below
        // reads the final total from data.points.
        data.points = newPoints
        // An admin edit also stamps lastZaBattleEpochMs with the current wall-clock time, just as
        // other code may stamp it after a battle.
        data.lastZaBattleEpochMs = System.currentTimeMillis()
        // Saves first, then drops the leaderboard cache, then syncs the rank, so the sync and any
        // rebuilt leaderboard both see the persisted total.
        SyvaVikPoints.save(target)
        SyvaVikLeaderboardCache.invalidate()
        SyvaVikLuckPermsIntegration.syncRank(target)

        // The old total was captured before the write, so each message shows the change as "old ->
        // new". For example, "Added 20 ZA points to X: 80 -> 100."
        val feedback = when (mode) {
            "set" -> SyvaVikChatPalette.privateLiteral("Set ZA points for ")
                .method_10852(nameComponent(target))
                .method_10852(SyvaVikChatPalette.privateLiteral(": $oldPoints -> ${data.points}."))
            "add" -> SyvaVikChatPalette.privateLiteral("Added $amount ZA points to ")
                .method_10852(nameComponent(target))
                .method_10852(SyvaVikChatPalette.privateLiteral(": $oldPoints -> ${data.points}."))
            "subtract" -> SyvaVikChatPalette.privateLiteral("Removed $amount ZA points from ")
                .method_10852(nameComponent(target))
                .method_10852(SyvaVikChatPalette.privateLiteral(": $oldPoints -> ${data.points}."))
            else -> SyvaVikChatPalette.privateLiteral(
                "ZA points updated for ${target.method_7334().name}: $oldPoints -> ${data.points}.",
            )
        }
        // The text is built once and reused by the lambda; true marks it as an admin action.
        source.method_9226({ feedback }, true)
        // The target is always told the new total, even when clamping left it unchanged.
        target.method_43496(
            SyvaVikChatPalette.privateLiteral("Your ZA points were updated by an admin. New total: ${data.points}."),
        )
    }

    /**
     * Sends one chat line per setting, all with false, reading the live config on every call so
     * the text follows a reload.
     */
    private fun sendHelp(source: class_2168) {
        val settings = SyvaVikSettingsConfig.get()
        // displayList sorts each ban set and prints "none" when it is empty, so an empty config
        // never yields a blank line.
        val speciesBans = displayList(SyvaVikBanConfig.bannedSpecies())
        val moveBans = displayList(SyvaVikBanConfig.bannedMoves())
        val abilityBans = displayList(SyvaVikBanConfig.bannedAbilities())
        val itemBans = displayList(SyvaVikBanConfig.bannedItems())
        val restrictedLabels = displayList(SyvaVikBanConfig.restrictedLegendaryLabels())
        // Human-readable share-count groups: "max 2: [A + B], max 1: [...]"
        val sharedGroupsDisplay = SyvaVikBanConfig.sharedCountGroups()
            .joinToString(", ") { group -> "max ${group.limit}: [${group.labels.sorted().joinToString(" + ")}]" }
            .ifBlank { "(none — no labels are restricted)" }

        // The header goes first, and the lines follow in the same fixed order on every call.
        source.method_9226({ SyvaVikChatPalette.privateLiteral("=== ZA Royale Help ===") }, false)
        source.method_9226(
            {
                SyvaVikChatPalette.privateLiteral("Draw (ZA Royale battle only): /za draw — opponent clicks [Accept draw] in chat or runs /za draw accept (10s). No rank change.")
            },
            false,
        )
        source.method_9226(
            {
                SyvaVikChatPalette.privateLiteral("Opt out of challenges: /za toggle (or /za toggle on|off).")
            },
            false,
        )
        source.method_9226(
            { SyvaVikChatPalette.privateLiteral("Challenge range: ${settings.duelRangeBlocks} blocks") },
            false,
        )
        source.method_9226(
            { SyvaVikChatPalette.privateLiteral("Rematch cooldown: ${settings.rematchCooldownMinutes} minutes") },
            false,
        )
        source.method_9226(
            { SyvaVikChatPalette.privateLiteral("Use legendary ban list: ${SyvaVikBanConfig.useLegendaryBanList()}") },
            false,
        )
        source.method_9226(
            { SyvaVikChatPalette.privateLiteral("Default restricted-group cap (used when a group omits its own): ${SyvaVikBanConfig.maxLegendaryPerParty()} (labels: $restrictedLabels)") },
            false,
        )
        source.method_9226(
            { SyvaVikChatPalette.privateLiteral("Restricted share-count groups: $sharedGroupsDisplay") },
            false,
        )
        source.method_9226(
            {
                // A floor of 0 or below means decay applies to every rank. A floor of 3 prints the
                // letter for rank index 3 with "(index 3) and above".
                val minRank = settings.inactivityDecayMinRankIndex
                val rankFloorText = when {
                    minRank <= 0 -> "all ranks"
                    else -> "rank ${SyvaVikRanks.rankLetterFromRankIndex(minRank)} (index $minRank) and above"
                }
                SyvaVikChatPalette.privateLiteral(
                    "Inactivity decay enabled: ${settings.inactivityDecayEnabled} " +
                        "(-${settings.inactivityDecayPointsPerPeriod} points every " +
                        "${settings.inactivityDecayDaysPerRank} day(s) of no ZA battles, " +
                        "applies to $rankFloorText)",
                )
            },
            false,
        )
        source.method_9226(
            { SyvaVikChatPalette.privateLiteral("Allow Dynamax in ZA battles: ${settings.allowDynamax}") },
            false,
        )
        source.method_9226(
            { SyvaVikChatPalette.privateLiteral("Allow Terastallize in ZA battles: ${settings.allowTerastallize}") },
            false,
        )
        source.method_9226(
            { SyvaVikChatPalette.privateLiteral("Allow Z-Moves in ZA battles: ${settings.allowZMoves}") },
            false,
        )
        source.method_9226(
            { SyvaVikChatPalette.privateLiteral("Allow Mega Evolution in ZA battles: ${settings.allowMegaEvolution}") },
            false,
        )
        source.method_9226(
            { SyvaVikChatPalette.privateLiteral("Banned species: $speciesBans") },
            false,
        )
        source.method_9226(
            { SyvaVikChatPalette.privateLiteral("Banned moves: $moveBans") },
            false,
        )
        source.method_9226(
            { SyvaVikChatPalette.privateLiteral("Banned abilities: $abilityBans") },
            false,
        )
        source.method_9226(
            { SyvaVikChatPalette.privateLiteral("Banned items: $itemBans") },
            false,
        )
        source.method_9226(
            { SyvaVikChatPalette.privateLiteral("Rewards file: config/syvavik/rewards.json") },
            false,
        )
        // Tests the same predicate that gates the /za simulate node, so this line appears only to
        // sources that can actually run it.
        if (SyvaVikPermissions.requireSimulateAny().test(source)) {
            source.method_9226(
                { SyvaVikChatPalette.privateLiteral("Simulate rewards (permission): /za simulate win|lose <0-25> [player]") },
                false,
            )
        }
    }

    /**
     * Reports the outcome back to the command source, never to the target player.
     */
    private fun sendSimulateWinFeedback(
        source: class_2168,
        target: class_3222,
        avgRankIndex: Int,
        gaveReward: Boolean,
    ) {
        // A false result ends here with a failure message through method_9213 and no success line.
        if (!gaveReward) {
            source.method_9213(
                SyvaVikChatPalette.privateLiteral(
                    "No winner reward for avg rank index $avgRankIndex (check min/maxAvgRankIndex and item ids in rewards.json).",
                ),
            )
            return
        }
        source.method_9226({
            SyvaVikChatPalette.privateLiteral("Simulated win reward at avg rank index $avgRankIndex for ")
                .method_10852(nameComponent(target))
                .method_10852(SyvaVikChatPalette.privateLiteral("."))
        }, true)
    }

    /**
     * Splits a failed consolation into two causes so the issuer knows which config part to check.
     */
    private fun sendSimulateLoseFeedback(
        source: class_2168,
        target: class_3222,
        avgRankIndex: Int,
        gaveReward: Boolean,
    ) {
        // Checked before gaveReward, so when consolation is disabled the issuer sees that reason
        // rather than the missing-band message.
        val loserEnabled = SyvaVikRewardConfig.get().loserConsolationEnabled
        if (!loserEnabled) {
            source.method_9213(
                SyvaVikChatPalette.privateLiteral(
                    "Loser consolation is disabled (config/syvavik/rewards.json → loserConsolation.enabled).",
                ),
            )
            return
        }
        // Reached only with consolation enabled, so a false result here points at the loser bands
        // or item ids.
        if (!gaveReward) {
            source.method_9213(
                SyvaVikChatPalette.privateLiteral(
                    "No consolation reward for avg rank index $avgRankIndex (check loser bands and item ids in rewards.json).",
                ),
            )
            return
        }
        source.method_9226({
            SyvaVikChatPalette.privateLiteral("Simulated loss consolation at avg rank index $avgRankIndex for ")
                .method_10852(nameComponent(target))
                .method_10852(SyvaVikChatPalette.privateLiteral("."))
        }, true)
    }

    /**
     * Falls back to a plain literal of the method_7334 name when method_5476 yields null, then
     * calls method_27661 on whichever component was chosen.
     */
    private fun nameComponent(player: class_3222): class_2561 =
        (player.method_5476() ?: class_2561.method_43470(player.method_7334().name)).method_27661()

    /**
     * Sorting gives a stable order, for example {"b", "a"} becomes "a, b"; an empty set becomes
     * "none".
     */
    private fun displayList(values: Set<String>): String =
        if (values.isEmpty()) {
            "none"
        } else {
            values.sorted().joinToString(", ")
        }

    /**
     * Always lists the four rules in the same order, for example "Dynamax off, Tera on, Z-Moves
     * off, Mega on".
     */
    private fun battleRulesSummary(settings: SyvaVikSettingsConfig.Settings): String {
        return listOf(
            "Dynamax ${enabledText(settings.allowDynamax)}",
            "Tera ${enabledText(settings.allowTerastallize)}",
            "Z-Moves ${enabledText(settings.allowZMoves)}",
            "Mega ${enabledText(settings.allowMegaEvolution)}",
        ).joinToString(", ")
    }

    /**
     * Returns one of three fixed messages: checks disabled, no groups configured, or a summary of
     * the groups.
     */
    private fun restrictedGroupsSummary(): String {
        if (!SyvaVikBanConfig.useLegendaryBanList()) {
            return "Limited-category checks are disabled."
        }
        val groups = SyvaVikBanConfig.sharedCountGroups()
        if (groups.isEmpty()) {
            return "No limited categories are configured."
        }
        // Shows at most three groups. Labels are sorted by raw id before formatting, then joined
        // with " + " and followed by the group's limit.
        val visible = groups.take(3).joinToString("; ") { group ->
            "${group.labels.sorted().joinToString(" + ") { formatLabel(it) }}: max ${group.limit}"
        }
        // With 5 groups, extra is 2 and the summary ends "; +2 more". With 3 or fewer, extra is 0
        // or negative and nothing is appended.
        val extra = groups.size - 3
        return if (extra > 0) "$visible; +$extra more" else visible
    }

    /**
     * Splits on both underscores and hyphens and drops empty pieces, so "ultra_beast" and
     * "box--legend" become "Ultra Beast" and "Box Legend".
     */
    private fun formatLabel(value: String): String =
        value.split('_', '-')
            .filter { it.isNotBlank() }
            .joinToString(" ") { word -> word.replaceFirstChar { it.uppercaseChar() } }

    /**
     * Whole values print without a decimal point (64.0 becomes "64"), and others keep one decimal
     * place (12.5 becomes "12.5").
     */
    private fun formatDuelRange(range: Double): String =
        if (range % 1.0 == 0.0) {
            range.toInt().toString()
        } else {
            "%.1f".format(range)
        }

    /**
     * Produces the short on/off words used in battleRulesSummary.
     */
    private fun enabledText(enabled: Boolean): String =
        if (enabled) "on" else "off"

    /**
     * Whole roll counts print as integers, such as 2.0 becoming "2". Otherwise the value is
     * formatted to three places and trailing zeros and the point are stripped, so 1.5 gives
     * "1.500" then "1.5", and 1.0004 gives "1.000" then "1".
     */
    private fun formatRolls(rolls: Double): String =
        if (rolls % 1.0 == 0.0) {
            rolls.toInt().toString()
        } else {
            "%.3f".format(rolls).trimEnd('0').trimEnd('.')
        }

    /**
     * The rate is raised to at least 1 and printed with grouping and no decimals. For example,
     * 8192.0 prints as "8,192" and 0.5 prints as "1".
     */
    private fun formatShinyRate(rate: Float): String {
        val safe = rate.toDouble().coerceAtLeast(1.0)
        return "%,.0f".format(safe)
    }
}
