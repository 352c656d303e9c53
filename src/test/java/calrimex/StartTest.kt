/*
 * Starts the app with no saved session and checks that the splash or login screen comes up, then
 * the full login form.
 */
package calrimex

import calrimex.App.loopUntil
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun firstStartShowsSplashThenLogin() {
        start()
        assertTrue(shown(R.id.splashscreen_logo) || shown(R.id.login_input_layout))
        assertTrue(loopUntil { shown(R.id.login_input_layout) && shown(R.id.pass_input_layout) && shown(R.id.button_login) })
    }
}
