/*
 * Signs in as an account that asks for a second code and works the code dialog, which the helpers
 * find among the activity's fragments. A five-digit code, then a wrong six-digit one, must each
 * leave their own error under the code field while the main screen stays hidden. The right code
 * then opens the main screen and closes the dialog.
 */
package calrimex

import android.app.AlertDialog
import android.widget.EditText
import calrimex.App.loopUntil
import calrimex.presentation.dialogs.TwoFactorAuthDialog
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class TwoFactorTest : AppTest() {
    private fun codeDialog() = activity.supportFragmentManager.fragments.filterIsInstance<TwoFactorAuthDialog>().firstOrNull()

    private fun codeError() = codeDialog()!!.dialog!!.findViewById<TextInputLayout>(R.id.code_input_layout).error?.toString()

    /**
     * performClick returns true only when the verify button has a click listener, so the assert
     * also checks that the button is wired.
     */
    private fun enterCode(code: String) = codeDialog()!!.dialog!!.run {
        findViewById<EditText>(R.id.code_input).setText(code)
        assertTrue(findViewById<android.view.View>(R.id.button_verify_and_login).performClick())
    }

    /** Ben's sign-in asks for his code: a short or wrong one shows its message, the right one signs in. */
    @Test
    fun signInAsksForTheCodeThenWrongIsRefusedAndRightSignsIn() {
        startAndLogIn("ben@acme.example", "ben-pass-2")
        assertTrue("the code dialog", loopUntil { codeDialog()?.dialog?.isShowing == true })

        enterCode("24681")
        assertTrue(loopUntil { codeError() == activity.getString(R.string.code_must_contains_6_digits) })
        enterCode("135790")
        assertTrue(loopUntil { codeError() == activity.getString(R.string.wrong_verification_code) })
        assertFalse(mainShown())

        enterCode("246810")
        assertTrue(loopUntil { mainShown() && codeDialog() == null })
        assertTrue(loopUntil { headerText(R.id.material_drawer_account_header_email) == "ben@acme.example" && drawer.getDrawerItem(31L) != null })
        val notice = activity.getString(R.string.message_about_activation_account)
        // Looks through every dialog shown so far for an AlertDialog that carries the activation
        // message.
        assertFalse("no activation notice for an active account",
            ShadowDialog.getShownDialogs().any { it is AlertDialog && shadowOf(it).message?.toString() == notice })
    }
}
