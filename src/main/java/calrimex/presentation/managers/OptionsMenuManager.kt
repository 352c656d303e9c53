/*
 * Tracks which toolbar menu items should be visible and forwards item clicks as ids.
 * setOptionsMenuItems or addOptionsMenuItem fill enabledItemIds, onCreateOptionsMenu clears the
 * menu and inflates main_toolbar, and onPrepareOptionsMenu then hides every id in MenuItem.ALL
 * that is not in that list. Clicked ids are pushed into itemSubject, so subscribers to observable
 * get only clicks made while they are subscribed.
 */
package calrimex.presentation.managers

import android.view.Menu
import android.view.MenuInflater

import calrimex.R
import calrimex.presentation.items.MenuItem
import calrimex.util.logger.DLoggerWrapper

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList

/**
 * Handles the interaction between the Activity and the toolbar options menu.
 */
class OptionsMenuManager : DLoggerWrapper {
    private val itemSubject: PublishSubject<Int> = PublishSubject.create()
    private val enabledItemIds: ArrayList<Int> = ArrayList()

    fun addOptionsMenuItem(itemId: Int) {
        // Ids outside MenuItem.ALL are rejected because onPrepareOptionsMenu only walks that list,
        // so such an id could never be made visible.
        if (itemId !in MenuItem.ALL) {
            throw IllegalArgumentException("Looks like you forgot to add a new @MenuItemID to the ALL list.")
        }
        enabledItemIds.add(itemId)
    }

    fun clearOptionsMenuItems() {
        enabledItemIds.clear()
    }

    val observable: Observable<Int> get() = itemSubject

    fun onCreateOptionsMenu(
        menu: android.view.Menu,
        inflater: android.view.MenuInflater
    ) {
        menu.clear()
        inflater.inflate(R.menu.main_toolbar, menu)
    }

    fun onOptionsItemSelected(item: android.view.MenuItem) {
        itemSubject.onNext(item.itemId)
    }

    fun onPrepareOptionsMenu(menu: android.view.Menu) {
        MenuItem.ALL.forEach { menuID ->
            menu.findItem(menuID)?.isVisible = enabledItemIds.contains(menuID)
        }
    }

    fun setOptionsMenuItems(items: IntArray) {
        clearOptionsMenuItems()
        items.forEach(this::addOptionsMenuItem)
    }
}
