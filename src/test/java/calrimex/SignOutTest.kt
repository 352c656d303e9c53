/*
 * Signs in, pulls the session id out of the cookie JSON the app saved in its preferences, and uses
 * a separate OkHttp client to check that the server knows that session. It then signs out from the
 * drawer, and checks that the login form returns and that the same id is no longer known.
 */
package calrimex

import calrimex.App.loopUntil
import calrimex.presentation.fragments.MainFragment.NavigationItem
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SignOutTest : AppTest() {
    /** Whether the stand-in still knows the session behind this cookie (getUserInfo answers without an error). */
    private fun serverKnows(sid: String): Boolean {
        val body = RequestBody.create(MediaType.parse("application/json"), """{"method":"getUserInfo","params":{},"id":1}""")
        val request = Request.Builder().url("https://mobile-api.acme.example/").post(body).header("Cookie", "sid=$sid").build()
        // Any reply body without an error key counts as known; execute blocks, and use closes the
        // response.
        return OkHttpClient().newCall(request).execute().use { !it.body()!!.string().contains("\"error\"") }
    }

    @Test
    fun signOutFromDrawerReturnsToLoginAndEndsTheSession() {
        signIn()
        val saved = CalriMexApplication.calriMexManager.preferencesManager.get("MyCookies")
        // Takes the word characters after the first value key in the saved JSON; if nothing
        // matches, the !! fails the test.
        val sid = Regex("\"value\":\"(\\w+)\"").find(saved)!!.groupValues[1]
        assertTrue(serverKnows(sid))

        drawer.setSelection(NavigationItem.SIGN_OUT.id, true)
        assertTrue(loopUntil { shown(R.id.login_input_layout) && !mainShown() })
        assertFalse("the stand-in ended the session", serverKnows(sid))
    }
}
