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
        val settings = host.file("config/syvavik/settings.json")
        Files.writeString(settings, """{"duelRangeBlocks": 12}""")
        host.run("""
            join Alice
            as Alice za help
        """).has("[Alice] Challenge range: 12.0 blocks")
    }
}
