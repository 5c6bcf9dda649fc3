/*
 * Holds ban-list settings as a mutable bean whose lists and map start empty and whose nullable
 * fields start as null.
 */
package com.syvavik.config

import com.google.gson.JsonArray

/**
 * Json body of the ban lists.
 */
internal class BanListsJson {
  var useLegendaryBanList: Boolean? = null
  var maxLegendaryPerParty: Int? = null
  var restrictedLegendaryLabels: MutableList<String> = mutableListOf()
  var restrictedLegendarySpeciesByLabel: MutableMap<String, MutableList<String>> = mutableMapOf()
  /**
   * Kept as an untyped JsonArray, so its element shape is not checked here.
   */
  var sharedCounts: JsonArray? = null

  var bannedSpecies: MutableList<String> = mutableListOf()
  var bannedMoves: MutableList<String> = mutableListOf()
  var bannedAbilities: MutableList<String> = mutableListOf()
  var bannedItems: MutableList<String> = mutableListOf()
}
