package calrimex

import android.app.Dialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import calrimex.App.loopUntil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.net.URL
import javax.net.ssl.HttpsURLConnection

// Helpers shared with ComputersListTest: both pages use the same list layout and row.

private fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }

private fun View.texts(): List<String> =
    if (this is TextView) listOf(text.toString()) else (this as? ViewGroup)?.children()?.flatMap { it.texts() } ?: emptyList()

/** The shown page's rows as "name|status", top to bottom, without the demo computer that ends each page. */
fun AppTest.rows(): List<String> = activity.findViewById<RecyclerView>(R.id.list)?.children()?.map {
    it.findViewById<TextView>(R.id.client_name).text.toString() + "|" + it.findViewById<TextView>(R.id.client_status).text
}?.filter { !it.startsWith(activity.getString(R.string.demo_computer) + "|") } ?: emptyList()

/** Opens the row's "⋮" menu and picks [item] in it. */
fun AppTest.pickInMenu(name: String, item: Int) {
    activity.findViewById<RecyclerView>(R.id.list).children()
        .first { it.findViewById<TextView>(R.id.client_name).text == name }
        .findViewById<View>(R.id.optionDigit).performClick()
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
}

/** The dialog shown last, once it shows. */
fun AppTest.dialog(): Dialog {
    assertTrue("a dialog", loopUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
    return ShadowDialog.getLatestDialog()
}

fun Dialog.positiveButton(): Button = findViewById(android.R.id.button1)

/** A second signed-in device of the same account: JSON-RPC over HTTPS POST to the stand-in. */
class SecondClient(email: String = "anna@acme.example", password: String = "anna-pass-1") {
    private var cookie = ""

    init {
        call("login", mapOf("type" to "password", "email" to email, "password" to password))
    }

    fun call(method: String, params: Map<String, Any>): JsonObject {
        val c = URL("https://mobile-api.acme.example/").openConnection() as HttpsURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        if (cookie.isNotEmpty()) c.setRequestProperty("Cookie", cookie)
        val request = Gson().toJson(mapOf("method" to method, "params" to params, "id" to 1))
        c.outputStream.use { it.write(request.toByteArray()) }
        c.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(";") }
        val reply = JsonParser().parse(c.inputStream.reader().readText()).asJsonObject
        assertFalse("$method: $reply", reply.has("error"))
        return reply["result"].asJsonObject
    }

    /** The names the stand-in holds for the account's "rd" or "ua" list. */
    fun names(type: String): List<String> =
        call("getClientList", mapOf("type" to type))["${type}_list"].asJsonArray.map { it.asJsonObject["name"].asString }
}

class ClientsListTest : AppTest() {
    private fun openClientsPage() {
        signIn()
        activity.drawer!!.openDrawer()
        val drawerList = activity.drawer!!.recyclerView
        drawerList.children().first { activity.getString(R.string.clients) in it.texts() }.performClick()
        assertTrue("three clients", loopUntil { rows().size == 3 })
    }

    private fun refreshing() = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing

    /**
     * Pulls the list down with a finger. The layout starts the refresh when its spinner's move-in animation ends,
     * which a device reports through View.onAnimationEnd while drawing; the host runs the animation but never
     * reports its end, so this reports it once the animation is done.
     */
    private fun pull() {
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Int) = layout.dispatchTouchEvent(MotionEvent.obtain(time, time, action, layout.width / 2f, y.toFloat(), 0))
        touch(MotionEvent.ACTION_DOWN, 20)
        for (y in 40..800 step 40) touch(MotionEvent.ACTION_MOVE, y)
        touch(MotionEvent.ACTION_UP, 800)
        val spinner = layout.children().first { it.javaClass.simpleName == "CircleImageView" }
        assertTrue("spinner moves in", spinner.animation != null && loopUntil { spinner.animation == null })
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    @Test
    fun listsOnlineClientsFirstEachWithItsStatus() {
        openClientsPage()
        assertEquals(listOf("Reception desk|Online", "Warehouse laptop|Online", "Old kiosk|Offline"), rows())
    }

