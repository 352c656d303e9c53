/*
 * Extends the base fragment so each screen supplies its own Toolbar and shares options-menu
 * handling. On every start it finds the Toolbar in its layout, hands it to the activity, clears
 * the title, re-enables the options menu and wires the toolbar into the activity's drawer if one
 * exists. Menu creation and preparation run the framework first, then the shared
 * optionsMenuManager. Item selection is routed according to optionsMenuCallbackMode.
 */
package calrimex.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar

import calrimex.R

/**
 * Screen fragment whose layout must contain a Toolbar with id R.id.toolbar. It shares options menu
 * handling with calrimexManager.optionsMenuManager.
 */
abstract class BaseScreenFragment : BaseFragment() {

    /**
     * With DUAL, the manager sees every selection and false is returned, so the event continues to
     * other handlers.
     */
    var optionsMenuCallbackMode = OptionsMenuCallbackMode.DUAL

    enum class OptionsMenuCallbackMode {
       BASE,      // options menu manager is not notified
       INTERCEPT, // manager handles the item and the event is consumed
       DUAL       // manager handles the item, the event is not consumed
    }

    fun refreshOptionsMenu() {
        baseActivity.invalidateOptionsMenu()
    }

    fun getTitle(): String {
        // Reads the toolbar held by the activity, which onStart replaces with this fragment's own.
        return toolbar.title.toString()
    }



    val toolbar: Toolbar
        get() = baseActivity.toolbar

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @CallSuper
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        calrimexManager.optionsMenuManager.onCreateOptionsMenu(menu, inflater)
    }

    @CallSuper
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    @CallSuper
    open override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // BASE skips the manager and super. INTERCEPT returns true, which stops further dispatch.
        // DUAL returns false after the manager has handled the item.
        return when(optionsMenuCallbackMode) {
            OptionsMenuCallbackMode.BASE -> {
                false
            }
            OptionsMenuCallbackMode.INTERCEPT ->
            {
                calrimexManager.optionsMenuManager.onOptionsItemSelected(item)
                true
            }
            OptionsMenuCallbackMode.DUAL ->
            {
                calrimexManager.optionsMenuManager.onOptionsItemSelected(item)
                false
            }
        }
    }

    @CallSuper
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        calrimexManager.optionsMenuManager.onPrepareOptionsMenu(menu)
    }

    @CallSuper
    override fun onStart() {
        super.onStart()
        // The !! throws NullPointerException if the view is null or lacks R.id.toolbar. setToolbar
        // must run before the drawer call, which reads the toolbar back from the activity.
        val toolbar = view?.findViewById<Toolbar>(R.id.toolbar)!!
        setToolbar(toolbar)
        setTitle("")
        // Undoes the setHasOptionsMenu(false) made by BaseFragment.onStart during super.onStart.
        setHasOptionsMenu(true)
        // When the activity has no drawer, this call is skipped.
        baseActivity.drawer?.setToolbar(baseActivity, this.toolbar, true)
    }

    @CallSuper
    override fun onStop() {
        super.onStop()
    }

    @CallSuper
    open fun setOptionsMenuItems(vararg items: Int) {
        // Storing the ids first matters because invalidateOptionsMenu makes the framework call
        // onCreateOptionsMenu and onPrepareOptionsMenu again, where the manager applies them.
        calrimexManager.optionsMenuManager.setOptionsMenuItems(items)
        refreshOptionsMenu()
    }

    fun setTitle(title: String) {
        baseActivity.title = title
    }

    fun setToolbar(value: Toolbar) {
        baseActivity.toolbar = value
    }

    fun setTitle(@StringRes resID: Int) {
        setTitle(getString(resID))
    }
}
