/*
 * Hosts the main screen's navigation drawer: it supplies the header and menu entries, maps menu
 * clicks to NavigationItem values and passes them to a MainFragmentPresenter. The presenter is
 * built in onCreate from the manager objects and presenterView, an adapter through which it calls
 * back into this fragment for routing, menus, dialogs and strings. License type and day count
 * arrive through two presenter observables and are cached in fields until the license screen is
 * opened. The chosen tab is saved in the instance state and re-applied to the menu in onStart, and
 * the presenter is told when the view is shown or hidden.
 */
package calrimex.presentation.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import calrimex.R
import calrimex.presentation.activities.BaseActivity
import calrimex.presentation.activities.IActivityEnabledListener
import calrimex.presentation.presenters.MainFragmentPresenter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class MainFragment : NavigationFragment() {
    /**
     * The ids do not follow menu order: PROFILE is 38 and SIGN_OUT is 40. The dividers built from
     * id - 1 therefore get 37 and 39, which clash with none of the five entries.
     */
    enum class NavigationItem(val id: Long) {
        CLIENTS(10),
        COMPUTERS(20),
        PROFILE(38),
        LICENSE(50),
        SIGN_OUT(40)
    }

    /**
     * Defaults to COMPUTERS on first start. Only CLIENTS, COMPUTERS and SIGN_OUT clicks change it.
     */
    private var selectedTab: NavigationItem = NavigationItem.COMPUTERS

    private val disposables = CompositeDisposable()

    private var presenter: MainFragmentPresenter? = null

    /**
     * Both license fields are written only by the subscriptions set up in onCreate.
     */
    private var licenseType = "Trial license"

    private var licenseDays = 0

    override fun getAccountHeader(): NavigationMenu.AccountHeader {
        return object : NavigationMenu.AccountHeader {
            override val headerBackground: Int = R.drawable.drawer_header_background
        }
    }

    override fun getNavigationItems(): Array<out NavigationMenu.NavigationMenuItem> {
        return menuItems
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing bundle, or a stored value of another type, leaves the COMPUTERS default in
        // place.
        val selection = savedInstanceState?.getSerializable(SELECTED_TAB)
        if (selection is NavigationItem) {
            selectedTab = selection
        }

        // presenterView is a property initializer, so it already exists here even though it is
        // declared further down.
        presenter = MainFragmentPresenter(
                calrimexManager.sessionManager,
                calrimexManager.profileManager,
                calrimexManager.optionsMenuManager,
                calrimexManager.keyboardManager,
                calrimexManager.firebaseManager,
                presenterView)

        // The !! holds because presenter was just assigned. Both subscriptions stay active until
        // onDestroy disposes them.
        presenter!!.licenseTypeObservable
                .subscribe {
                    licenseType = it
                }.addTo(disposables)

        presenter!!.licenseDaysObservable
                .subscribe {
                    licenseDays = it
                }.addTo(disposables)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Ends both license subscriptions and then releases the presenter. Every presenter!! call
        // therefore depends on running between onCreate and onDestroy.
        disposables.dispose()

        presenter = null
    }

    override fun onMenuItemClick(id: Long) {
        // Looks up the enum entry by id. An id with no matching entry, such as divider id 37,
        // throws IllegalArgumentException.
        NavigationItem.values().find { it.id == id }?.let { navItem ->
            selectPage(navItem)
        } ?: throw IllegalArgumentException("Page with ID == $id not found!")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored as a Serializable under SELECTED_TAB and read back by onCreate through
        // getSerializable.
        outState.putSerializable(SELECTED_TAB, selectedTab)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()

        // Re-applies the remembered tab to the drawer each time the fragment becomes visible,
        // including after a restore.
        setSelection(selectedTab.id)

        presenter!!.viewShown()
    }

    override fun onStop() {
        // The presenter is notified before super.onStop, mirroring onStart, where it is notified
        // after super.onStart.
        presenter!!.viewHidden()

        super.onStop()
    }

    override val isHashCodePrint: Boolean get() {
        return true
    }

    private fun selectPage(page: NavigationItem) {
        // The router is read first; its value is not needed here.
        uiRouter
        // PROFILE and LICENSE leave selectedTab unchanged, so the highlighted tab stays where it
        // was. SIGN_OUT resets it to CLIENTS, which the next onStart then selects.
        when (page) {
            MainFragment.NavigationItem.CLIENTS -> {
                selectedTab = page
                presenter!!.onClientsClicked()
            }

            MainFragment.NavigationItem.COMPUTERS -> {
                selectedTab = page
                presenter!!.onComputersClicked()
            }

            MainFragment.NavigationItem.PROFILE -> presenter!!.onProfileClicked()

            MainFragment.NavigationItem.SIGN_OUT -> {
                selectedTab = NavigationItem.CLIENTS
                presenter!!.onSignOutClicked()
            }

            MainFragment.NavigationItem.LICENSE -> presenter!!.onLicenseClicked()

        }
    }

    /**
     * Adapter held by the presenter. Its getters read the fragment's live fields, so selectedTab
     * always reflects the latest selection.
     */
    private val presenterView = object : MainFragmentPresenter.View {
        override val context: Context
            get() = this@MainFragment.context

        override val selectedTab: NavigationItem
            get() = this@MainFragment.selectedTab

        override fun getString(id: Int, vararg value: Any): String {
            var result = ""

            // result is checked right after getAvailableActivity returns. A string set by a
            // BaseActivity by then is used; otherwise the fragment context's getString supplies
            // the text.
            getAvailableActivity(IActivityEnabledListener { activity ->
                if (activity is BaseActivity) result = activity.getString(id, *value)
            })

            return if (result == "") context.getString(id, *value) else result
        }

        override fun hideMenu() {
            hideNavigationMenu()
        }

        override fun hideProgressBar() {
            this@MainFragment.hideProgressBar()
        }

        override fun isMenuOpen(): Boolean {
            return isNavigationMenuOpened()
        }

        override fun openLicenseFragment() {
            // Passes the cached values, so the license screen shows "Trial license" and 0 days if
            // the observables have not emitted yet.
            uiRouter.showLicenseFragment(licenseDays, licenseType)
        }

        override fun openLoginFragment() {
            uiRouter.showLoginFragment()
        }

        override fun openProfilePage(token: String) {
            uiRouter.openCalriMexWebPage(token, getString(R.string.url_params_calrimex_profile))
        }

        override fun setItems(items: List<NavigationMenu.NavigationMenuItem>) {
            this@MainFragment.setItems(items)
        }

        override fun setSelection(item: NavigationItem) {
            this@MainFragment.setSelection(item.id)
        }

        override fun showAlertDialog(message: String) {
            showAlertDialogNonCancellable(message)
        }

        override fun showClientsListFragment() {
            uiRouter.showClientListFragment()
        }

        override fun showComputersListFragment() {
            uiRouter.showComputersListFragment()
        }

        override fun showMenu() {
            showNavigationMenu()
        }

        override fun showProgressBar(message: String) {
            this@MainFragment.showProgressBar(message)
        }

        override fun showSnackbar(message: String) {
            // Anchors the snackbar to the view with id fab when the layout has one. With no view
            // or no fab, the fragment's own showSnackbar is used.
            view?.findViewById<View>(R.id.fab)?.let { parentView ->
                baseActivity
                        .showShortSnackbar(parentView, message)
            } ?: this@MainFragment.showSnackbar(message)
        }

        override fun updateItem(item: NavigationMenu.NavigationMenuItem) {
            this@MainFragment.updateItem(item)
        }

        override fun updateProfile(profile: NavigationMenu.NavigationMenuProfile) {
            this@MainFragment.updateProfile(profile)
        }

    }

    /**
     * Array order sets drawer order: Clients, Computers, divider, Profile, License, divider, Sign
     * out. Each divider's id is one below the id of the item that follows it.
     */
    private val menuItems = arrayOf<NavigationMenu.NavigationMenuItem>(
            NavigationMenu.PrimaryItem(
                    NavigationItem.CLIENTS.id,
                    R.string.clients,
                    R.drawable.ic_clients_black,
                    R.drawable.ic_clients_selected),
            NavigationMenu.PrimaryItem(
                    NavigationItem.COMPUTERS.id,
                    R.string.computers,
                    R.drawable.ic_computers_black,
                    R.drawable.ic_computers_selected_black),
            NavigationMenu.Divider(NavigationItem.PROFILE.id - 1),
            NavigationMenu.PrimaryItem(
                    NavigationItem.PROFILE.id,
                    R.string.profile,
                    R.drawable.ic_profile,
                    R.drawable.ic_profile_active,
                    false),
            NavigationMenu.PrimaryItem(
                    NavigationItem.LICENSE.id,
                    R.string.about_license,
                    R.drawable.ic_system_info_black,
                    R.drawable.ic_system_info_black,
                    false),
            NavigationMenu.Divider(NavigationItem.SIGN_OUT.id - 1),
            NavigationMenu.SecondaryItem(
                    NavigationItem.SIGN_OUT.id,
                    R.string.signOut,
                    R.drawable.ic_exit_black,
                    R.drawable.ic_exit_selected,
                    false))

    companion object {
        // Bundle key shared by onSaveInstanceState and onCreate for the selected tab.
        private const val SELECTED_TAB = "SELECTED_TAB"
    }

}
