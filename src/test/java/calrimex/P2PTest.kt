package calrimex

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import calrimex.App.loopUntil
import calrimex.presentation.fragments.ViewportFragment
import calrimex.presentation.views.ViewportLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The session's picture over the WebRTC data channel, with the stand-in's peer (stubs/p2p). */
class P2PTest : AppTest() {
    private val picture get() = CalriMexApplication.calriMexManager.viewportManager.getCurrientBitmap()

    /** Opens the clients page from the drawer and taps [name]; returns once the session runs with its help closed. */
    private fun connectTo(name: String) {
        val item = textViews(activity.window.decorView).first { it.text.toString() == activity.getString(R.string.clients) }
        assertTrue(generateSequence<View>(item) { it.parent as? View }.first { it.isClickable }.performClick())
        val list = { activity.findViewById<RecyclerView>(R.id.list) }
        val row = { (0 until (list()?.childCount ?: 0)).map { list().getChildAt(it) }.find { it.findViewById<TextView>(R.id.client_name)?.text?.toString() == name } }
        assertTrue("clients list", loopUntil { list()?.isShown == true && row() != null })
        assertTrue(row()!!.findViewById<View>(R.id.cv).performClick())
        assertTrue("session screen", loopUntil { activity.supportFragmentManager.fragments.any { it is ViewportFragment && it.isResumed } })
        val closeHelp = { activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstNotNullOfOrNull { it.dialog?.findViewById<View>(R.id.close_help) } }
        assertTrue("help", loopUntil { closeHelp() != null })
        assertTrue(closeHelp()!!.performClick())
    }

    private fun textViews(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The stand-in's picture: 800 x 600 with the green START button in its task bar. */
    private fun pictureDrawn() = picture.width == 800 && picture.height == 600 && rgb(10, 590) == 0x1eaa3c

    private fun rgb(x: Int, y: Int) = picture.getPixel(x, y) and 0xffffff

    /** A tap at ([x], [y]) of the remote picture, as the session layout hands it on (the host's surface never takes the picture's size). */
    private fun tapPicture(x: Int, y: Int) {
        val layout = activity.findViewById<ViewportLayout>(R.id.viewportLayout)
        val listener = ViewportLayout::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(layout) as ViewportLayout.Listener
        listener.onLeftDown(x.toFloat(), y.toFloat())
        listener.onLeftUp(x.toFloat(), y.toFloat())
    }

    /** (frame, how) of the block confirmations the stand-in received. */
    private fun confirmations() = StandIn.lines.mapNotNull { Regex("block f=(\\d+) b=\\d+ confirmed over (.+), missing \\[]").find(it) }
        .map { it.groupValues[1].toInt() to it.groupValues[2] }

    @Test
    fun aSessionThatAsksForP2PGetsItsPicturesOverTheDataChannel() {
        signIn()
        connectTo("Reception desk")
        val title = "Reception desk (${activity.getString(R.string.https)} + ${activity.getString(R.string.peer_to_peer)})"
        loopUntil(40) { activity.title.toString() == title }
        assertEquals(title, activity.title.toString())
        assertTrue("first picture over the channel", loopUntil { confirmations().any { it.second == "the data channel" } })
        assertTrue("picture drawn", loopUntil { pictureDrawn() })
        val frame = confirmations().maxOf { it.first }
        tapPicture(300, 500)
        // The stand-in marks a left click with a red cross centred where it landed.
        assertTrue("next picture", loopUntil { rgb(295, 500) == 0xdc1e1e })
        assertTrue("confirmed both ways", loopUntil { confirmations().filter { it.first > frame }.map { it.second }.toSet() == setOf("the data channel", "the update requests") })
        assertTrue(StandIn.lines.any { it.contains("answered over the data channel") })
    }

    @Test
    fun withoutThePeerTheSessionStaysOnHttps() {
        StandIn.restart(peer = false)
        signIn()
        connectTo("Reception desk")
        assertTrue("picture drawn", loopUntil { pictureDrawn() })
        assertEquals("Reception desk (${activity.getString(R.string.https)})", activity.title.toString())
        assertTrue(StandIn.lines.none { it.startsWith("p2p") })
    }
}
