// Stand-in for Cobblemon's text helpers.
package com.cobblemon.mod.common.api.text

import net.minecraft.class_124
import net.minecraft.class_5250

fun class_5250.bold(): class_5250 = method_27694 { it.method_10982(true) }

fun class_5250.red(): class_5250 = method_27694 { it.method_10977(class_124.field_1061) }
