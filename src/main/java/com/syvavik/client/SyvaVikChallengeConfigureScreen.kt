/*
 * Client screen for challenging the entity with UUID targetId to a singles or doubles battle,
 * shown with a fixed level 50 rule. Two ChallengeMode entries hold each mode's action string, tile
 * texture, titles and arrow colour. The arrow buttons step currentPage through these entries and
 * wrap at both ends. Drawing is placed relative to the centred origin from dimensions, and an
 * overlay on the tile blinks using the summed frame deltas. The challenge button sends the shown
 * mode's action and the target's UUID string in a ZaGuiActionPayload and closes the screen, or
 * reports that the action is unavailable and stays open.
 */
package com.syvavik.client

import com.cobblemon.mod.common.api.gui.blitk
import com.cobblemon.mod.common.api.text.bold
import com.cobblemon.mod.common.client.CobblemonResources
import com.cobblemon.mod.common.client.gui.CobblemonRenderable
import com.cobblemon.mod.common.client.gui.interact.battleRequest.BattleRequestButton
import com.cobblemon.mod.common.client.gui.interact.battleRequest.BattleRequestNavigationButton
import com.cobblemon.mod.common.client.render.drawScaledText
import com.cobblemon.mod.common.util.cobblemonResource
import com.cobblemon.mod.common.util.lang
import com.syvavik.network.ZaGuiActionPayload
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_5250
import java.util.UUID

class SyvaVikChallengeConfigureScreen(private val targetId: UUID) : class_437(class_2561.method_43471("syvavik.ui.challenge.title")), CobblemonRenderable {
    companion object {
        /**
         * SIZE is the panel side used for centring in dimensions and in the tile position maths;
         * the background itself is drawn SIZE + 13 wide.
         */
        private const val SIZE = 113
        private val backgroundResource = cobblemonResource("textures/gui/interact/request/battle_request.png")
        private val battleArrowsResource = cobblemonResource("textures/gui/interact/request/battle_request_arrows.png")
        private val overlayResource = cobblemonResource("textures/gui/interact/request/battle_request_overlay.png")
        private val singleResource = cobblemonResource("textures/gui/interact/request/battle_request_single.png")
        private val doubleResource = cobblemonResource("textures/gui/interact/request/battle_request_double.png")
        /**
         * Period of the overlay blink, measured in summed render delta; the overlay shows for the
         * first 35 / 2 = 17 units of each period.
         */
        private const val BLINK_RATE = 35
    }

    /**
     * Index 0 is singles and index 1 is doubles; each action string goes to the server unchanged.
     */
    private val modes = listOf(
        ChallengeMode(
            "interact_challenge_single",
            singleResource,
            class_2561.method_43471("syvavik.ui.challenge.title").bold(),
            lang("battle.types.singles").bold(),
            0x2993F9
        ),
        ChallengeMode(
            "interact_challenge_double",
            doubleResource,
            class_2561.method_43471("syvavik.ui.challenge.title").bold(),
            lang("battle.types.doubles").bold(),
            0xD55ABA
        )
    )
    /**
     * The setter wraps rather than clamps: with two modes, setting -1 gives lastIndex 1 and
     * setting 2 gives 0, so both arrows cycle without end.
     */
    private var currentPage = 0
        set(value) {
            field = if (value in (0 until modes.size)) value else if (value < 0) modes.lastIndex else 0
        }
    /**
     * Placeholder that stays in place until method_25426 can resolve the target's name.
     */
    private var targetName = class_2561.method_43470("Target Name").bold()
    /**
     * Sum of the delta values passed to method_25394; only the blink reads it, and it is never
     * reset.
     */
    private var ticksPassed = 0F

    override fun method_57734(delta: Float) {
    }

    override fun method_57735(context: class_332) {
    }

    override fun method_25426() {
        // Looks up the target by UUID in the local player's world and takes its name in bold; if
        // the player, world or entity is missing, the chain yields null and the earlier name is
        // kept.
        targetName = class_310.method_1551().field_1724?.method_37908()?.method_18470(targetId)?.method_5477()?.method_27662()?.bold() ?: targetName

        val (x, y) = dimensions

        method_37063(
            BattleRequestButton(x + 22, y + 99, lang("ui.challenge.challenge"), {
                // currentPage is read at click time, so the mode sent is whichever one is shown
                // when the button is pressed.
                sendChallenge(modes[currentPage])
            })
        )
        // The left arrow decrements and the right arrow increments; the currentPage setter does
        // the wrap-around.
        method_37063(
            BattleRequestNavigationButton(x + 2, y + 30, 96, false) { currentPage -= 1 }
        )
        method_37063(
            BattleRequestNavigationButton(x + 106, y + 30, 96, true) { currentPage += 1 }
        )
    }

