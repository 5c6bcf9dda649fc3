// Stand-in for Cobblemon's util functions the mod calls.
package com.cobblemon.mod.common.util

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import com.cobblemon.mod.common.battles.BattleRegistry
import net.minecraft.class_1657
import net.minecraft.class_1799
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_5250
import java.util.UUID

fun String.asIdentifierDefaultingNamespace(namespace: String = "cobblemon"): class_2960 =
    if (contains(':')) class_2960.method_60654(this) else class_2960.method_60655(namespace, this)

fun UUID.getPlayer(): class_3222? = Cobblemon.server.method_3760().method_14602(this)

fun class_3222.isInBattle(): Boolean = BattleRegistry.getBattleByParticipatingPlayer(this) != null

fun class_3222.party(): PlayerPartyStore = PlayerPartyStore.of(method_5667())

/**
 * Appends to an unbounded list and ignores throwRandomly, so nothing drops, unlike Cobblemon,
 * which drops what the inventory cannot hold.
 */
fun class_1657.giveOrDropItemStack(stack: class_1799, throwRandomly: Boolean = false) {
    inventory += stack
}

fun cobblemonResource(path: String): class_2960 = class_2960.method_60655("cobblemon", path)

fun lang(key: String, vararg args: Any): class_5250 = class_2561.method_43469("cobblemon.$key", *args)
