/*
 * Checks sign-in both ways: the shared signIn helper reaches the main screen, while a wrong
 * password leaves the main screen hidden and puts the wrong-credentials message on the password
 * field.
 */
package calrimex

import calrimex.App.loopUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun rightPasswordOpensTheMainScreen() = signIn()

    @Test
    fun wrongPasswordShowsItsErrorUnderTheField() {
        startAndLogIn("anna@acme.example", "not-her-password")
        assertTrue(loopUntil { layout(R.id.pass_input_layout).error != null })
        assertEquals(activity.getString(R.string.wrong_login_or_password), layout(R.id.pass_input_layout).error.toString())
        assertTrue(!mainShown())
    }
}
