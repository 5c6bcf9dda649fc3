// Stand-in for Cobblemon's event Priority.
package com.cobblemon.mod.common.api

enum class Priority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