    override fun method_25394(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        ticksPassed += delta
        // The setter keeps currentPage within 0 until modes.size, so this index is always valid.
        val mode = modes[currentPage]

        val (x, y) = dimensions
        val matrices = context.method_51448()
        blitk(
            matrixStack = matrices,
            texture = backgroundResource,
            x = x,
            y = y,
            width = SIZE + 13,
            height = SIZE
        )
        // Title on top
        drawScaledText(
            context,
            font = CobblemonResources.DEFAULT_LARGE,
            text = mode.title,
            x = x + 42,
            y = y + 2,
            centered = true,
            shadow = true
        )

        // Big ol tile thing
        val tileHeight = 190
        // Both coordinates are doubled to go with scale = 0.5F; with x = 100 and y = 50 the
        // arguments are 2 * (100 + 56 - 47) = 218 and 2 * (50 + 63 - 40) = 146.
        blitk(
            matrixStack = matrices,
            texture = mode.tileTexture,
            x = 2 * (x + (SIZE / 2) - 47),
            y = 2 * (y + ((SIZE + 13) / 2) - 30 - 10),
            width = 60 * 2,
            height = tileHeight,
            scale = 0.5F
        )

        // BLINK_RATE / 2 is integer division giving 17, so a ticksPassed of 10.0 (10.0 % 35 is
        // below 17) shows the overlay and 20.5 hides it.
        val blinkedOn = ticksPassed % BLINK_RATE < BLINK_RATE / 2
        if (blinkedOn) {
            blitk(
                matrixStack = matrices,
                texture = overlayResource,
                x = 2 * (x + (SIZE / 2) - 47),
                y = 2 * (y + ((SIZE + 13) / 2) - 30 - 10),
                width = 60 * 2,
                height = tileHeight,
                scale = 0.5F
            )
        }

        // Second line
        drawScaledText(
            context,
            font = CobblemonResources.DEFAULT_LARGE,
            text = mode.subTitle,
            x = (x + 2) + 53,
            y = y + 14,
            centered = true,
            shadow = true
        )

        // Our level text
        drawScaledText(
            context,
            font = CobblemonResources.DEFAULT_LARGE,
            text = lang("challenge.rule.level", 50).bold(),
            x = (x + 2) + 53,
            y = y + 75,
            centered = true,
            shadow = true
        )

        // Target name
        drawScaledText(
            context,
            font = CobblemonResources.DEFAULT_LARGE,
            text = targetName,
            x = (x + 2) + 53,
            y = y + 87,
            centered = true,
            shadow = true
        )

        // Arrows
        // The mode colour is split into 0..1 channels. For 0x2993F9 that gives red 41/255 ≈ 0.16,
        // green 147/255 ≈ 0.58 and blue 249/255 ≈ 0.98.
        blitk(
            matrixStack = matrices,
            texture = battleArrowsResource,
            x = x + 1,
            y = y + 106,
            width = 5,
            height = 111,
            red = ((mode.color shr 16) and 0xFF) / 255F,
            green = ((mode.color shr 8) and 0xFF) / 255F,
            blue = (mode.color and 0xFF) / 255F
        )
        // Called after all the custom drawing, so whatever it renders lands on top of the textures
        // and text above.
        super.method_25394(context, mouseX, mouseY, delta)
    }

    override fun method_25421(): Boolean {
        return false
    }

    private fun sendChallenge(mode: ChallengeMode) {
        // If the connected side cannot receive the action payload, the player gets the unavailable
        // message and the screen stays open.
        if (!ClientPlayNetworking.canSend(ZaGuiActionPayload.TYPE)) {
            class_310.method_1551().field_1724?.method_43496(class_2561.method_43471("syvavik.ui.challenge.unavailable"))
            return
        }

        // The target is sent as its UUID string, and the screen closes only after the send.
        ClientPlayNetworking.send(ZaGuiActionPayload(mode.action, targetId.toString()))
        closeGUI()
    }

    /**
     * Centring uses integer division: a 400 by 300 window gives the origin (143, 93).
     */
    private val dimensions: Pair<Int, Int>
        get() = Pair((this.field_22789 - SIZE) / 2, (this.field_22790 - SIZE) / 2)

    private fun closeGUI() {
        class_310.method_1551().method_1507(null)
    }

    /**
     * One battle mode: action is the payload's action name, and color is a 0xRRGGBB tint applied
     * to the arrows.
     */
    private data class ChallengeMode(
        val action: String,
        val tileTexture: class_2960,
        val title: class_5250,
        val subTitle: class_5250,
        val color: Int
    )
}
