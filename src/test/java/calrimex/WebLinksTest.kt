package calrimex

import android.content.Intent
import android.net.Uri
import calrimex.App.loopUntil
import calrimex.domain.managers.SessionManager.GetAutoLoginTokenResult
import calrimex.presentation.dialogs.TwoFactorAuthDialog
import calrimex.presentation.fragments.MainFragment.NavigationItem
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class WebLinksTest : AppTest() {
    private val started get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * nextStartedActivity takes the intent off the application's queue, so each call sees a later
     * start, and null once none is left.
     */
    private fun browserOpened(): String? = started.nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun forgotPasswordOpensRecoveryPage() {
        start()
        assertTrue(loopUntil { shown(R.id.login_input_layout) })
        click(R.id.textview_forgot_password)
        assertEquals("http://acme.example/password-recovery", browserOpened())
    }

    @Test
    fun lostDeviceOpensRestoringAccessArticle() {
        startAndLogIn("ben@acme.example", "ben-pass-2")
        assertTrue(loopUntil { codeDialog()?.dialog?.isShowing == true })
        assertTrue(codeDialog()!!.dialog!!.findViewById<android.view.View>(R.id.textview_lost_device).performClick())
        assertEquals("https://acme.example/help/restoring-access", browserOpened())
    }

    private fun codeDialog() = activity.supportFragmentManager.fragments.filterIsInstance<TwoFactorAuthDialog>().firstOrNull()

    /** The profile item opens the web profile through a one-shot sign-in link the stand-in accepts. */
    @Test
    fun profileOpensWebProfileSignedIn() {
        signIn()
        drawer.setSelection(NavigationItem.PROFILE.id, true)
        var url: String? = null
        // The call consumes the intent, so its address is kept through also instead of being read
        // a second time.
        assertTrue(loopUntil { browserOpened()?.also { url = it } != null })
        val link = Uri.parse(url)
        // Compares the link without its query; the page to open travels in the url parameter.
        assertEquals("http://acme.example/autologin", "${link.scheme}://${link.host}${link.path}")
        assertEquals("/profile", link.getQueryParameter("url"))
        // The stand-in serves the site over https only.
        val page = OkHttpClient().newCall(Request.Builder().url(link.buildUpon().scheme("https").build().toString()).build())
            .execute().use { it.body()!!.string() }
        assertTrue(page, page.contains("Signed in as Anna Example"))
    }

    /** The one-shot sign-in link's request, as the profile item makes it, reports the stand-in's refusal (no session yet). */
    @Test
    fun aRefusedSignInLinkRequestIsReportedAsFailed() {
        start()
        assertTrue(loopUntil { shown(R.id.login_input_layout) })
        var result: GetAutoLoginTokenResult? = null
        // The request runs in a coroutine, and loopUntil keeps the main looper turning until the
        // coroutine stores a result.
        GlobalScope.launch { result = CalriMexApplication.calriMexManager.sessionManager.getDisposableToken() }
        assertTrue(loopUntil { result != null })
        assertEquals(GetAutoLoginTokenResult.FAILED, result)
    }
}
