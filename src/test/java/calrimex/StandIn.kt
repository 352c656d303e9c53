package calrimex

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the server stand-in (stubs/server.py) on 127.0.0.1:443 with a fresh copy of its store. Each Robolectric
 * sandbox loads this object anew, so the running stand-in's pid is kept in a JVM-wide system property.
 */
object StandIn {
    private var process: ProcessHandle?
        get() = System.getProperty("standin.pid")?.let { ProcessHandle.of(it.toLong()).orElse(null) }
        set(value) { if (value == null) System.clearProperty("standin.pid") else System.setProperty("standin.pid", value.pid().toString()) }

    fun restart() {
        stop()
        val started = ProcessBuilder("python3", "stubs/server.py").redirectErrorStream(true).start()
        val output = started.inputStream.bufferedReader()
        check(output.readLine()?.contains("stand-in ready") == true) { "the server stand-in did not start" }
        Thread { output.forEachLine { println("[stand-in] $it") } }.apply { isDaemon = true }.start()
        process = started.toHandle()
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
    }

    fun stop() {
        process?.run { destroyForcibly(); onExit().get(5, TimeUnit.SECONDS) }
        process = null
    }

    val dir = File("stubs")
}
