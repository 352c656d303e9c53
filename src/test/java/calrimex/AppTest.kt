package calrimex

import android.widget.TextView
import calrimex.App.loopUntil
import calrimex.presentation.activities.RootActivity
import calrimex.presentation.fragments.MainFragment
import com.google.android.material.textfield.TextInputLayout
import com.mikepenz.materialdrawer.Drawer
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** A test of the whole app under its host, with a fresh server stand-in holding stubs/data.json. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    lateinit var activity: RootActivity
    private lateinit var controller: ActivityController<RootActivity>

    /**
     * Robolectric builds the app before @Before, and the app connects at once: the next test's fresh stand-in is
     * started here, after each test, and before the first test of a class, so that each app meets it as a device
     * meets its server.
     */
    @After
    fun freshStandIn() = StandIn.restart()

    companion object {
        @JvmStatic
        @BeforeClass
        fun firstStandIn() = StandIn.restart()
    }

    fun start(): RootActivity = App.launch().also { controller = it }.get().also { activity = it }

    /** The app goes to the background and comes back: its activity stops and starts again. */
    fun backgroundAndBack() {
        controller.pause().stop()
        controller.restart().resume()
    }

    fun layout(id: Int): TextInputLayout = activity.findViewById(id)

    fun type(id: Int, text: String) = layout(id).editText!!.setText(text)

    fun click(id: Int) = assertTrue(activity.findViewById<android.view.View>(id).performClick())

    fun shown(id: Int): Boolean = activity.findViewById<android.view.View>(id)?.isShown == true

    fun textOf(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** The text under a field, "" when none shows. */
    fun errorOf(id: Int): String = layout(id).error?.toString().orEmpty()

    /** The text of the snackbar on screen, if any. */
    fun snackbar(): String? = activity.window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    /** The main screen's drawer (MaterialDrawer), as the code holds it. */
    val drawer: Drawer get() = activity.drawer!!

    /** A text of the drawer's account header, e.g. R.id.material_drawer_account_header_email. */
    fun headerText(id: Int): String? = drawer.header?.findViewById<TextView>(id)?.text?.toString()

    fun mainShown() = activity.supportFragmentManager.fragments.any { it is MainFragment && it.isResumed }

    /** Fills the login screen's fields and taps Log in. */
    fun logIn(email: String, password: String) {
        type(R.id.login_input_layout, email)
        type(R.id.pass_input_layout, password)
        click(R.id.button_login)
    }

    /** Starts the app and logs in once the login screen shows. */
    fun startAndLogIn(email: String, password: String) {
        start()
        assertTrue("login screen", loopUntil { shown(R.id.login_input_layout) })
        logIn(email, password)
    }

    /** Starts the app and signs in through the login screen; returns once the main screen shows. */
    fun signIn(email: String = "anna@acme.example", password: String = "anna-pass-1") {
        startAndLogIn(email, password)
        assertTrue("main screen", loopUntil { mainShown() })
    }
}
