package calrimex

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The app's start (not one of the tests): starts the server stand-in, builds the application from the manifest,
 * launches the launcher activity, runs its main looper, logs to the console and saves the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val activity = App.launch().get()
        App.loopUntil(seconds = System.getProperty("start.seconds", "15").toLong()) { false }
        App.screenshot(activity, File("target/start.png"))
        println("Screen saved to target/start.png")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            StandIn.restart()
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            StandIn.stop()
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
