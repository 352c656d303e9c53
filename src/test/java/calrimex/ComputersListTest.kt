package calrimex

import android.widget.EditText
import calrimex.App.loopUntil
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class ComputersListTest : AppTest() {
    private val computers = listOf("Home server|Online", "Office PC|Online")

    /** Signs in (the Computers page is the default) and opens the add dialog with the page's button. */
    private fun openAddDialog(): android.app.Dialog {
        signIn()
        assertTrue(loopUntil { rows() == computers })
        click(R.id.fab)
        return dialog()
    }

    private fun android.app.Dialog.code(): TextInputLayout = findViewById(R.id.password_input_layout)

    @Test
    fun computersPageIsTheDefaultAndListsTheAccountsComputers() {
        signIn()
        assertTrue(loopUntil { rows() == computers })
    }

    @Test
    fun rightCodeAddsTheComputer() {
        val add = openAddDialog()
        add.code().editText!!.setText("314159")
        add.positiveButton().performClick()
        assertTrue(loopUntil { !add.isShowing && rows() == listOf("Home server|Online", "New workstation|Online", "Office PC|Online") })
        assertEquals(listOf("Office PC", "Home server", "New workstation"), SecondClient().names("ua"))
    }

    @Test
    fun shortCodeKeepsAddOffAndWrongCodeShowsTheMessage() {
        val add = openAddDialog()
        val field: EditText = add.code().editText!!
        field.setText("31415")
        assertFalse(add.positiveButton().isEnabled)
        field.setText("314150")
        assertTrue(add.positiveButton().isEnabled)
        add.positiveButton().performClick()
        assertTrue(loopUntil { add.code().error == activity.getString(R.string.no_such_user_with_such_password) })
        assertTrue(add.isShowing)
        assertEquals(computers, rows())
        assertEquals(listOf("Office PC", "Home server"), SecondClient().names("ua"))
    }

    @Test
    fun anEntryWithoutItsGuidIsLeftOutAndTheRestListed() {
        // An uncaught exception on the socket's thread ends the app on a device; the host only prints it.
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val host = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e -> if (t.name.startsWith("OkHttp")) uncaught += e else e.printStackTrace() }
        try {
            signIn("cara@acme.example", "cara-pass-3")
            assertTrue(loopUntil { rows() == listOf("Studio PC|Online") })
            // A later push on the same socket shows that the lists it sent first were read.
            SecondClient("cara@acme.example", "cara-pass-3")
                .call("clientChange", mapOf("type" to "ua", "guid" to "501", "changed_fields" to mapOf("name" to "Studio")))
            assertTrue(loopUntil { rows() == listOf("Studio|Online") })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host)
        }
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun aLinkReplyWithoutTheComputersGuidIsAnsweredAndTheAddEnds() {
        val add = openAddDialog()
        add.code().editText!!.setText("577215")
        add.positiveButton().performClick()
        // A reply left unanswered keeps the dialog waiting, then open with a connection message.
        assertTrue(loopUntil { !add.isShowing })
    }
}
