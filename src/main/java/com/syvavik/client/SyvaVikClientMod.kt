/*
 * Client side of the zagui screen flow. Server payloads close, update or open a SyvaVikScreen, and
 * a key binding and a zagui client command both ask for one through requestOpenGui. With a
 * connection, requestOpenGui sends the zagui command; without one, it opens an empty screen
 * locally. While the screen is open, a tick counter sends a refresh action every 20 client ticks,
 * and in every state queued key presses are drained so that none carry over.
 */
package com.syvavik.client

import com.syvavik.network.OpenZaGuiPayload
import com.syvavik.network.ZaGuiActionPayload
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_3675
import net.minecraft.class_7472

object SyvaVikClientMod : ClientModInitializer {
    private const val GUI_REFRESH_INTERVAL_TICKS = 20
    private val openGuiKey = class_304(
        "key.syvavik.open_gui",
        class_3675.class_307.field_1668,
        class_3675.field_16237.method_1444(),
        "key.categories.cobblelemon"
    )
    /**
     * Counts ticks only while a SyvaVikScreen is open; it goes back to 0 after each refresh and
     * whenever that screen is not open.
     */
    private var guiRefreshTicks = 0

    override fun onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(OpenZaGuiPayload.TYPE) { payload, context ->
            context.client().execute {
                val client = context.client()
                val currentScreen = client.field_1755

                // A close request only closes a SyvaVikScreen, so any other open screen is left
                // alone.
                if (payload.closeGui) {
                    if (currentScreen is SyvaVikScreen) {
                        client.method_1507(null)
                    }
                    return@execute
                }

                // An open SyvaVikScreen is updated in place rather than replaced.
                if (currentScreen is SyvaVikScreen) {
                    currentScreen.applyPayload(payload)
                } else {
                    client.method_1507(SyvaVikScreen(payload))
                }
            }
        }

        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(
                ClientCommandManager.literal("zagui").executes {
                    // Deferred through execute; the command returns 1 as its result.
                    class_310.method_1551().execute { requestOpenGui() }
                    1
                }
            )
        }

        KeyBindingHelper.registerKeyBinding(openGuiKey)
        ClientTickEvents.END_CLIENT_TICK.register { client ->
            if (client.field_1755 is SyvaVikScreen) {
                // Discard key presses queued while a screen is open
                while (openGuiKey.method_1436()) {
                }
                // With an interval of 20 the counter runs 1 to 20 and sends on the 20th tick, but
                // only if a connection exists; otherwise it keeps counting past 20.
                guiRefreshTicks++
                if (guiRefreshTicks >= GUI_REFRESH_INTERVAL_TICKS && client.field_1724?.field_3944 != null) {
                    guiRefreshTicks = 0
                    ClientPlayNetworking.send(ZaGuiActionPayload("refresh", ""))
                }
                return@register
            }
            guiRefreshTicks = 0
            // While some other screen is open, presses are drained so that they do not fire later.
            if (client.field_1755 != null) {
                while (openGuiKey.method_1436()) {
                }
                return@register
            }
            // Only with no screen open does each queued press trigger a request.
            while (openGuiKey.method_1436()) {
                requestOpenGui()
            }
        }
    }

    fun requestOpenGui() {
        val client = class_310.method_1551()
        val connection = client.field_1724?.field_3944
        if (connection != null) {
            // Sends the same zagui name that the client command registers.
            connection.method_52787(class_7472("zagui"))
        } else {
            // Without a connection, the screen opens with no payload.
            client.method_1507(SyvaVikScreen())
        }
    }
}
