package calrimex

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import calrimex.App.loopUntil
import calrimex.presentation.activities.BaseActivity
import calrimex.presentation.activities.ViewportActivityWrapper
import calrimex.presentation.dialogs.RDConnectionDialog
import calrimex.presentation.dialogs.ViewportHelpDialog
import calrimex.presentation.dialogs.ViewportPasswordDialog
import calrimex.presentation.fragments.MainFragment
import calrimex.presentation.fragments.ViewportFragment
import calrimex.presentation.views.ViewportLayout
import calrimex.domain.managers.ViewportManager
import calrimex.domain.viewport.dataobject.JsonWithBinaryData
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** The picture the session screen draws: the render's bitmap behind the fragment's surface. */
fun picture(): Bitmap = CalriMexApplication.calriMexManager.viewportManager.getCurrentBitmap()

fun rgb(x: Int, y: Int) = picture().getPixel(x, y) and 0xffffff

/** The shown list's card [name], whose R.id.cv a user taps to connect. */
fun AppTest.card(name: String): View? = activity.findViewById<RecyclerView>(R.id.list)?.takeIf { it.isShown }?.let { list ->
    (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.client_name).text.toString() == name }
}

fun AppTest.clientsPage() {
    (activity.supportFragmentManager.fragments.first { it is MainFragment } as MainFragment)
            .setSelection(MainFragment.NavigationItem.CLIENTS.id)
}

/**
 * A tap at ([x], [y]) of the remote picture, as the session layout hands it on. The host cannot run the
 * surface's GL texture check, so the surface never takes the picture's size to map a finger's point itself.
 */
fun AppTest.tapPicture(x: Int, y: Int) {
    val layout = activity.findViewById<ViewportLayout>(R.id.viewportLayout)
    val listener = ViewportLayout::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(layout) as ViewportLayout.Listener
    listener.onLeftDown(x.toFloat(), y.toFloat())
    listener.onLeftUp(x.toFloat(), y.toFloat())
}

