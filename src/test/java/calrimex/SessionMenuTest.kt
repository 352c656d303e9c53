/*
 * Drives the session screen's drawer menu end to end. Each test signs in, opens a session on a
 * computer or a client row, and waits until the viewport manager reports RUNNING with a picture.
 * It then reaches menu rows the way a user does: open the drawer, expand each ancestor, tap the
 * row. Results are read from the menu items' flags, the manager's state and bitmap, dialogs and
 * started intents. The helpers share the activity and the drawer from AppTest, and the manager
 * that the app object holds.
 */
package calrimex

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import calrimex.App.loopUntil
import calrimex.domain.managers.ViewportManager
import calrimex.domain.managers.ViewportManager.State
import calrimex.presentation.dialogs.ViewportHelpDialog
import calrimex.presentation.fragments.ViewportFragment
import calrimex.presentation.views.ViewportLayout
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import java.net.URL

/** The session screen's drawer menu (issue 7): J19-J25 and J27, against the stand-in. */
class SessionMenuTest : AppTest() {
    /**
     * Both are getters, so each use reads the manager the application holds at that moment.
     */
    private val app get() = CalriMexApplication.calriMexManager
    private val manager get() = app.viewportManager

    /**
     * Frames follow the clock, as on a device: with the host's default, each frame moves the clock
     * itself, so the pause button's endless blink (fade out, fade in, ...) never lets the looper idle.
     */
    @Before
    fun framesFollowTheClock() = ShadowChoreographer.setPaused(true)

    /**
     * blockingFirst blocks until stateObservable emits and returns that first value; it is polled
     * inside loopUntil.
     */
    private fun state() = manager.stateObservable.blockingFirst()
    /**
     * Only the identifiers of drawer.drawerItems, in order; items() is the helper that also walks
     * sub-items.
     */
    private fun ids() = drawer.drawerItems.map { it.identifier }
    /**
     * Depth-first and parent before children, with null subItems treated as empty: a parent 7000
     * holding 7100, which holds 7101 to 7103, yields 7000, 7100, 7101, 7102, 7103.
     */
    private fun items(list: List<IDrawerItem<*, *>>): List<IDrawerItem<*, *>> = list.flatMap { listOf(it) + items(it.subItems ?: emptyList()) }
    /**
     * Null when no row at any depth has the id, which lets tests assert that an item has gone.
     */
    private fun item(id: Long) = items(drawer.drawerItems).firstOrNull { it.identifier == id }
    /**
     * Returns the chain of ancestors from the top level down to the direct parent, or an empty
     * list for a top-level or absent id. For 7102: 7000's sub-items lack it, so the search
     * recurses, finds it under 7100 and returns 7000 then 7100.
     */
    private fun parents(list: List<IDrawerItem<*, *>>, id: Long): List<IDrawerItem<*, *>> {
        for (p in list) {
            val subs = p.subItems ?: continue
            if (subs.any { it.identifier == id }) return listOf(p)
            val below = parents(subs, id)
            if (below.isNotEmpty()) return listOf(p) + below
        }
        return emptyList()
    }
    /**
     * The !! fails the test at once when the id is not in the menu.
     */
    private fun subIds(id: Long) = item(id)!!.subItems.map { it.identifier }
    /**
     * Bitmap.copy makes a new bitmap, so the snapshot stays fixed while the session keeps drawing
     * into the current one; sameAs then compares old against new.
     */
    private fun picture(): Bitmap = manager.getCurrentBitmap().copy(Bitmap.Config.ARGB_8888, false)
    /** The size of the picture the session holds (the host gives the surface view no surface to draw on). */
    private fun size() = manager.getCurrentBitmap().let { it.width to it.height }

    /** A returning user: the first-run help has been shown before. */
    private fun returning() = app.preferencesManager.save("RunBefore", true.toString())

    /** Taps [name] in the shown list, as a user does. */
    private fun tapRow(name: String) = assertTrue("list row $name", loopUntil { card(name)?.findViewById<View>(R.id.cv)?.performClick() ?: false })

    /** Signs in as a returning user and taps [name] in the clients list. */
    private fun openClientSession(name: String) {
        // returning() runs before a session opens, so the first-run help does not show and pause
        // the stream.
        signIn()
        returning()
        // The true argument fires the selection's listener, as a tap on drawer item 10 would,
        // before the row is looked up.
        drawer.setSelection(10L, true)
        tapRow(name)
        awaitRunning()
    }

