package calrimex

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Starts the server stand-in (stubs/server.py) on 127.0.0.1:443 with a fresh copy of its store. Each Robolectric
 * sandbox loads this object anew, so the running stand-in's pid is kept in a JVM-wide system property.
 */
object StandIn {
    private var process: ProcessHandle?
        get() = System.getProperty("standin.pid")?.let { ProcessHandle.of(it.toLong()).orElse(null) }
        set(value) { if (value == null) System.clearProperty("standin.pid") else System.setProperty("standin.pid", value.pid().toString()) }

    /** What the stand-in has printed since its start. */
    val lines = CopyOnWriteArrayList<String>()

    /**
     * With [peer], sessions that ask for p2p get it: the stand-in runs its peer (stubs/p2p) on this JVM's class path,
     * and the app's ICE asks the stand-in's STUN server (stubs/p2p.py) for its loopback address.
     */
    fun restart(peer: Boolean = false) {
        stop()
        lines.clear()
        val builder = ProcessBuilder("python3", "stubs/server.py").redirectErrorStream(true)
        if (peer) builder.environment()["STANDIN_PEER_CLASSPATH"] = System.getProperty("java.class.path")
        System.setProperty("webrtc.ice.servers", if (peer) "stun:127.0.0.1:3478" else "")
        val started = builder.start()
        val output = started.inputStream.bufferedReader()
        check(output.readLine()?.contains("stand-in ready") == true) { "the server stand-in did not start" }
        Thread { output.forEachLine { lines += it; println("[stand-in] $it") } }.apply { isDaemon = true }.start()
        process = started.toHandle()
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
    }

    fun stop() {
        process?.run { destroyForcibly(); onExit().get(5, TimeUnit.SECONDS) }
        process = null
    }

    val dir = File("stubs")
}
