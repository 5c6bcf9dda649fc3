// Stand-in for Cobblemon's drawScaledText: records the text in the DrawContext (nothing is drawn).
package com.cobblemon.mod.common.client.render

import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_5250

fun drawScaledText(
    context: class_332,
    font: class_2960? = null,
    text: class_5250,
    x: Number,
    y: Number,
    scale: Float = 1F,
    centered: Boolean = false,
    shadow: Boolean = false,
) {
    context.texts += text.string
}
