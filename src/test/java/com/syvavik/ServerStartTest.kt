/*
 * Checks config handling at start and reload. The first join writes all six files, an edited
 * settings.json is read by the next start and by za reload, and a file that fails to parse is left
 * unchanged while defaults apply and the log names it.
 */
package com.syvavik

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerStartTest {
    @Test
    fun `server start writes every config file and reload reads an edited one`() {
        val host = HostRun()
        host.run("join Alice")
        for (name in listOf("banlists.json", "settings.json", "rewards.json", "rewards.json.example", "ride_rank.json", "duel_participant_bans.json")) {
            assertTrue(Files.exists(host.file("config/syvavik/$name")), name)
        }
        // The file is written between runs of the same host, so the next start must pick up 12.
        Files.writeString(host.file("config/syvavik/settings.json"), """{"duelRangeBlocks": 12}""")
        host.run("""
            join Alice
            as Alice za help
        """).has("[Alice] Challenge range: 12.0 blocks")
        val settings = host.file("config/syvavik/settings.json")
        // The at hook writes 7.5 at the reload line, after start has already read 12, so the 7.5
        // shown by help must come from reload.
        host.run("""
            join Alice
            op Alice 2
            as Alice za reload
            as Alice za help
        """, at = mapOf("as Alice za reload" to { Files.writeString(settings, """{"duelRangeBlocks": 7.5}""") }))
            .has("[Alice] Challenge range: 7.5 blocks")
    }

    @Test
    fun `a malformed file falls back to the defaults and is left as it is`() {
        val host = HostRun()
        Files.createDirectories(host.file("config/syvavik"))
        Files.writeString(host.file("config/syvavik/settings.json"), "{ not json")
        // A valid file next to the broken one still applies: the move is lowercased, and the
        // legendary cap becomes max 2 over the restricted groups.
        Files.writeString(host.file("config/syvavik/banlists.json"), """{"bannedMoves": ["Spore"], "maxLegendaryPerParty": 2}""")
        val out = host.run("""
            join Alice
            as Alice za help
        """)
        out.has("[Alice] Challenge range: 30.0 blocks")
        out.has("[Alice] Banned moves: spore")
        out.has("[Alice] Restricted share-count groups: max 2: [extra_restricted + legendary + mythical + paradox + ultra_beast]")
        assertTrue(Files.readString(host.file("config/syvavik/settings.json")) == "{ not json")
        // The missing comma after the array is what makes this file unparseable.
        val log = HostRun().config("banlists.json", """{"bannedMoves": ["Spore"] "maxLegendaryPerParty": 2}""").run("join Alice").log
        assertTrue(log.any { "Failed to parse banlists.json" in it }, log.joinToString("\n"))
    }
}
