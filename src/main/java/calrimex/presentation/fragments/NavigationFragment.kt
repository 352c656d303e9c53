/*
 * An abstract fragment that builds a MaterialDrawer navigation drawer with an account header
 * inside its own layout, and drives it from menu data that subclasses supply. Subclasses give the
 * starting items, the header background and the click handler. onCreateView wraps the inflated
 * view in a DrawerHolder, which builds the drawer and header lazily, forces them into existence
 * there and hands the drawer to the activity. The nested NavigationMenu types describe items,
 * labels, dividers and profiles, and private extensions turn them into drawer items. Later changes
 * are applied on the main thread in coroutines, while the open, close and selection calls need the
 * holder, which exists only between onCreateView and onDestroy.
 */
package calrimex.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.mikepenz.materialdrawer.AccountHeader
import com.mikepenz.materialdrawer.AccountHeaderBuilder
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import calrimex.R
import calrimex.presentation.activities.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class NavigationFragment : BaseFragment(), NavigationFragmentInterface {

    /**
     * Read once, when the drawer is first built; later changes go through setItems or updateItem.
     */
    abstract fun getNavigationItems(): Array<out NavigationMenu.NavigationMenuItem>

    abstract fun getAccountHeader(): NavigationMenu.AccountHeader

    /**
     * Receives the identifier of whichever drawer item was clicked, which is the id of the
     * matching NavigationMenuItem.
     */
    abstract fun onMenuItemClick(id: Long)

    /**
     * Non-null only from onCreateView until onDestroy. Members that use !! on it throw outside
     * that window.
     */
    private var viewHolder: DrawerHolder? = null

    @CallSuper
    override fun onStart() {
        super.onStart()
        // Runs on every start, so the activity is put back into INTERCEPT mode whenever this
        // fragment becomes visible again.
        setBackPressedMode(BaseActivity.BackPressedMode.INTERCEPT)
    }

    /**
     * This method is final, so subclasses cannot swap the layout. The layout must contain
     * drawer_root, or the DrawerHolder constructor throws.
     */
    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater
            .inflate(R.layout.fragment_navigation, container, false)

        viewHolder = DrawerHolder(rootView, savedInstanceState)
        // Reading drawer forces the lazy build here, and that build also builds the account header
        // first. After this line both exist, and the activity holds the same Drawer instance.
        getBaseActivity(this).drawer = viewHolder!!.drawer
        return viewHolder!!.rootView
    }

    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home (up) button is handled: it toggles the drawer and consumes the event. Any
        // other item falls through, and false is returned whatever super returned.
        when (item.itemId) {
            android.R.id.home -> {
                toggleNavigationMenu()
                super.onOptionsItemSelected(item)
                return true
            }
        }
        super.onOptionsItemSelected(item)
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, setItems quietly does nothing. The other members throw on viewHolder!!.
        viewHolder = null
    }

    @CallSuper
    override fun onSaveInstanceState(outState: Bundle) {
        // Both drawer and header state go into the bundle that the builders later get through
        // withSavedInstance.
        // A fragment restored in the back stack has no view, and so no drawer state, to save.
        viewHolder?.drawer?.saveInstanceState(outState)
        viewHolder?.accountHeader?.saveInstanceState(outState)
    }

    override fun hideNavigationMenu() {
        // Like the three methods below, this is a precondition call: it needs a created view, or
        // the !! throws.
        viewHolder!!.drawer.closeDrawer()
    }

    override fun showNavigationMenu() {
        viewHolder!!.drawer.openDrawer()
    }

    override fun isNavigationMenuOpened(): Boolean {
        return viewHolder!!.drawer.isDrawerOpen
    }

    override fun setSelection(id: Long) {
        viewHolder!!.drawer.setSelection(id)
    }

    /**
     * Chooses open or close from the drawer's current state, so two quick calls undo each other.
     */
    fun toggleNavigationMenu() {
        if (isNavigationMenuOpened()) {
            hideNavigationMenu()
        } else {
            showNavigationMenu()
        }
    }

    fun setItems(items: List<NavigationMenu.NavigationMenuItem>) {
        // Items are converted and applied later on the main thread, and viewHolder is read only
        // when the coroutine runs; once the fragment is destroyed there is no drawer to fill.
        GlobalScope.launch(context = Dispatchers.Main) {
            // Null entries in the list are dropped during conversion. The new list replaces every
            // item already in the drawer.
            viewHolder?.drawer?.setItems(items.toMaterialItems().toList())
        }
    }

    fun updateItem(item: NavigationMenu.NavigationMenuItem) {
        // The item is converted and the drawer captured before the coroutine starts. So, unlike
        // setItems, calling this after onDestroy throws right away rather than being skipped.
        val newItem = item.toMaterialItem()
        val drawer = viewHolder!!.drawer
        GlobalScope.launch(context = Dispatchers.Main) {
            // Example: the drawer holds ids [1, 2, 5] and the new id is 3. takeWhile gives [1, 2],
            // then 3 is appended, and dropWhile adds [5], giving [1, 2, 3, 5]. takeWhile stops at
            // the first larger id, so the result is only in order if the existing items were
            // already sorted by identifier.
            if (drawer.getDrawerItem(newItem.identifier) == null) {
                // Insert the new item in identifier order, keeping only the first item per identifier
                val items = drawer.drawerItems
                    .takeWhile { it.identifier <= newItem.identifier }
                    .toMutableList()
                items += newItem
                items += drawer.drawerItems
                    .dropWhile { it.identifier <= newItem.identifier }
                drawer.setItems(items.distinctBy { it.identifier })
            } else {
                // An existing identifier is replaced in place through the drawer's own update.
                drawer.updateItem(newItem)
            }
        }
    }

    fun updateProfile(profile: NavigationMenu.NavigationMenuProfile) {
        val accountHeader = viewHolder!!.accountHeader
        val newProfileItem = profile.toProfileDrawerItem()
        GlobalScope.launch(context = Dispatchers.Main) {
            // An empty header gets its first profile at index lastIndex + 1, which is -1 + 1 = 0.
            // Otherwise the profile whose identifier matches is updated.
            if (accountHeader.profiles.isEmpty()) {
                accountHeader.addProfile(newProfileItem, accountHeader.profiles.lastIndex + 1)
            } else {
                accountHeader.updateProfile(newProfileItem)
            }
        }
    }

    private fun <T : NavigationMenu.NavigationMenuItem> T.toMaterialItem(): IDrawerItem<*, *> {
        return when (this.type) {
            NavigationMenu.Type.ITEM -> {
                // The cast needs every ITEM-typed object to implement RealItem, as PrimaryItem and
                // SecondaryItem do. Any other object throws ClassCastException.
                val realItem = this as NavigationMenu.RealItem
                // The same item fields are mapped for both levels. Only the drawer item class
                // differs between primary and secondary.
                when (realItem.importance) {
                    NavigationMenu.Importance.PRIMARY -> PrimaryDrawerItem()
                        .withIdentifier(realItem.id)
                        .withIcon(realItem.icon)
                        .withSelectedIcon(realItem.selectedIcon)
                        .withName(realItem.name)
                        .withSelectedBackgroundAnimated(false)
                        .withSelectable(realItem.selectable)
                    NavigationMenu.Importance.SECONDARY -> SecondaryDrawerItem()
                        .withIdentifier(realItem.id)
                        .withIcon(realItem.icon)
                        .withSelectedIcon(realItem.selectedIcon)
                        .withName(realItem.name)
                        .withSelectedBackgroundAnimated(false)
                        .withSelectable(realItem.selectable)
                }
            }
            // The divider keeps its id, so updateItem's distinctBy does not merge the dividers.
            NavigationMenu.Type.DIVIDER -> DividerDrawerItem().withIdentifier(this.id)
            // A label is drawn as a disabled, unselectable secondary item, so it cannot be
            // clicked. Its colour is applied as the disabled text colour resource.
            NavigationMenu.Type.LABEL -> {
                val labelItem = this as NavigationMenu.LabelItem
                SecondaryDrawerItem()
                    .withName(labelItem.name)
                    .withIdentifier(labelItem.id)
                    .withSelectable(false)
                    .withEnabled(false)
                    .withDisabledTextColorRes(labelItem.color)
            }
        }
    }

    private fun <T : NavigationMenu.NavigationMenuItem> List<T?>.toMaterialItems(): Array<IDrawerItem<*, *>> {
        return filterNotNull().map { it.toMaterialItem() }.toTypedArray()
    }

    private fun <T : NavigationMenu.NavigationMenuItem> Array<out T?>.toMaterialItems(): Array<IDrawerItem<*, *>> {
        return filterNotNull().map { it.toMaterialItem() }.toTypedArray()
    }

    /**
     * Only email, name and id are carried over. The id is what updateProfile uses to find the
     * profile to replace.
     */
    fun <T : NavigationMenu.NavigationMenuProfile> T.toProfileDrawerItem(): ProfileDrawerItem {
        return ProfileDrawerItem()
            .withEmail(this.email)
            .withName(this.name)
            .withIdentifier(this.id)
    }

    /**
     * Holds both builders behind lazy so that the drawer, which needs the header, is built after
     * it. The same savedInstanceState is given to both to restore them.
     */
    inner class DrawerHolder {
        val rootView: View
        val drawerRoot: ViewGroup
        private val accountHeaderLazy: Lazy<AccountHeader>
        private val drawerLazy: Lazy<Drawer>

        constructor(rootView: View, savedInstanceState: Bundle?) {
            this.rootView = rootView
            drawerRoot = rootView.findViewById<ViewGroup>(R.id.drawer_root)!!

            accountHeaderLazy = lazy {
                AccountHeaderBuilder()
                    .withSavedInstance(savedInstanceState)
                    .withActivity(getBaseActivity(this@NavigationFragment))
                    .withTranslucentStatusBar(true)
                    .withSelectionListEnabledForSingleProfile(false)
                    .withHeaderBackground(this@NavigationFragment.getAccountHeader().headerBackground)
                    .build()
            }

            drawerLazy = lazy {
                // Inside this lambda, this.accountHeader refers to the holder's property, so
                // building the drawer first builds the header.
                DrawerBuilder()
                    .withSavedInstance(savedInstanceState)
                    .withActivity(getBaseActivity(this@NavigationFragment))
                    .withRootView(drawerRoot)
                    .withAccountHeader(this.accountHeader)
                    .withTranslucentStatusBar(false)
                    .withDisplayBelowStatusBar(true)
                    .addDrawerItems(*getNavigationItems().toMaterialItems())
                    .withCloseOnClick(true)
                    .withOnDrawerItemClickListener { view, position, drawerItem ->
                        onMenuItemClick(drawerItem.identifier)
                        // Returning false leaves the click unconsumed, so the drawer's default
                        // handling, including close-on-click, still runs after onMenuItemClick.
                        false
                    }
                    .withActionBarDrawerToggleAnimated(true)
                    .buildForFragment()
            }
        }

        val drawer: Drawer
            get() = drawerLazy.value

        val accountHeader: AccountHeader
            get() = accountHeaderLazy.value
    }

    class NavigationMenu {
        /**
         * Each importance carries a numeric value. toMaterialItem chooses the drawer item class
         * from the enum constant itself.
         */
        enum class Importance(val value: Int) {
            PRIMARY(1),
            SECONDARY(2)
        }
        /**
         * toMaterialItem branches on this tag rather than on the concrete class. A tag that does
         * not match the implemented interfaces fails the cast there.
         */
        enum class Type {
            ITEM, DIVIDER, LABEL
        }

        interface NavigationMenuItem {
            val id: Long
            val type: Type
        }

        interface LabelItem {
            val color: Int
            val id: Long
            val name: String
        }

        interface RealItem {
            val icon: Int
            val id: Long
            val importance: Importance
            val name: Int
            val selectable: Boolean
            val selectedIcon: Int
        }

        interface NavigationMenuProfile {
            val email: String
            val id: Long
            val name: String
        }

        data class PrimaryItem(
            override val id: Long,
            @StringRes override val name: Int,
            @DrawableRes override val icon: Int,
            @DrawableRes override val selectedIcon: Int,
            override val selectable: Boolean = true
        ) : RealItem, NavigationMenuItem {
            override val importance = Importance.PRIMARY
            override val type = Type.ITEM
        }

        data class SecondaryItem(
            override val id: Long,
            @StringRes override val name: Int,
            @DrawableRes override val icon: Int,
            @DrawableRes override val selectedIcon: Int,
            override val selectable: Boolean = true
        ) : RealItem, NavigationMenuItem {
            override val importance = Importance.SECONDARY
            override val type = Type.ITEM
        }

        data class Divider(
            override val id: Long
        ) : NavigationMenuItem {
            override val type = Type.DIVIDER
        }

        data class Label(
            override val id: Long,
            val mainText: String,
            @ColorRes val textColor: Int
        ) : LabelItem, NavigationMenuItem {
            /**
             * These copy the constructor fields into the LabelItem properties that toMaterialItem
             * reads.
             */
            override val name = mainText
            override val color = textColor
            override val type = Type.LABEL
        }

        /**
         * Identity for updates comes from id. The data-class equality also compares email and
         * name.
         */
        data class Profile(
            override val id: Long,
            override val email: String,
            override val name: String
        ) : NavigationMenuProfile

        /**
         * The background value is handed to withHeaderBackground when the header is first built.
         */
        interface AccountHeader {
            val headerBackground: Int
        }
    }

}
