package calrimex

import android.widget.TextView
import calrimex.App.loopUntil
import calrimex.presentation.activities.RootActivity
import calrimex.presentation.fragments.MainFragment
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A test of the whole app under its host, with a fresh server stand-in holding stubs/data.json. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    lateinit var activity: RootActivity

    @Before
    fun freshStandIn() = StandIn.restart()

    fun start(): RootActivity = App.launch().get().also { activity = it }

    fun layout(id: Int): TextInputLayout = activity.findViewById(id)

    fun type(id: Int, text: String) = layout(id).editText!!.setText(text)

    fun click(id: Int) = assertTrue(activity.findViewById<android.view.View>(id).performClick())

    fun shown(id: Int): Boolean = activity.findViewById<android.view.View>(id)?.isShown == true

    fun textOf(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun mainShown() = activity.supportFragmentManager.fragments.any { it is MainFragment && it.isResumed }

    /** Starts the app and signs in through the login screen; returns once the main screen shows. */
    fun signIn(email: String = "anna@acme.example", password: String = "anna-pass-1") {
        start()
        assertTrue("login screen", loopUntil { shown(R.id.login_input_layout) })
        type(R.id.login_input_layout, email)
        type(R.id.pass_input_layout, password)
        click(R.id.button_login)
        assertTrue("main screen", loopUntil { mainShown() })
    }
}
