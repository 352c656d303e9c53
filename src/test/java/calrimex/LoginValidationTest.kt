/*
 * Checks the login screen's own input checks. Each submit retypes both fields, waits until typing
 * has cleared any earlier error, and taps Log in. The test then reads the text shown under each
 * field.
 */
package calrimex

import calrimex.App.loopUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginValidationTest : AppTest() {
    private fun submit(email: String, password: String) {
        type(R.id.login_input_layout, email)
        type(R.id.pass_input_layout, password)
        // Waiting here keeps an error left by the previous submit from being read as this submit's
        // result.
        assertTrue("typing clears the errors", loopUntil { errorOf(R.id.login_input_layout) == "" && errorOf(R.id.pass_input_layout) == "" })
        click(R.id.button_login)
    }

    /** Each bad input shows its message under its own field, and no sign-in happens. */
    @Test
    fun emptyOrMalformedEmailAndShortPasswordShowTheirMessages() {
        start()
        assertTrue(loopUntil { shown(R.id.login_input_layout) })
        val incorrectLogin = activity.getString(R.string.incorrect_login)

        submit("", "anna-pass-1")
        assertTrue(loopUntil { errorOf(R.id.login_input_layout) == incorrectLogin })
        // A bad email alone leaves the password field without an error.
        assertEquals("", errorOf(R.id.pass_input_layout))

        submit("anna@acme", "anna-pass-1")
        assertTrue(loopUntil { errorOf(R.id.login_input_layout) == incorrectLogin })

        submit("anna@acme.example", "anna")
        assertTrue(loopUntil { errorOf(R.id.pass_input_layout) == activity.getString(R.string.short_password) })
        assertEquals("", errorOf(R.id.login_input_layout))
        // None of the three submits reached the main screen.
        assertFalse(mainShown())
    }
}
