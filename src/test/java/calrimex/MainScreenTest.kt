package calrimex

import android.os.SystemClock
import android.widget.ImageView
import android.widget.TextView
import calrimex.App.loopUntil
import calrimex.presentation.dialogs.LicenseDialog
import calrimex.presentation.fragments.MainFragment.NavigationItem
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.materialdrawer.model.interfaces.Nameable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class MainScreenTest : AppTest() {
    /** The first licence label in the drawer (the presenter puts it under id 31). */
    private fun licenceLabel(): String? = (drawer.getDrawerItem(31L) as? Nameable<*>)?.name?.text?.toString()

    /** Anna's days left as the stand-in counts them from her pro_until and the app rounds them. */
    private val annaDays: Long
        get() = Math.round(Duration.between(LocalDateTime.now(),
            LocalDateTime.parse("2035-12-31 23:59:59", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).seconds / 86400.0)

    @Test
    fun drawerHeaderShowsEmailNameAndLicenceLabel() {
        signIn()
        assertTrue(loopUntil { headerText(R.id.material_drawer_account_header_email) == "anna@acme.example" })
        assertEquals("Anna Example", headerText(R.id.material_drawer_account_header_name))
        // The default profile icon is a glyph of the drawer library's font, packaged from its AAR's assets.
        val icon = drawer.header!!.findViewById<ImageView>(R.id.material_drawer_account_header_current).drawable as IconicsDrawable
        assertNotNull("profile icon font", icon.icon!!.typeface.getTypeface(activity))
        assertTrue(loopUntil { licenceLabel() != null })
        assertEquals(activity.getString(R.string.pro_license), licenceLabel())
    }

    @Test
    fun licenceItemOpensDialogWithTypeAndDays() {
        signIn()
        assertTrue(loopUntil { licenceLabel() != null })
        drawer.setSelection(NavigationItem.LICENSE.id, true)
        assertTrue(loopUntil { licenceDialog()?.dialog?.isShowing == true })
        val dialog = licenceDialog()!!.dialog!!
        assertEquals("PRO", dialog.findViewById<TextView>(R.id.license_type).text.toString())
        assertEquals("$annaDays days", dialog.findViewById<TextView>(R.id.license_date).text.toString())
    }

    private fun licenceDialog() = activity.supportFragmentManager.fragments.filterIsInstance<LicenseDialog>().firstOrNull()

    /** Back once shows the hint, and back again within a second closes the app; a later second press only shows the hint again. */
    @Test
    fun backTwiceLeaves() {
        signIn()
        val hint = activity.getString(R.string.click_again_to_exit)
        activity.onBackPressed()
        assertTrue(loopUntil { snackbar() == hint })
        val firstPress = SystemClock.uptimeMillis()
        assertTrue(loopUntil { SystemClock.uptimeMillis() > firstPress + 1500 && snackbar() == null })
        activity.onBackPressed()
        assertTrue("a late second press only shows the hint again", loopUntil { snackbar() == hint })
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(loopUntil { activity.isFinishing })
    }
}
