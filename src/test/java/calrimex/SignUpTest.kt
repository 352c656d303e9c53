/*
 * Walks sign-up from the login screen. It opens the registration form and first tries an email
 * that already has an account, expecting the refusal on the password field. It then registers a
 * new email, confirms the activation alert to reach the main screen, signs out and signs back in
 * with the new account. Each step waits through loopUntil, since every result appears only after
 * the app's queued work runs.
 */
package calrimex

import android.app.AlertDialog
import android.widget.TextView
import calrimex.App.loopUntil
import calrimex.presentation.fragments.MainFragment.NavigationItem
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class SignUpTest : AppTest() {
    /**
     * Only fills both fields and taps register; the caller waits for whatever the server answers.
     */
    private fun register(email: String, password: String) {
        type(R.id.email_input_layout, email)
        type(R.id.pass_input_layout, password)
        click(R.id.button_reg)
    }

    /** "Create an account" opens sign-up: a known email is refused; a new one is created on the stand-in and can sign in. */
    @Test
    fun signUpCreatesAnAccountThatCanSignIn() {
        start()
        assertTrue(loopUntil { shown(R.id.login_input_layout) })
        click(R.id.textview_login)
        assertTrue(loopUntil { shown(R.id.button_reg) })

        register("anna@acme.example", "carl-pass-3")
        // The refusal for a known email shows on the password field, not the email field.
        assertTrue(loopUntil { errorOf(R.id.pass_input_layout) == activity.getString(R.string.user_with_this_email_already_exist) })

        register("carl@acme.example", "carl-pass-3")
        val message = { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString() }
        assertTrue(loopUntil { message() == activity.getString(R.string.message_about_activation_account) })
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        // Confirming the activation alert is what leads on to the main screen.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(loopUntil { mainShown() })

        // Signing out first shows that the account works from a fresh login, not just from the
        // session sign-up left open.
        drawer.setSelection(NavigationItem.SIGN_OUT.id, true)
        assertTrue(loopUntil { shown(R.id.login_input_layout) && !mainShown() })
        logIn("carl@acme.example", "carl-pass-3")
        assertTrue(loopUntil { mainShown() })
    }
}
