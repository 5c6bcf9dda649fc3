// Stand-in for Cobblemon's CobblemonRenderable marker interface.
package com.cobblemon.mod.common.client.gui

interface CobblemonRenderable
