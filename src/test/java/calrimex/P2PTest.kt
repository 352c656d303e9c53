package calrimex

import android.view.View
import androidx.fragment.app.DialogFragment
import calrimex.App.loopUntil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** Issue 8: the session's picture over the WebRTC data channel, from the stand-in's peer (stubs/p2p). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class P2PTest : AppTest() {
    /** The frames of the block confirmations the stand-in received over [how], none missing. */
    private fun confirmed(how: String) = StandIn.lines.mapNotNull { Regex("block f=(\\d+) b=\\d+ confirmed over $how, missing \\[]").find(it) }
            .map { it.groupValues[1].toInt() }

    @Test
    fun aSessionWithAPeerGetsItsPicturesOverTheDataChannel() {
        StandIn.restart(peer = true)
        signIn()
        clientsPage()
        assertTrue(loopUntil { card("Reception desk") != null })
        assertTrue(card("Reception desk")!!.findViewById<View>(R.id.cv).performClick())
        val closeHelp = { activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstNotNullOfOrNull { it.dialog?.findViewById<View>(R.id.close_help) } }
        assertTrue("help", loopUntil { closeHelp() != null })
        closeHelp()!!.performClick()

        val title = "Reception desk (${activity.getString(R.string.https)} + ${activity.getString(R.string.peer_to_peer)})"
        assertTrue("connection type", loopUntil { activity.supportActionBar?.title.toString() == title })
        assertTrue("picture over the channel", loopUntil { confirmed("the data channel").isNotEmpty() })
        // The stand-in's 800 x 600 desktop with the green START button in its task bar.
        assertTrue("picture drawn", loopUntil { picture().width == 800 && picture().height == 600 && rgb(10, 590) == 0x1eaa3c })

        val frame = confirmed("the data channel").max()
        tapPicture(300, 500)
        // The stand-in marks a left click with a red cross centred where it landed.
        assertTrue("next picture", loopUntil { rgb(295, 500) == 0xdc1e1e })
        assertTrue("confirmed", loopUntil { confirmed("the data channel").any { it > frame } && confirmed("the update requests").any { it > frame } })
    }
}
