package com.syvavik.integration

import com.syvavik.player.SyvaVikPoints
import com.syvavik.player.SyvaVikRanks
import net.luckperms.api.LuckPermsProvider
import net.luckperms.api.model.user.User
import net.luckperms.api.node.NodeType
import net.luckperms.api.node.types.InheritanceNode
import net.minecraft.class_3222
import java.util.UUID

/**
 * Integrates with LuckPerms to sync the player's ZA Royale rank as a permission group.
 *
 * Groups are named "a-rank" through "z-rank" for ranks A–Z.
 * [syncRank] replaces the player's previous ZA Royale rank group
 * with the correct one based on their current total.
 *
 * All LuckPerms API calls are guarded behind an availability check so the mod
 * runs safely on servers that do not have LuckPerms installed.
 */
object SyvaVikLuckPermsIntegration {

    /** The full set of ZA Royale rank group names, "a-rank" .. "z-rank". */
    private val syvaVikRankGroups: Set<String> = (0..SyvaVikRanks.MAX_RANK_INDEX).map { (('Z' - it).toString().lowercase() + "-rank") }.toSet()

    /** Lazily checks whether LuckPerms is loaded and its API is available. */
    private val available: Boolean by lazy {
        // Any failure here, including a missing class or an unloaded API, counts as unavailable.
        // The result is computed once and cached, so LuckPerms loading after the first check is
        // never detected.
        try {
            LuckPermsProvider.get()
            true
        } catch (_: NoClassDefFoundError) {
            false
        } catch (_: ExceptionInInitializerError) {
            false
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Removes all ZA Royale rank groups from the [player] and adds the one for their current rank.
     * Does nothing if LuckPerms is not installed.
     */
    fun syncRank(player: class_3222) {
        if (!available) return
        try {
            val data = SyvaVikPoints.getData(player)
            val rankLetter = SyvaVikRanks.rankLetter(data.points)
            // The group name must match an entry in the rank-group set, e.g. letter "C" gives
            // "c-rank". A letter outside A–Z would add a group that later syncs never remove.
            val targetGroup = rankLetter.lowercase() + "-rank"

            val api = LuckPermsProvider.get()
            // Works by UUID, so the change is applied and saved through LuckPerms' user manager
            // rather than on the in-game player object.
            api.userManager.modifyUser(player.method_5667()) { user ->
                applyRankGroup(targetGroup, user)
            }
        } catch (_: Throwable) {
            // LuckPerms not present or API call failed - silently skip
        }
    }

    /**
     * Syncs a player's LuckPerms rank group by UUID for the given [points].
     */
    fun syncRank(uuid: UUID, points: Int) {
        if (!available) return
        try {
            val rankLetter = SyvaVikRanks.rankLetter(points)
            val targetGroup = rankLetter.lowercase() + "-rank"

            val api = LuckPermsProvider.get()
            api.userManager.modifyUser(uuid) { user ->
                applyRankGroup(targetGroup, user)
            }
        } catch (_: Throwable) {}
    }

    /**
     * Clearing must come before adding: the clear removes every rank group, including the target,
     * so the reverse order would leave none. Non-rank inheritance nodes are kept, and the user
     * ends with exactly one rank group.
     */
    private fun applyRankGroup(targetGroup: String, user: User) {
        // Remove any existing ZA Royale rank group inheritance
        user.data().clear(NodeType.INHERITANCE.predicate { node -> isRankGroup(node) })
        // Add the correct rank group
        user.data().add(InheritanceNode.builder(targetGroup).build())
    }

    /** Returns true when the node's group name is one of the ZA Royale rank groups. */
    private fun isRankGroup(node: InheritanceNode): Boolean = node.groupName in syvaVikRankGroups

    /** Whether the LuckPerms API is available on this server. */
    fun isAvailable(): Boolean = available
}
