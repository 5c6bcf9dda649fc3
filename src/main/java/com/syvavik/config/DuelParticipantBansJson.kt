/*
 * Holds banned player UUIDs as strings, empty by default.
 */
package com.syvavik.config

import com.google.gson.annotations.SerializedName

internal class DuelParticipantBansJson(
    @SerializedName("bannedPlayerUuids")
    var bannedPlayerUuids: MutableList<String> = mutableListOf(),
)
