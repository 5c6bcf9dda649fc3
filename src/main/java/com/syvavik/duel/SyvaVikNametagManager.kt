/*
 * Shows a line of text below each player's name using vanilla scoreboard commands. A dedicated
 * objective sits in the below_name slot. Each shown player gets a score of 0, and that score's
 * number format is replaced with a fixed JSON text component. The text depends on the equipped
 * overworld display cosmetic, read by reflection from the hub mod, together with the win/loss data
 * from SyvaVikPoints. A per-UUID cache of the last state sent skips repeated commands, and forget
 * drops a player's entry so the next apply or clear sends again.
 */
package com.syvavik.duel

import com.syvavik.player.SyvaVikPlayerData
import com.syvavik.player.SyvaVikPoints
import java.util.UUID
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2168
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

object SyvaVikNametagManager {

    /**
     * Style flags default to false, and displayJson only writes the bold or italic keys when a
     * flag is true.
     */
    private data class DisplayTitle(
        val text: String,
        val color: String,
        val bold: Boolean = false,
        val italic: Boolean = false
    )

    private const val RECORD_OBJECTIVE = "za_record"
    /**
     * When this mod is not loaded, every player is treated as having the record cosmetic, and the
     * shiny count is 0.
     */
    private const val HUB_MOD_ID = "cobblelemon_hub"
    private const val OVERWORLD_DISPLAY_SLOT = "OVERWORLD_DISPLAY"
    private const val ZA_RECORD_COSMETIC = "syvavik:overworld_display/w_l_record"
    private const val ZA_STREAK_COSMETIC = "cobblelemon_hub:overworld_display/za_win_streak"
    private const val SHINIES_CAUGHT_COSMETIC = "cobblelemon_hub:overworld_display/shinies_caught"

    // t7 overworld display cosmetics -> title text and style shown below the player's name.
    private val t7Titles = mapOf(
        "cobblelemon_hub:overworld_display/t7_dragon_lord" to DisplayTitle("Dragon Lord", "#2EC971"),
        "cobblelemon_hub:overworld_display/t7_grand_regent" to DisplayTitle("Grand Regent", "#C9D0D4", bold = true),
        "cobblelemon_hub:overworld_display/t7_icy_royalty" to DisplayTitle("Icy Royalty", "#BFE7FF", italic = true),
        "cobblelemon_hub:overworld_display/t7_shadow_ruler" to DisplayTitle("Shadow Ruler", "#4A2C68", italic = true),
        "cobblelemon_hub:overworld_display/t7_desolate" to DisplayTitle("Desolate", "#7C2D33"),
        "cobblelemon_hub:overworld_display/t7_primordial" to DisplayTitle("Primordial", "#1F4F91"),
        "cobblelemon_hub:overworld_display/t7_ancient" to DisplayTitle("Ancient", "#B46B35"),
        "cobblelemon_hub:overworld_display/t7_future" to DisplayTitle("Future", "#6AB7E8"),
        "cobblelemon_hub:overworld_display/t7_prototype_red" to DisplayTitle("Prototype", "#E56B6F"),
        "cobblelemon_hub:overworld_display/t7_prototype_silver" to DisplayTitle("Prototype", "#B9C6B8"),
        "cobblelemon_hub:overworld_display/t7_serene" to DisplayTitle("Serene", "#B189F5"),
        "cobblelemon_hub:overworld_display/t7_light_snatcher" to DisplayTitle("Light Snatcher", "#F5C84C", bold = true),
        "cobblelemon_hub:overworld_display/t7_royal_blade" to DisplayTitle("Royal Blade", "#D5D8DE", italic = true),
        "cobblelemon_hub:overworld_display/t7_royal_shield" to DisplayTitle("Royal Shield", "#9A6B43", italic = true),
        "cobblelemon_hub:overworld_display/t7_royalty" to DisplayTitle("Royalty", "#B189F5", italic = true),
        "cobblelemon_hub:overworld_display/t7_stellar" to DisplayTitle("Stellar", "#4FA7FF"),
        "cobblelemon_hub:overworld_display/t7_chaos" to DisplayTitle("Chaos", "#66D18F", bold = true)
    )

    /**
     * Produces the same text that applyRecordNametag would show, but without color, style or the
     * enabled check, so an unhandled cosmetic id yields an empty component.
     */
    fun buildRecordComponent(player: class_3222): class_2561 {
        val data = SyvaVikPoints.getData(player)
        return class_2561.method_43470(displayText(player, equippedOverworldDisplay(player), data))
    }

    // Last "displayId + JSON" sent per player (null = cleared), so unchanged
    // displays don't re-send scoreboard commands.
    private val applied = LinkedHashMap<UUID, String?>()
    /**
     * Becomes true after setdisplay runs. ensureObjective resets it whenever it has to recreate
     * the objective, so the new objective is put back in the below_name slot.
     */
    private var objectiveDisplayInitialized = false

    fun applyRecordNametag(player: class_3222) {
        val displayState = equippedOverworldDisplay(player)
        // Anything other than the record, streak, shinies or t7 cosmetics clears the line. This
        // includes the empty id returned when the reflective lookup fails.
        if (!recordDisplayEnabled(displayState)) {
            clearRecordNametag(player)
            return
        }
        val data = SyvaVikPoints.getData(player)
        val name = displayText(player, displayState, data)
        if (name.isBlank()) {
            clearRecordNametag(player)
            return
        }
        val json = displayJson(name, displayState)
        // The key holds both the id and the JSON. For example, a record going from 2W - 1L to 3W -
        // 1L changes the JSON and forces a resend, while refreshes with an unchanged record send
        // nothing.
        val cacheKey = displayState + "\n" + json
        if (applied.containsKey(player.method_5667()) && applied[player.method_5667()] == cacheKey) return
        // The score and number format commands below need the objective to exist first.
        ensureObjective(player.field_13995)
        val source = commandSource(player.field_13995)
        val playerName = player.method_7334().name
        // The score of 0 gives the player an entry in the objective, and the fixed number format
        // then shows the JSON text in place of that number.
        runCommand(source, "scoreboard players set $playerName $RECORD_OBJECTIVE 0")
        runCommand(source, "scoreboard players display numberformat $playerName $RECORD_OBJECTIVE fixed $json")
        applied[player.method_5667()] = cacheKey
    }