    @Test
    fun pullToRefreshShowsTheServersCurrentList() {
        openClientsPage()
        // The stand-in also pushes this change to the app; the pull must end with the same list, signed in.
        SecondClient().call("clientChange", mapOf("type" to "rd", "guid" to "101", "changed_fields" to mapOf("name" to "Front desk")))
        pull()
        assertTrue("spinner", refreshing())
        assertTrue("spinner ends", loopUntil { !refreshing() })
        assertTrue(loopUntil { rows() == listOf("Front desk|Online", "Warehouse laptop|Online", "Old kiosk|Offline") })
        assertTrue(mainShown())
    }

    @Test
    fun editedNameShowsAndTheServerHoldsIt() {
        openClientsPage()
        pickInMenu("Old kiosk", R.id.menu_edit)
        val edit = dialog()
        val name = edit.findViewById<TextView>(R.id.name_input)
        assertEquals("Old kiosk", name.text.toString())
        name.text = "New kiosk"
        edit.positiveButton().performClick()
        assertTrue(loopUntil { "New kiosk|Offline" in rows() })
        assertEquals(listOf("Reception desk", "Warehouse laptop", "New kiosk"), SecondClient().names("rd"))
    }

    @Test
    fun removalAsksFirstThenTheClientIsGoneHereAndOnTheServer() {
        openClientsPage()
        pickInMenu("Old kiosk", R.id.menu_remove)
        val question = dialog()
        assertEquals(activity.getString(R.string.remove_confirmation, "Old kiosk"), question.findViewById<TextView>(android.R.id.message).text)
        assertEquals(3, rows().size)
        assertTrue("Old kiosk" in SecondClient().names("rd"))
        question.positiveButton().performClick()
        assertTrue(loopUntil { rows() == listOf("Reception desk|Online", "Warehouse laptop|Online") })
        assertEquals(listOf("Reception desk", "Warehouse laptop"), SecondClient().names("rd"))
    }

    @Test
    fun changesMadeOnAnotherDeviceShowWithoutARefresh() {
        openClientsPage()
        val other = SecondClient()
        other.call("clientChange", mapOf("type" to "rd", "guid" to "101", "changed_fields" to mapOf("name" to "Front desk")))
        other.call("clientDelete", mapOf("type" to "rd", "guid" to "102"))
        other.call("connect", mapOf("type" to "rd", "guid" to "-1", "client_password" to "161803"))
        // A session the other device starts on Front desk.
        val s = other.call("connect", mapOf("type" to "rd", "guid" to "101"))
        val start = URL("https://${s["server_url"].asString}/${s["language"].asString}.${s["session_id"].asString}/${s["cookie"].asString}/start")
            .openConnection() as HttpsURLConnection
        start.requestMethod = "POST"
        start.doOutput = true
        start.outputStream.use { it.write("{}".toByteArray()) }
        assertEquals(200, start.responseCode)
        assertTrue(loopUntil { rows() == listOf("Front desk|Your session", "Visitor laptop|Online", "Old kiosk|Offline") })
    }

    @Test
    fun refusedChangesLeaveTheListAsTheServerHasItAndTheUserSignedIn() {
        openClientsPage()
        // An empty name: the server refuses it and the app says nothing.
        pickInMenu("Old kiosk", R.id.menu_edit)
        val edit = dialog()
        edit.findViewById<TextView>(R.id.name_input).text = ""
        edit.positiveButton().performClick()
        assertTrue("edit sent", loopUntil { ShadowDialog.getShownDialogs().none { it.isShowing } })
        // A client another device removed while the question was open.
        pickInMenu("Warehouse laptop", R.id.menu_remove)
        val question = dialog()
        SecondClient().call("clientDelete", mapOf("type" to "rd", "guid" to "102"))
        assertTrue(loopUntil { rows().size == 2 })
        question.positiveButton().performClick()
        assertTrue(loopUntil { activity.getString(R.string.external_error) in activity.window.decorView.texts() })
        assertEquals(listOf("Reception desk|Online", "Old kiosk|Offline"), rows())
        assertTrue(mainShown())
    }
}
