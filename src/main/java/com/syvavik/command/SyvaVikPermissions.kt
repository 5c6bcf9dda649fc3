package com.syvavik.command

import java.util.function.Predicate

import me.lucko.fabric.api.permissions.v0.Permissions

import net.minecraft.class_2168

/**
 * Permission nodes used by SyvaVik.
 *
 * Nodes are checked via [Permissions.check], with a vanilla OP level as the default value
 * when the node is not set.
 */
object SyvaVikPermissions {

    /**
     * Renaming any node string changes what admins must grant, and existing grants on the old name
     * stop matching.
     */
    const val CHALLENGE = "syvavik.challenge"
    const val ACCEPT = "syvavik.accept"
    const val TOGGLE = "syvavik.toggle"
    const val DRAW = "syvavik.draw"
    const val DRAW_ACCEPT = "syvavik.draw.accept"
    const val POINTS_SELF = "syvavik.points.self"
    const val POINTS_ADMIN = "syvavik.points.admin"
    const val RECORD = "syvavik.record"
    const val RANK = "syvavik.rank"
    const val RANK_OTHERS = "syvavik.rank.others"
    const val HELP = "syvavik.help"

    const val RELOAD = "syvavik.reload"
    const val ADMIN_CLEARCD = "syvavik.admin.clearcd"
    const val SHINYBOOST = "syvavik.shinyboost"
    const val DUEL_BAN = "syvavik.duelban"
    const val DUEL_UNBAN = "syvavik.duelunban"

    /**
     * [requireSimulateAny] accepts either of these nodes, so granting SIMULATE_WIN alone is enough
     * to pass it.
     */
    const val SIMULATE_WIN = "syvavik.simulate.win"
    const val SIMULATE_LOSE = "syvavik.simulate.lose"

    const val RIDE_BYPASS = "syvavik.ride.bypass"

    /**
     * Requires [node], falling back to vanilla OP at [fallbackOpLevel] when the node is not set.
     * Default fallback is level 0 (any player passes as fallback).
     */
    fun require(node: String, fallbackOpLevel: Int = 0): Predicate<class_2168> =
        Predicate { source ->
            Permissions.check(source, node, source.method_9259(fallbackOpLevel))
        }

    /** Requires either simulate node, falling back to OP level 2. */
    fun requireSimulateAny(): Predicate<class_2168> =
        Predicate { source ->
            Permissions.check(source, SIMULATE_WIN, source.method_9259(2)) ||
                    Permissions.check(source, SIMULATE_LOSE, source.method_9259(2))
        }
}
