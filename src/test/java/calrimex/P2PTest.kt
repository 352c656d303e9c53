package calrimex

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import calrimex.App.loopUntil
import calrimex.presentation.fragments.MainFragment
import calrimex.presentation.views.ViewportLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** Issue 8: the session's picture over the WebRTC data channel, from the stand-in's peer (stubs/p2p). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class P2PTest : AppTest() {
    private fun picture() = CalriMexApplication.calriMexManager.viewportManager.getCurrientBitmap()
    private fun rgb(x: Int, y: Int) = picture().getPixel(x, y) and 0xffffff

    /** The frames of the block confirmations the stand-in received over [how], none missing. */
    private fun confirmed(how: String) = StandIn.lines.mapNotNull { Regex("block f=(\\d+) b=\\d+ confirmed over $how, missing \\[]").find(it) }
            .map { it.groupValues[1].toInt() }

    @Test
    fun aSessionWithAPeerGetsItsPicturesOverTheDataChannel() {
        StandIn.restart(peer = true)
        signIn()
        (activity.supportFragmentManager.fragments.first { it is MainFragment } as MainFragment)
                .setSelection(MainFragment.NavigationItem.CLIENTS.id)
        val list = { activity.findViewById<RecyclerView>(R.id.list) }
        val card = { (0 until list().childCount).map { list().getChildAt(it) }.find { it.findViewById<TextView>(R.id.client_name).text.toString() == "Reception desk" } }
        assertTrue(loopUntil { list()?.isShown == true && card() != null })
        assertTrue(card()!!.findViewById<View>(R.id.cv).performClick())
        val closeHelp = { activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstNotNullOfOrNull { it.dialog?.findViewById<View>(R.id.close_help) } }
        assertTrue("help", loopUntil { closeHelp() != null })
        closeHelp()!!.performClick()

        val title = "Reception desk (${activity.getString(R.string.https)} + ${activity.getString(R.string.peer_to_peer)})"
        assertTrue("connection type", loopUntil { activity.supportActionBar?.title.toString() == title })
        assertTrue("picture over the channel", loopUntil { confirmed("the data channel").isNotEmpty() })
        // The stand-in's 800 x 600 desktop with the green START button in its task bar.
        assertTrue("picture drawn", loopUntil { picture().width == 800 && picture().height == 600 && rgb(10, 590) == 0x1eaa3c })

        val frame = confirmed("the data channel").max()
        val listener = ViewportLayout::class.java.getDeclaredField("listener").apply { isAccessible = true }
                .get(activity.findViewById<ViewportLayout>(R.id.viewportLayout)) as ViewportLayout.Listener
        listener.onLeftDown(300f, 500f)
        listener.onLeftUp(300f, 500f)
        // The stand-in marks a left click with a red cross centred where it landed.
        assertTrue("next picture", loopUntil { rgb(295, 500) == 0xdc1e1e })
        assertTrue("confirmed", loopUntil { confirmed("the data channel").any { it > frame } && confirmed("the update requests").any { it > frame } })
    }
}