    fun clearRecordNametag(player: class_3222) {
        // A cached null means the line is already cleared, so nothing is sent. A player with no
        // cache entry at all still gets the reset commands once.
        if (applied.containsKey(player.method_5667()) && applied[player.method_5667()] == null) return
        ensureObjective(player.field_13995)
        val source = commandSource(player.field_13995)
        val playerName = player.method_7334().name
        runCommand(source, "scoreboard players reset $playerName $RECORD_OBJECTIVE")
        runCommand(source, "scoreboard players display numberformat $playerName $RECORD_OBJECTIVE blank")
        applied[player.method_5667()] = null
    }

    /**
     * Removing the entry means the player's next apply or clear is not skipped by the cache.
     */
    fun forget(player: class_3222) {
        applied.remove(player.method_5667())
    }

    /**
     * The objective is checked once up front. After that, players whose cached state is unchanged
     * send no commands.
     */
    fun refreshAll(server: MinecraftServer) {
        ensureObjective(server)
        for (player in server.method_3760().method_14571()) {
            applyRecordNametag(player)
        }
    }

    private fun ensureObjective(server: MinecraftServer) {
        val source = commandSource(server)
        // A missing objective is created with the dummy criterion and an empty display name.
        if (server.method_3845().method_1170(RECORD_OBJECTIVE) == null) {
            runCommand(source, "scoreboard objectives add $RECORD_OBJECTIVE dummy \"\"")
            objectiveDisplayInitialized = false
        }
        if (!objectiveDisplayInitialized) {
            runCommand(source, "scoreboard objectives setdisplay below_name $RECORD_OBJECTIVE")
            objectiveDisplayInitialized = true
        }
    }

    private fun recordDisplayEnabled(displayId: String): Boolean {
        return displayId == ZA_RECORD_COSMETIC ||
            displayId == ZA_STREAK_COSMETIC ||
            displayId == SHINIES_CAUGHT_COSMETIC ||
            t7Titles.containsKey(displayId)
    }

    /**
     * For example, zaWins 5 and zaLosses 2 give "5W - 2L", and winStreak 3 gives "3W Streak". Any
     * id not handled here and not in t7Titles gives "".
     */
    private fun displayText(player: class_3222, displayId: String, data: SyvaVikPlayerData): String {
        return when (displayId) {
            ZA_STREAK_COSMETIC -> "${data.winStreak}W Streak"
            ZA_RECORD_COSMETIC -> "${data.zaWins}W - ${data.zaLosses}L"
            SHINIES_CAUGHT_COSMETIC -> "${shinyCaughtCount(player)} Shiny's"
            else -> t7Titles[displayId]?.text ?: ""
        }
    }

    private fun displayJson(text: String, displayId: String): String {
        val title = t7Titles[displayId]
        // A t7 title's own color wins. Otherwise the color is chosen by id, and the record
        // cosmetic falls through to the default.
        val color = title?.color ?: when (displayId) {
            ZA_STREAK_COSMETIC -> "#F5C84C"
            SHINIES_CAUGHT_COSMETIC -> "#F08BC3"
            else -> "#6AB7E8"
        }
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled. For example, a"b becomes a\"b.
        val escaped = text.replace("\\", "\\\\").replace("\"", "\\\"")
        val extras = buildString {
            if (title?.bold == true) append(",\"bold\":true")
            if (title?.italic == true) append(",\"italic\":true")
        }
        return "{\"text\":\"$escaped\",\"color\":\"$color\"$extras}"
    }

    /**
     * If the hub mod is loaded, equippedCosmeticId is called reflectively with the player and the
     * slot. A non-String result or any thrown error yields "", which recordDisplayEnabled rejects,
     * so the line gets cleared.
     */
    private fun equippedOverworldDisplay(player: class_3222): String {
        if (!FabricLoader.getInstance().isModLoaded(HUB_MOD_ID)) return ZA_RECORD_COSMETIC
        return try {
            val apiClass = Class.forName("com.cobblelemon.hub.api.TrainerCardCosmetics")
            apiClass.getMethod("equippedCosmeticId", class_3222::class.java, String::class.java)
                .invoke(null, player, OVERWORLD_DISPLAY_SLOT) as? String ?: ""
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * A result that is not an Int, or any thrown error, counts as 0 shinies.
     */
    private fun shinyCaughtCount(player: class_3222): Int {
        if (!FabricLoader.getInstance().isModLoaded(HUB_MOD_ID)) return 0
        return try {
            val apiClass = Class.forName("com.cobblelemon.hub.api.TrainerCardCosmetics")
            apiClass.getMethod("shinyCaughtCount", class_3222::class.java)
                .invoke(null, player) as? Int ?: 0
        } catch (e: Throwable) {
            0
        }
    }

    private fun commandSource(server: MinecraftServer): class_2168 =
        server.method_3739().method_9217().method_9206(4)

    /**
     * The command's result is not inspected, so callers continue and update the cache whether or
     * not the command succeeded.
     */
    private fun runCommand(source: class_2168, command: String) {
        source.method_9211().method_3734().method_44252(source, command)
    }
}