/** J9, J10, J18, J26, J28, J29: the remote session against the stand-in's drawn desktop. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionTest : AppTest() {

    /** The activity on screen: the launcher's, or the wrapper a test started. */
    private var host: BaseActivity? = null
    private val screen: BaseActivity get() = host ?: activity
    private val session get() = screen.supportFragmentManager.fragments.filterIsInstance<ViewportFragment>().firstOrNull { it.isResumed }
    private fun <T : DialogFragment> dialog(type: Class<T>): Dialog? =
            screen.supportFragmentManager.fragments.filterIsInstance(type).firstOrNull()?.dialog?.takeIf { it.isShowing }
    private fun alert(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    private fun alertText() = alert()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    private fun listShown() = activity.supportFragmentManager.fragments.any { it is MainFragment && it.isResumed } && session == null

    /** Taps the list's card [name]; returns once its session screen shows its picture, the first-run help closed. */
    private fun connectTo(name: String, help: Boolean = true) {
        assertTrue("$name listed", loopUntil { card(name) != null })
        assertTrue(card(name)!!.findViewById<View>(R.id.cv).performClick())
        awaitPicture(help)
    }

    private fun awaitPicture(help: Boolean = true) {
        assertTrue("session screen", loopUntil { session != null })
        if (help) {
            assertTrue("help", loopUntil { dialog(ViewportHelpDialog::class.java) != null })
            dialog(ViewportHelpDialog::class.java)!!.findViewById<View>(R.id.close_help).performClick()
        }
        assertTrue("picture", loopUntil { picture().width > 1 && running() })
    }

    private fun running() = CalriMexApplication.calriMexManager.viewportManager.stateObservable.blockingFirst() == ViewportManager.State.RUNNING

    /** A JSON-RPC call to the stand-in over HTTPS, as another device would make it; returns the result. */
    private fun rpc(method: String, params: String, cookie: String? = null): Pair<JsonObject, String?> {
        val http = URL("https://mobile-api.acme.example/").openConnection() as HttpsURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        cookie?.let { http.setRequestProperty("Cookie", it) }
        http.outputStream.use { it.write("""{"method":"$method","params":$params,"id":1}""".toByteArray()) }
        val reply = JsonParser.parseString(http.inputStream.bufferedReader().readText()).asJsonObject
        return reply.getAsJsonObject("result") to http.getHeaderField("Set-Cookie")?.substringBefore(';')
    }

    /** Signs in and taps Office PC, whose session asks for a password. */
    private fun askSessionPassword() {
        signIn()
        assertTrue(loopUntil { card("Office PC") != null })
        card("Office PC")!!.findViewById<View>(R.id.cv).performClick()
        assertTrue("password asked", loopUntil { dialog(ViewportPasswordDialog::class.java) != null })
    }

    private fun connectElsewhere(guid: Int, type: String): JsonObject {
        val (_, cookie) = rpc("login", """{"type":"password","email":"anna@acme.example","password":"anna-pass-1"}""")
        return rpc("connect", """{"guid":$guid,"type":"$type"}""", cookie).first
    }

    @Test
    fun tapOnAnOnlineComputerShowsItsScreen() {
        signIn()
        connectTo("Home server")
        // The stand-in draws Home server's 1024x768 desktop: a dark blue top and its white typed-text window.
        assertEquals(1024 to 768, picture().width to picture().height)
        assertEquals(Color.WHITE and 0xffffff, rgb(300, 200))
        assertTrue(rgb(600, 5) and 0xff < 0x80)
        // The stand-in offers no peer here: the session stays on HTTPS.
        assertEquals("Home server (${activity.getString(R.string.https)})", activity.supportActionBar?.title.toString())
    }

    /** A binary message with one "image" (no "images" list) is drawn as one of a list is. */
    @Test
    fun aSingleBinaryImageIsDrawn() {
        signIn()
        connectTo("Home server")
        val red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val png = ByteArrayOutputStream().also { red.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val json = JsonParser.parseString("""{"image":{"x":0,"y":0,"dl":1,"l":${png.size}}}""").asJsonObject
        CalriMexApplication.calriMexManager.viewportManager.messageHandler.handle(JsonWithBinaryData(jsonObject = json, byteArray = png))
        assertTrue(loopUntil { rgb(2, 2) == 0xff0000 })
    }

    @Test
    fun tapAndTypingReachTheRemoteComputer() {
        signIn()
        clientsPage()
        connectTo("Reception desk")
        val (x, y) = 300 to 500
        val before = rgb(x - 5, y)
        tapPicture(x, y)
        // The stand-in marks a left click with a red cross centred where it landed.
        assertTrue(loopUntil { rgb(x - 5, y) == 0xdc1e1e })
        assertNotEquals(0xdc1e1e, before)

        // The typed-text window's first cells: "H" has a full-height left stroke, "I" one in its third column.
        assertEquals(0xffffff, rgb(24, 88))
        activity.findViewById<EditText>(R.id.input).setText("HI")
        assertTrue(loopUntil { rgb(24, 88) == 0 && rgb(40, 88) == 0 })
    }

    @Test
    fun sessionPasswordIsAskedAndAWrongOneRefused() {
        askSessionPassword()
        // The connecting alert is closed, not left under the password dialog.
        val connecting = listOf(R.string.viewport_intro_phrase_by_ua, R.string.viewport_intro_phrase_by_rd).map { activity.getString(it) }
        assertTrue(loopUntil(5) { ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() in connecting } })
        // The keyboard is asked for text (a password), not for raw keys.
        val field = { dialog(ViewportPasswordDialog::class.java)!!.findViewById<TextInputLayout>(R.id.password_input_layout) }
        assertEquals(InputType.TYPE_CLASS_TEXT, field().editText!!.inputType and InputType.TYPE_MASK_CLASS)
        field().editText!!.setText("not-it")
        dialog(ViewportPasswordDialog::class.java)!!.findViewById<View>(android.R.id.button1).performClick()
        assertTrue(loopUntil { field().error?.toString() == activity.getString(R.string.wrong_session_password) })

        field().editText!!.setText("open-sesame")
        dialog(ViewportPasswordDialog::class.java)!!.findViewById<View>(android.R.id.button1).performClick()
        assertTrue(loopUntil { dialog(ViewportPasswordDialog::class.java) == null })
        awaitPicture()
        assertEquals(800 to 600, picture().width to picture().height)
    }

    /** The app goes to the background and back while the session password is asked: the session's end still closes it. */
    @Test
    fun sessionPasswordClosesWhenTheSessionEndsAfterTheAppCameBack() {
        askSessionPassword()
        backgroundAndBack()
        assertTrue(loopUntil { dialog(ViewportPasswordDialog::class.java) != null })
        // Another device takes the computer: the stand-in ends this session.
        connectElsewhere(201, "ua")
        assertTrue(loopUntil { dialog(ViewportPasswordDialog::class.java) == null })
    }

    @Test
    fun theDemoComputerConnects() {
        signIn()
        connectTo(activity.getString(R.string.demo_computer))
        assertTrue(activity.supportActionBar?.title.toString().startsWith("Demo computer"))
    }

    @Test
    fun aBusyDemoComputerShowsItsMessage() {
        // Two other devices hold the demo computer's two sessions.
        repeat(2) { rpc("demoConnect", "{}") }
        signIn()
        assertTrue(loopUntil { card(activity.getString(R.string.demo_computer)) != null })
        card(activity.getString(R.string.demo_computer))!!.findViewById<View>(R.id.cv).performClick()
        assertTrue(loopUntil { alertText() == activity.getString(R.string.demo_machine_is_busy) })
        assertTrue(session == null)
    }

    @Test
    fun newClientsCodeConnectsAndAWrongOneIsRefused() {
        signIn()
        clientsPage()
        assertTrue(loopUntil { shown(R.id.fab) })
        click(R.id.fab)
        assertTrue(loopUntil { dialog(RDConnectionDialog::class.java) != null })
        val field = { dialog(RDConnectionDialog::class.java)!!.findViewById<TextInputLayout>(R.id.password_input_layout) }
        val connect = { dialog(RDConnectionDialog::class.java)!!.findViewById<View>(android.R.id.button1).performClick() }
        field().editText!!.setText("999999")
        connect()
        assertTrue(loopUntil { field().error?.toString() == activity.getString(R.string.no_such_user_with_such_password) })

        field().editText!!.setText("161803")
        connect()
        awaitPicture()
        assertTrue(activity.supportActionBar?.title.toString().startsWith("Visitor laptop"))
    }

    @Test
    fun closingTheSessionReturnsToTheList() {
        signIn()
        connectTo("Home server")
        // Back asks first; Cancel keeps the session.
        activity.onBackPressed()
        assertTrue(loopUntil { alertText() == activity.getString(R.string.finish_session) })
        alert()!!.findViewById<View>(android.R.id.button2).performClick()
        assertTrue(loopUntil { alert() == null } && session != null && running())

        shadowOf(activity).clickMenuItem(R.id.close_session)
        assertTrue(loopUntil { alertText() == activity.getString(R.string.finish_session) })
        alert()!!.findViewById<View>(android.R.id.button1).performClick()
        assertTrue(loopUntil { listShown() && card("Home server") != null })

        // A next session starts afresh (the help shows on the first one only).
        connectTo("Home server", help = false)
    }

    @Test
    fun aStopReasonFromTheRemoteSideShowsItsMessage() {
        signIn()
        connectTo("Home server")
        // Another device takes the computer: the stand-in ends this session with SESSION_REJECTED_BY_NEW_TRANSACTION.
        connectElsewhere(202, "ua")
        assertTrue(loopUntil { alertText() == activity.getString(R.string.new_session_computer) })
        alert()!!.findViewById<View>(android.R.id.button1).performClick()
        assertTrue(loopUntil { listShown() })
    }

    @Test
    fun theWrapperOpensTheSessionOfItsConnectionInfo() {
        val info = connectElsewhere(101, "rd")
        val intent = Intent(CalriMexApplication.context, ViewportActivityWrapper::class.java).putExtra("connectionInfo", info.toString())
        CalriMexApplication.context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        host = Robolectric.buildActivity(ViewportActivityWrapper::class.java, intent).setup().get()
        awaitPicture()
        assertTrue(screen.supportActionBar?.title.toString().startsWith("Reception desk"))
    }
}
