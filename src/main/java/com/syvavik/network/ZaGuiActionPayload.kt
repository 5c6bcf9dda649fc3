/*
 * Network payload that carries two strings from the GUI to the server: an action name and a
 * target. The handler reads the target as a player name or as a UUID string depending on the
 * action. TYPE identifies the payload, and CODEC writes and reads its two strings.
 */
package com.syvavik.network

import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

data class ZaGuiActionPayload(
    val action: String,
    val target: String
) : class_8710 {
    /**
     * TYPE's id, "syvavik" plus "gui_action", must match the id the client registers for this
     * payload.
     */
    override fun method_56479(): class_8710.class_9154<out class_8710> = TYPE

    companion object {
        val TYPE: class_8710.class_9154<ZaGuiActionPayload> = class_8710.class_9154(
            class_2960.method_60655("syvavik", "gui_action")
        )

        val CODEC: class_9139<class_9129, ZaGuiActionPayload> =
            object : class_9139<class_9129, ZaGuiActionPayload> {
                // action is written before target, and decode must read them back in that same
                // order.
                override fun encode(buffer: class_9129, payload: ZaGuiActionPayload) {
                    buffer.method_10814(payload.action)
                    buffer.method_10814(payload.target)
                }

                override fun decode(buffer: class_9129): ZaGuiActionPayload {
                    // Named arguments are evaluated in the order they are written, so action is
                    // read from the buffer first, matching encode.
                    return ZaGuiActionPayload(
                        action = buffer.method_19772(),
                        target = buffer.method_19772()
                    )
                }
            }
    }
}
