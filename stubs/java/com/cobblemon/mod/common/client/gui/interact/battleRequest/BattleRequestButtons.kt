// Stand-in for Cobblemon's battle request buttons: labelled buttons (navigation arrows are "<" and ">").
package com.cobblemon.mod.common.client.gui.interact.battleRequest

import net.minecraft.class_2561
import net.minecraft.class_4185
import net.minecraft.class_5250

class BattleRequestButton(x: Int, y: Int, text: class_5250, onPress: () -> Unit) :
    class_4185(x, y, 80, 14, text, Runnable(onPress))

class BattleRequestNavigationButton(x: Int, y: Int, height: Int, forward: Boolean, onPress: () -> Unit) :
    class_4185(x, y, 5, height, class_2561.method_43470(if (forward) ">" else "<"), Runnable(onPress))