    /** Signs in as a returning user and taps the computer Home server in the computers list. */
    private fun openComputerSession() {
        signIn()
        returning()
        tapRow("Home server")
        awaitRunning()
    }

    /**
     * The three waits run in order: the fragment resumed, then the RUNNING state, then a bitmap
     * wider than one pixel.
     */
    private fun awaitRunning() {
        assertTrue("session screen", loopUntil { activity.supportFragmentManager.fragments.any { it is ViewportFragment && it.isResumed } })
        assertTrue("running", loopUntil { state() == State.RUNNING })
        assertTrue("picture", loopUntil { manager.getCurrentBitmap().width > 1 })
    }

    /** Opens the drawer, expands the parents of [id] and taps its row, as a user does. */
    private fun tap(id: Long, long: Boolean = false) {
        drawer.openDrawer()
        // Ancestors are expanded from the top down because a child gets an adapter position only
        // once its parent is expanded; parents already expanded are left alone.
        for (p in parents(drawer.drawerItems, id)) {
            loopUntil(2) { drawer.getPosition(p.identifier) >= 0 }
            if (!p.isExpanded) drawer.expandableExtension.expand(drawer.getPosition(p.identifier))
        }
        var row: View? = null
        // The view holder can be missing until the RecyclerView lays the row out, so the position
        // and the row are looked up again on every poll.
        assertTrue("menu row $id", loopUntil {
            val pos = drawer.getPosition(id)
            row = if (pos < 0) null else drawer.recyclerView.findViewHolderForAdapterPosition(pos)?.itemView
            row != null
        })
        if (long) row!!.performLongClick() else row!!.performClick()
        // The condition is never true, so this runs the looper for the whole bound of 1 and lets
        // the click's effects land; the same idiom follows confirm and the pinch.
        loopUntil(1) { false }
    }

    private fun dialogShowing(message: Int) = dialogShowing(activity.getString(message))

    /**
     * Matches only a showing dialog whose message text equals the given text exactly; the Int
     * overload turns a string resource into that text first.
     */
    private fun dialogShowing(message: String) = loopUntil {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        d != null && d.isShowing && shadowOf(d).message?.toString() == message
    }

    private fun confirm() {
        // Always presses the positive button of the newest alert, so call it only right after
        // dialogShowing has matched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        loopUntil(1) { false }
    }

    /** Taps the menu item once it shows, checks the question it asks and confirms it. */
    private fun tapAndConfirm(id: Long, question: String) {
        // The menu can be rebuilt after the session starts, so the item is awaited before tap
        // looks for its row.
        loopUntil { item(id) != null }
        tap(id)
        assertTrue("asks", dialogShowing(question))
        confirm()
    }

    private fun colours(b: Bitmap): Int {
        // Counts distinct ARGB values over every pixel. The speed test tells the two modes apart
        // by whether the count is at most 16.
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        return px.toSet().size
    }

