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
        start()
        assertTrue(loopUntil { shown(R.id.login_input_layout) })
        type(R.id.login_input_layout, "anna@acme.example")
        type(R.id.pass_input_layout, "not-her-password")
        click(R.id.button_login)
        assertTrue(loopUntil { layout(R.id.pass_input_layout).error != null })
        assertEquals(activity.getString(R.string.wrong_login_or_password), layout(R.id.pass_input_layout).error.toString())
        assertTrue(!mainShown())
    }
}
