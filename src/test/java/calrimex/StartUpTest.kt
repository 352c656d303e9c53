package calrimex

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import calrimex.App.loopUntil
import calrimex.domain.managers.CookieManager
import okhttp3.Cookie
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartUpTest : AppTest() {
    /** Signs in, closes the app and starts it again as a new process: managers built again from the preferences. */
    private fun restartAfterSignIn(beforeStart: () -> Unit = {}) {
        signIn()
        CalriMexApplication.calriMexManager.closeApplication()
        assertTrue("the app closes", loopUntil { activity.isFinishing })
        beforeStart()
        RuntimeEnvironment.getApplication().onCreate()
        start()
    }

    /** A session saved by signing in carries over a restart: the splash signs in and opens the main screen by itself. */
    @Test
    fun restartWithSavedSessionSignsInThroughTheSplash() {
        restartAfterSignIn()
        assertTrue(loopUntil { mainShown() || shown(R.id.login_input_layout) })
        assertTrue("main screen without the login screen", mainShown())
        assertTrue("the name comes from the server", loopUntil { headerText(R.id.material_drawer_account_header_name) == "Anna Example" })
    }

    /**
     * The saved session's jar, as the app builds it at a start: a response that sets one more cookie keeps the
     * session cookie, and a cookie whose time has passed is neither sent nor saved.
     */
    @Test
    fun savedSessionKeepsItsCookieAndDropsExpiredOnes() {
        signIn()
        val url = HttpUrl.parse("https://mobile-api.acme.example/")!!
        val preferences = CalriMexApplication.calriMexManager.preferencesManager
        val jar = CookieManager(preferences)
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "theme=dark; Max-Age=3600")!!))
        assertEquals(listOf("sid", "theme"), jar.loadForRequest(url).map { it.name() }.sorted())
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "old=1; Max-Age=0")!!))
        assertEquals(listOf("sid", "theme"), jar.loadForRequest(url).map { it.name() }.sorted())
        assertTrue(!preferences.get(CookieManager.TOKEN_KEY).contains("\"old\""))
    }

    /** Starts again with the server unreachable: the splash shows its retry count with Cancel, and Cancel opens the login screen. */
    private fun cancelRetriesToLogin() {
        restartAfterSignIn { StandIn.stop() }
        // The count starts at 2 and goes up with each retry, the first one after a second.
        val connecting = Regex(Regex.escape(activity.getString(R.string.connection)) + " \\([2-9]\\)")
        assertTrue(loopUntil { snackbar()?.matches(connecting) == true })
        assertTrue(activity.window.decorView.findViewById<View>(R.id.snackbar_action).performClick())
        assertTrue(loopUntil { shown(R.id.login_input_layout) })
    }

    @Test
    fun splashRetriesWhileServerIsDownAndCancelOpensLoginWithSavedEmail() {
        cancelRetriesToLogin()
        assertTrue(loopUntil { layout(R.id.login_input_layout).editText!!.text.toString() == "anna@acme.example" })
    }

    /** The saved session is gone from the server when it comes back: signing in with it says so and clears the password. */
    @Test
    fun savedSessionTheServerLostAsksForThePassword() {
        cancelRetriesToLogin()
        StandIn.restart()
        assertTrue(loopUntil { layout(R.id.pass_input_layout).editText!!.text.isNotEmpty() })
        click(R.id.button_login)
        val expired = loopUntil { snackbar() == activity.getString(R.string.session_has_expired) }
        // What the screen shows instead tells which way the sign-in went.
        assertTrue("snackbar ${snackbar()}, password error ${errorOf(R.id.pass_input_layout)}, password " +
            "${layout(R.id.pass_input_layout).editText!!.text}, screens ${activity.supportFragmentManager.fragments.map { it.javaClass.simpleName }}", expired)
        assertTrue(loopUntil { layout(R.id.pass_input_layout).editText!!.text.isEmpty() && activity.findViewById<View>(R.id.button_login).isEnabled })

        type(R.id.pass_input_layout, "anna-pass-1")
        click(R.id.button_login)
        assertTrue(loopUntil { mainShown() })
    }

    /** Without connectivity the splash asks to check the connection, and goes on once the device is online. */
    @Test
    fun splashWaitsForConnectivity() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = shadowOf(manager)
        val online = manager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        start()
        assertTrue(loopUntil { snackbar() == activity.getString(R.string.check_connection) })
        assertTrue(!shown(R.id.login_input_layout))

        connectivity.setActiveNetworkInfo(online)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(loopUntil { shown(R.id.login_input_layout) })
    }
}
