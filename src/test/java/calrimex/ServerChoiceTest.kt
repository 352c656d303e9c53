/*
 * Drives the server-choice dialog in a Robolectric run. It opens the dialog from the UI router
 * once the login form shows and checks the three server types it lists. It then picks the
 * production entry, cancels the confirmation, picks the staging entry, and checks that both the
 * password-recovery link and sign-in use that server. Dialogs appear only after queued work runs,
 * so each check waits through loopUntil.
 */
package calrimex

import android.app.AlertDialog
import android.content.Intent
import calrimex.App.loopUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The developer's server choice. DEV is a fixed private address no run may reach, so it is never chosen here. */
class ServerChoiceTest : AppTest() {
    /**
     * Every new dialog replaces the latest one, so each call reads whichever dialog is newest
     * rather than a saved reference.
     */
    private fun latest(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun choiceListsServerTypesAsksBeforeProdAndAppliesStage() {
        start()
        assertTrue(loopUntil { shown(R.id.login_input_layout) })

        CalriMexApplication.calriMexManager.uiRouter.openChangeServerDialog()
        assertEquals(listOf("DEV", "STAGE", "PROD"), shadowOf(latest()).items.map { it.toString() })

        // Index 2 is the third item, so what follows is the confirmation rather than a switch.
        shadowOf(latest()).clickOnItem(2)
        assertTrue(loopUntil { shadowOf(latest()).message?.toString() == "IMPORTANT! Are you really switching to PROD?" })
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue("cancel shows the choice again", loopUntil { shadowOf(latest()).items?.size == 3 && latest().isShowing })

        // Index 1 is the staging entry; unlike the production entry it is applied without a
        // question.
        shadowOf(latest()).clickOnItem(1)
        click(R.id.textview_forgot_password)
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://stage1.acme.example/password-recovery", opened.dataString)
        logIn("anna@acme.example", "anna-pass-1")
        assertTrue("signs in on the chosen server", loopUntil { mainShown() })
    }
}
