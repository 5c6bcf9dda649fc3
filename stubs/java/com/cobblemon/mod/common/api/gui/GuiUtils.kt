// Stand-in for Cobblemon's blitk: draws a texture, which the stand-in client does not render.
package com.cobblemon.mod.common.api.gui

import net.minecraft.class_2960
import net.minecraft.class_4587

fun blitk(
    matrixStack: class_4587,
    texture: class_2960,
    x: Number,
    y: Number,
    height: Number,
    width: Number,
    scale: Float = 1F,
    red: Number = 1,
    green: Number = 1,
    blue: Number = 1,
) {
}
