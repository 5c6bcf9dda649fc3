/*
 * Holds four fixed class_5251 values built from hex constants, and two helpers that wrap a plain
 * string with method_43470 and apply the PRIVATE or ERROR value to its style through method_27694.
 */
package com.syvavik.duel

import net.minecraft.class_2561
import net.minecraft.class_5250
import net.minecraft.class_5251

object SyvaVikChatPalette {
    val PRIVATE: class_5251 = class_5251.method_27717(0x7CFFB8)

    val PUBLIC_NAME: class_5251 = class_5251.method_27717(0x2FA968)

    val PUBLIC_ACCENT: class_5251 = class_5251.method_27717(0x228A55)

    val ERROR: class_5251 = class_5251.method_27717(0xAA2222)

    fun privateLiteral(text: String): class_5250 {
        return class_2561.method_43470(text).method_27694 { it.method_27703(PRIVATE) }
    }

    fun errorLiteral(text: String): class_5250 {
        return class_2561.method_43470(text).method_27694 { it.method_27703(ERROR) }
    }
}
