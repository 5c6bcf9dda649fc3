package com.syvavik

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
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
        URLClassLoader(urls.toTypedArray(), ClassLoader.getPlatformClassLoader()).use { loader ->
            val previous = Thread.currentThread().contextClassLoader
            Thread.currentThread().contextClassLoader = loader
            try {
                loader.loadClass("standin.host.StandInHost")
                    .getMethod("run", java.io.BufferedReader::class.java, PrintStream::class.java, Array<String>::class.java)
                    .invoke(null, input, PrintStream(out, true, Charsets.UTF_8), arrayOf("--run", runDir.toString(), *args))
            } finally {
                Thread.currentThread().contextClassLoader = previous
            }
        }
        return Output(out.toString(Charsets.UTF_8).lines())
    }

    fun file(relative: String): Path = runDir.resolve(relative)
}

class Output(val lines: List<String>) {
    /** The lines printed after the input line [input] and before the next input line. */
    fun after(input: String): List<String> {
        val start = lines.indexOf("> $input")
        if (start < 0) fail<Unit>("no input line '$input' in:\n${text()}")
        return lines.drop(start + 1).takeWhile { !it.startsWith("> ") }
    }

    fun has(line: String) = assertTrue(line in lines, "missing line '$line' in:\n${text()}")

    fun hasNot(line: String) = assertTrue(line !in lines, "unexpected line '$line' in:\n${text()}")

    fun text() = lines.joinToString("\n")
}
