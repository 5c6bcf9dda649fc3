package com.syvavik

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail

/**
 * Runs the stand-in host as the README's start command does: a fresh class loader each time (so no
 * state is left from another run), the run folder [runDir], and [script] as the console lines.
 */
class HostRun(val runDir: Path = Files.createTempDirectory("syvavik-run")) {
    /** [at] runs an action (e.g. editing a config file) just before the host reads the matching line. */
    fun run(script: String, vararg args: String, at: Map<String, () -> Unit> = emptyMap()): Output {
        val lines = script.trimIndent().lines().iterator()
        val input = object : java.io.BufferedReader(java.io.StringReader("")) {
            override fun readLine(): String? = if (lines.hasNext()) lines.next().also { at[it.trim()]?.invoke() } else null
        }
        val urls = System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() }
        val out = ByteArrayOutputStream()
        val log = ByteArrayOutputStream()
        val previousErr = System.err
        System.setErr(PrintStream(log, true, Charsets.UTF_8))
        URLClassLoader(urls.toTypedArray(), ClassLoader.getPlatformClassLoader()).use { loader ->
            val previous = Thread.currentThread().contextClassLoader
            Thread.currentThread().contextClassLoader = loader
            try {
                loader.loadClass("standin.host.StandInHost")
                    .getMethod("run", java.io.BufferedReader::class.java, PrintStream::class.java, Array<String>::class.java)
                    .invoke(null, input, PrintStream(out, true, Charsets.UTF_8), arrayOf("--run", runDir.toString(), *args))
            } finally {
                Thread.currentThread().contextClassLoader = previous
                System.setErr(previousErr)
            }
        }
        return Output(out.toString(Charsets.UTF_8).lines(), log.toString(Charsets.UTF_8).lines())
    }

    fun file(relative: String): Path = runDir.resolve(relative)

    /** Writes config/syvavik/[name] before the host reads it. */
    fun config(name: String, json: String) = apply {
        Files.createDirectories(file("config/syvavik"))
        Files.writeString(file("config/syvavik/$name"), json)
    }

    /** Writes [name]'s saved Cobblemon data with the syvavik extension [fields], as a past session would have. */
    fun playerData(name: String, fields: String) {
        val path = file("world/cobblemonplayerdata/${offlineUuid(name)}.json")
        Files.createDirectories(path.parent)
        Files.writeString(path, """{"uuid": "${offlineUuid(name)}", "extraData": {"syvavik": {"name": "syvavik", $fields}}}""")
    }
}

/** An offline-mode player's UUID, as the host gives it. */
fun offlineUuid(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(Charsets.UTF_8))

/** [log] holds what the mod logged (standard error). */
class Output(val lines: List<String>, val log: List<String>) {
    /** The non-blank lines printed after the [n]th (from 1) input line [input], up to the next input line. */
    fun after(input: String, n: Int = 1): List<String> {
        val start = lines.withIndex().filter { it.value == "> $input" }.getOrNull(n - 1)?.index
            ?: fail("no input line '$input' (number $n) in:\n${text()}")
        return lines.drop(start + 1).takeWhile { !it.startsWith("> ") }.filter { it.isNotBlank() }
    }

    fun has(line: String) = assertTrue(line in lines, "missing line '$line' in:\n${text()}")

    fun hasNot(line: String) = assertTrue(line !in lines, "unexpected line '$line' in:\n${text()}")

    fun text() = lines.joinToString("\n")
}