    /** A pinch on the session screen: two fingers 400 px apart spread to 500, 600 and 680 px, then lift. */
    private fun pinchOut(layout: ViewportLayout) {
        val down = SystemClock.uptimeMillis()
        // All events share one downTime, so the layout sees them as one gesture. Pointer ids are 0
        // to n-1, each at the given x and the same y of 400.
        fun touch(action: Int, vararg x: Float) = layout.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x.size,
                Array(x.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
                Array(x.size) { MotionEvent.PointerCoords().apply { this.x = x[it]; y = 400f; pressure = 1f; size = 1f } },
                0, 0, 1f, 1f, 0, 0, 0, 0))
        // Puts pointer index 1 in the action's index bits, so POINTER_DOWN and POINTER_UP refer to
        // the second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, 160f)
        touch(MotionEvent.ACTION_POINTER_DOWN or second, 160f, 560f)
        // The fingers sit around a centre of 360. A half of 250 puts them at 110 and 610, 500 px
        // apart; 300 gives 600 px and 340 gives 680 px.
        for (half in listOf(250f, 300f, 340f)) touch(MotionEvent.ACTION_MOVE, 360f - half, 360f + half)
        touch(MotionEvent.ACTION_POINTER_UP or second, 20f, 700f)
        touch(MotionEvent.ACTION_UP, 20f)
        loopUntil(1) { false }
    }

    @Test
    fun actualSizeAfterAPinchSetsTheZoomBackToOne() {
        openComputerSession()
        val layout = activity.findViewById<ViewportLayout>(R.id.viewportLayout)
        // Reads the layout's private scaleFactor by reflection at each call, so it sees the value
        // after the pinch and again after the tap.
        val zoom = { ViewportLayout::class.java.getDeclaredField("scaleFactor").apply { isAccessible = true }.getFloat(layout) }
        pinchOut(layout)
        assertTrue("zoomed", zoom() > 1.2f)
        tap(ViewportFragment.ACTUAL_SIZE)
        assertEquals(1f, zoom())
    }

    @Test
    fun computerMenuOffersWhatItsFeaturesAllow() {
        openComputerSession()
        // The expected top-level ids in order. The wait lets the menu settle, and assertEquals
        // then shows the difference if it never does.
        val all = listOf(0L, 1000, 3000, 4000, 5000, 6000, 7000, 8000, 10000, 11000)
        loopUntil(5) { ids() == all }
        assertEquals(all, ids())
        // 3000 holds 3100, the row the reboot test confirms, and 3200; the client's list below
        // lacks 3000.
        assertEquals(listOf(3100L, 3200), subIds(3000))
        assertEquals(listOf(20001L, 20002, 20091, 20027, 20044), subIds(5000))
        assertEquals(listOf(7100L), subIds(7000))
        // A computer's display row 7100 has its own sub-items; in the resolution test, 7102 is the
        // 800x600 one.
        assertEquals(listOf(7101L, 7102, 7103), subIds(7100))
        assertEquals(listOf(1L, 2, 3, 4), subIds(0))
        assertEquals(listOf(6100L, 6200), subIds(6000))
    }

    @Test
    fun clientMenuHasNoRebootItsFeaturesLack() {
        openClientSession("Reception desk")
        // Same as the computer's list without 3000.
        val all = listOf(0L, 1000, 4000, 5000, 6000, 7000, 8000, 10000, 11000)
        loopUntil(5) { ids() == all }
        assertEquals(all, ids())
        // Here 7000 holds two display rows, 7100 and 7200, which the display-toggle test
        // long-presses.
        assertEquals(listOf(7100L, 7200), subIds(7000))
    }

    @Test
    fun speedLowShowsInTheMenuAndReachesTheComputer() {
        openComputerSession()
        loopUntil { item(4L) != null }
        tap(4L)
        // The chosen row is disabled, so the enabled flags show which choice is active.
        assertTrue(loopUntil { item(4L)?.isEnabled == false })
        assertTrue(loopUntil { colours(picture()) <= 16 })
        tap(1L)
        // Choosing 1 disables and selects it and enables 4 again, and the picture goes back above
        // 16 colours.
        assertTrue("low chosen", loopUntil { item(1L)?.isEnabled == false && item(1L)?.isSelected == true && item(4L)?.isEnabled == true })
        assertTrue("more colours", loopUntil { colours(picture()) > 16 })
    }

    @Test
    fun resolutionChangeAsksThenThePictureTakesTheNewSize() {
        openComputerSession()
        assertTrue(loopUntil { size() == (1024 to 768) })
        // The confirmation text is built from the display name and the new size, exactly as the
        // app formats it.
        tapAndConfirm(7102L, activity.getString(R.string.resolutionChangeConfirmation, "DISPLAY1", "800x600"))
        assertTrue("new size", loopUntil { size() == (800 to 600) })
    }

    @Test
    fun displayToggleRefusesTheOnlyDisplayAndEnablesAnother() {
        openClientSession("Reception desk")
        loopUntil { item(7200L) != null }
        // One 800x600 display at the start.
        assertTrue(loopUntil { size() == (800 to 600) })
        tap(7100L, long = true)
        assertTrue("refused", dialogShowing(R.string.you_cannot_to_turn_off_all_monitors))
        confirm()
        tap(7200L, long = true)
        assertTrue("asks", dialogShowing(activity.getString(R.string.enable) + " DISPLAY2?"))
        confirm()
        // Two 800-wide displays side by side give 1600 by 600.
        assertTrue("both shown", loopUntil { size() == (1600 to 600) })
    }

    @Test
    fun pauseStopsThePictureAndResumeBringsItBack() {
        openComputerSession()
        loopUntil { item(8000L) != null }
        tap(8000L)
        assertTrue("paused", loopUntil { state() == State.PAUSE && shown(R.id.pause_button) })
        val paused = picture()
        // Lets the looper run for the bound of 2 with no exit, giving a paused stream time to draw
        // if it wrongly did.
        loopUntil(2) { false }
        assertTrue("no new picture", paused.sameAs(picture()))
        click(R.id.pause_button)
        assertTrue("resumed", loopUntil { state() == State.RUNNING && !shown(R.id.pause_button) })
        assertTrue("picture again", loopUntil { !paused.sameAs(picture()) })
    }

    @Test
    fun rebootAsksShowsRebootingAndTheSessionReturns() {
        openComputerSession()
        tapAndConfirm(3100L, activity.getString(R.string.reboot_confirmation))
        assertTrue("rebooting", loopUntil { state() == State.REBOOTING })
        assertTrue("message", dialogShowing(R.string.client_is_rebooting))
        // A longer bound of 30, because the session has to come back after the reboot.
        assertTrue("back", loopUntil(30) { state() == State.RUNNING })
    }

    @Test
    fun startAsAdminAsksThenTheItemGoes() {
        openComputerSession()
        tapAndConfirm(10000L, activity.getString(R.string.start_as_admin_phrase))
        // Once confirmed, the menu is rebuilt without this row.
        assertTrue("item gone", loopUntil { item(10000L) == null })
    }

    @Test
    fun systemInfoOpensTheBrowserAtTheSessionsPage() {
        openComputerSession()
        loopUntil { item(1000L) != null }
        tap(1000L)
        // The started intent may be recorded on the activity or on the application, so both are
        // checked.
        val intent = shadowOf(activity).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val url = intent.data.toString()
        assertTrue(url.startsWith("https://") && url.endsWith("/sysinfo"))
        // Fetches the page for real and expects the session's computer name in it.
        assertTrue(URL(url).readText().contains("Home server"))
    }

    @Test
    fun specialKeyAndTypedTextReachTheComputer() {
        openComputerSession()
        loopUntil { item(20027L) != null }
        var before = picture()
        tap(20027L)
        // The sub-item of 5000 is judged only by whether the picture changes after it is tapped.
        assertTrue("special key drawn", loopUntil { !before.sameAs(picture()) })
        tap(4000L)
        // Tapping 4000 moves focus to the hidden text field, whose text changes then reach the
        // computer.
        assertTrue(activity.findViewById<View>(R.id.input).isFocused)
        before = picture()
        activity.findViewById<TextView>(R.id.input).text = "hello"
        assertTrue("text drawn", loopUntil { !before.sameAs(picture()) })
    }

    @Test
    fun helpOpensOnTheFirstSessionTurnsItsPagesAndCloseResumes() {
        // No returning() here, so this first session shows the help and pauses the stream while
        // the help is open.
        signIn()
        tapRow("Home server")
        var help: ViewportHelpDialog? = null
        assertTrue("help shown", loopUntil {
            help = activity.supportFragmentManager.findFragmentByTag("ViewportHelpDialog") as ViewportHelpDialog?
            help?.dialog?.isShowing == true
        })
        assertTrue("stream paused", loopUntil { state() == State.PAUSE })
        val dialog = help!!.dialog!!
        val pages = dialog.findViewById<ViewFlipper>(R.id.animator)
        // Three page turns from page 0 land on index 3; going back and forward again returns
        // there, where get_started is awaited.
        repeat(3) { help!!.showNextPage(); loopUntil(1) { false } }
        assertEquals(3, pages.displayedChild)
        help!!.showPreviousPage()
        assertEquals(2, pages.displayedChild)
        help!!.showNextPage()
        assertTrue(loopUntil { dialog.findViewById<View>(R.id.get_started).isShown })
        dialog.findViewById<View>(R.id.get_started).performClick()
        assertTrue("closed", loopUntil { !dialog.isShowing })
        assertTrue("stream resumed", loopUntil { state() == State.RUNNING })
        // 11000 reopens the same help dialog from the menu.
        tap(11000L)
        assertTrue("help from the menu", loopUntil {
            (activity.supportFragmentManager.findFragmentByTag("ViewportHelpDialog") as ViewportHelpDialog?)?.dialog?.isShowing == true
        })
    }
}
