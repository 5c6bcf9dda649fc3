// Stand-in for Cobblemon's abilities: templates by name, with the placeholder DUMMY.
package com.cobblemon.mod.common.api.abilities

class AbilityTemplate(val name: String)

class Ability(val template: AbilityTemplate)

object Abilities {
    @JvmField
    val DUMMY = AbilityTemplate("dummy")
}
