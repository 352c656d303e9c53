/*
 * Drives the main screen with its navigation menu: viewShown subscribes to profile, license,
 * options-menu, back-press and session streams and pushes their results into the View, and
 * viewHidden tears those subscriptions down together with any coroutines started by menu clicks.
 * Email and display name are merged into the menu header, while license type, remaining days and
 * the master value become one or two label items sent to the view one at a time. Back presses
 * outside an open menu follow a press-twice-to-exit rule tracked by a counter and a timestamp.
 * viewShown must run before viewHidden, because the disposable container is only assigned at the
 * end of viewShown.
 */
package calrimex.presentation.presenters

import android.os.SystemClock

import calrimex.CalriMexApplication
import calrimex.R
import calrimex.domain.managers.ProfileManager
import calrimex.domain.managers.ProfileManager.License
import calrimex.domain.managers.ProfileManager.License.*
import calrimex.domain.managers.SessionManager
import calrimex.presentation.fragments.MainFragment.NavigationItem
import calrimex.presentation.fragments.NavigationFragment.NavigationMenu
import calrimex.presentation.items.MenuItem
import calrimex.presentation.managers.FirebaseManager
import calrimex.presentation.managers.KeyboardManager
import calrimex.presentation.managers.OptionsMenuManager
import calrimex.presentation.views.IView
import calrimex.util.coroutines.CompositeJob
import calrimex.util.logger.DLogger

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainFragmentPresenter constructor(private val sessionManager: SessionManager,
                                        private val profileManager: ProfileManager,
                                        private val optionsMenuManager: OptionsMenuManager,
                                        private val keyboardManager: KeyboardManager,
                                        private val firebaseManager: FirebaseManager,
                                        private val view: View) : IPresenter {
    /**
     * Back presses counted while the menu is closed; it is reset together with firstClickTime once
     * a second press comes too late.
     */
    private var clickCount: Short = 0
    /**
     * Uptime of the first press in the current sequence; 0 means no sequence has started.
     */
    private var firstClickTime: Long = 0L
    /**
     * Collects the coroutines launched by the profile and sign-out clicks so viewHidden can cancel
     * them.
     */
    private val jobs = CompositeJob()
    private val exitTimeoutMillis = 1000L
    /**
     * Calling viewHidden before any viewShown throws, because this is only set at the end of
     * viewShown.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Replays the latest license to late subscribers of licenseTypeObservable; it is only fed from
     * inside the combinedLicense combiner, so it stays empty until all three profile streams have
     * emitted.
     */
    private val licenseTypeSubject: BehaviorSubject<License> = BehaviorSubject.create()
    private val licenseDaysSubject: BehaviorSubject<Int> = BehaviorSubject.create()

    override fun viewShown() {
        // A new container is made on every show and replaces the previous one at the end of this
        // method.
        val disposable = CompositeDisposable()

        // combineLatest emits only after both email and display name have emitted at least once,
        // then again on every change of either.
        var combinedProfile: Observable<NavigationMenu.NavigationMenuProfile> = Observable
                .combineLatest(profileManager.emailObservable,
                        profileManager.displayNameObservable,
                        BiFunction<String, String, Pair<String, String>> { email, displayName ->
                            email to displayName
                        })
                .map {
                    NavigationMenu.Profile(
                            id = 101L,
                            email = it.first,
                            name = if (it.first != it.second)
                                it.second
                            else
                                "")
                }
        disposable.add(combinedProfile.subscribe {
            view.updateProfile(it)
        })

        // The combiner runs on each emission of any of the three streams once all have emitted,
        // and it publishes to the two subjects as a side effect of building the list.
        val combinedLicense = Observable
                .combineLatest(profileManager.licenseObservable,
                        profileManager.remainingDaysObservable,
                        profileManager.masterObservable,
                        Function3<License, Int, String, ArrayList<NavigationMenu.NavigationMenuItem>> { license, days, master ->
                            // the logger tag is read; no message is emitted
                            loggerTag
                            if (isDebugEnabled) {
                                DLogger
                            }

                            // publish the license type and remaining days
                            licenseTypeSubject.onNext(license)
                            licenseDaysSubject.onNext(days)

                            // A fresh list is built each time; labels are told apart by id, so the
                            // same ids are reused across emissions.
                            val menuList: ArrayList<NavigationMenu.NavigationMenuItem> = ArrayList()
                            val licenseLabel = getLicenseName(license)

                            // A non-blank master value wins over the days checks and always shows
                            // the PRO name in green, whatever the license or days are.
                            if (master.isNotBlank()) {
                                menuList.add(NavigationMenu.Label(
                                        id = NavigationItem.PROFILE.id / 10 * 10 + 1,
                                        mainText = getLicenseName(PRO),
                                        textColor = R.color.md_green_A700))
                            } else if (days in Int.MIN_VALUE..0) {
                                menuList.add(NavigationMenu.Label(
                                        id = NavigationItem.PROFILE.id / 10 * 10 + 1,
                                        mainText = view.getString(R.string.license_expired),
                                        textColor = R.color.md_red_A700))
                            } else if (days == 1) {
                                menuList.add(NavigationMenu.Label(
                                        id = NavigationItem.PROFILE.id / 10 * 10 + 1,
                                        mainText = licenseLabel,
                                        textColor = R.color.md_green_A700))
                                menuList.add(NavigationMenu.Label(
                                        id = NavigationItem.PROFILE.id / 10 * 10 + 2,
                                        mainText = "$days ${view.getString(R.string.day_remaining).toLowerCase()}",
                                        textColor = R.color.md_red_500))
                            } else if (days in 2..7) {
                                menuList.add(NavigationMenu.Label(
                                        id = NavigationItem.PROFILE.id / 10 * 10 + 1,
                                        mainText = licenseLabel,
                                        textColor = R.color.md_green_A700))
                                menuList.add(NavigationMenu.Label(
                                        id = NavigationItem.PROFILE.id / 10 * 10 + 2,
                                        mainText = "$days ${view.getString(R.string.days_remaining).toLowerCase()}",
                                        textColor = R.color.md_red_500))
                            } else {
                                menuList.add(NavigationMenu.Label(
                                        id = NavigationItem.PROFILE.id / 10 * 10 + 1,
                                        mainText = licenseLabel,
                                        textColor = R.color.md_green_A700))
                            }

                            menuList
                        })
        // Each label is handed to the view separately rather than as one list.
        disposable.add(combinedLicense.subscribe { items ->
            items.forEach {
                view.updateItem(it)
            }
        })

        // Only HOME opens the menu; other menu items are ignored here.
        disposable.add(optionsMenuManager.observable.subscribe {
            if (it == MenuItem.HOME) {
                view.showMenu()
            }
        })

        // Only true values count as presses; retry() without a limit resubscribes after each
        // error, so back handling keeps working.
        disposable.add(keyboardManager.backPressedObservable
                .filter { it }
                .retry()
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                        },
                        onNext = {
                            handleBackPress()
                        }
                )
        )

        // Only the LOGOUT state reacts: the user is told the session expired and then sent to
        // login.
        disposable.add(sessionManager.loginObservable
                .filter {
                    it == SessionManager.LoginState.LOGOUT
                }
                .subscribeBy(
                        onError = { it.printStackTrace() },
                        onNext = {
                            view.showSnackbar(view.getString(R.string.session_has_expired))
                            view.openLoginFragment()
                        })
        )

        // Every token emitted opens the profile page with that token.
        disposable.add(sessionManager
                .authorizationTokenObservable
                .subscribe {
                    view.openProfilePage(it)
                })

        compositeDisposable = disposable
    }

    override fun viewHidden() {
        // Stops pending click coroutines and every subscription made in viewShown, so nothing
        // reaches the view after it is hidden.
        jobs.cancel()
        compositeDisposable.dispose()
    }

    /**
     * First press: firstClickTime is set, clickCount goes 0→1 and the snackbar shows. A second
     * press within 1000 ms sees 1<1 false and closes the app; a later one resets both fields and
     * recurses once, behaving as a new first press.
     */
    private fun handleBackPress() {
        // An open menu consumes the press without touching the counters.
        if (view.isMenuOpen()) {
            view.hideMenu()
        } else {
            if (firstClickTime == 0L) {
                firstClickTime = SystemClock.uptimeMillis()
            }
            if (clickCount++ < 1) {
                view.showSnackbar(view.getString(R.string.click_again_to_exit))
            } else if (SystemClock.uptimeMillis() - firstClickTime < exitTimeoutMillis) {
                CalriMexApplication.calriMexManager.closeApplication()
            } else {
                clickCount = 0
                firstClickTime = 0L
                handleBackPress()
            }
        }
    }

    /**
     * As an expression, this when must cover every License case, so a new case fails to compile
     * until it gets a label here.
     */
    private fun getLicenseName(license: License): String =
            when (license) {
                FREE -> view.getString(R.string.free_license)
                TRIAL -> view.getString(R.string.trial_license)
                STARTER -> view.getString(R.string.starter_license)
                LITE -> view.getString(R.string.lite_license)
                PRO -> view.getString(R.string.pro_license)
            }

    /**
     * Logs the event, hides the menu and requests a token in a background job that viewHidden can
     * cancel.
     */
    fun onProfileClicked() {
        firebaseManager.addFirebaseEvent(FirebaseManager.Event.PROFILE_OPEN)
        view.hideMenu()

        val job = GlobalScope.launch {
            val result = sessionManager.getDisposableToken()
            handleAutoLoginResult(result)
        }
        jobs.add(job)
    }

    /**
     * Logs the analytics event before switching to the clients list.
     */
    fun onClientsClicked() {
        firebaseManager.addFirebaseEvent(FirebaseManager.Event.OPEN_CLIENTS)
        view.showClientsListFragment()
    }

    /**
     * Logs the analytics event before switching to the computers list.
     */
    fun onComputersClicked() {
        firebaseManager.addFirebaseEvent(FirebaseManager.Event.OPEN_COMPUTERS)
        view.showComputersListFragment()
    }

    fun onLicenseClicked() {
        view.openLicenseFragment()
    }

    private fun handleAutoLoginResult(result: SessionManager.GetAutoLoginTokenResult) {
        when (result) {
            SessionManager.GetAutoLoginTokenResult.OK -> {
            }
            SessionManager.GetAutoLoginTokenResult.FAILED -> {
            }
            else -> {
            }
        }
    }

    /**
     * The progress bar with the logout text wraps the logout call, and the job is tracked so
     * viewHidden can cancel it.
     */
    fun onSignOutClicked() {
        firebaseManager.addFirebaseEvent(FirebaseManager.Event.LOGOUT)

        val coroutineJob = GlobalScope.launch {
            view.showProgressBar(view.getString(R.string.logout))
            sessionManager.logout()
            view.hideProgressBar()
        }
        jobs.add(coroutineJob)
    }

    /**
     * Each access builds a new mapped Observable that emits the license's toString text and
     * replays the latest one.
     */
    val licenseTypeObservable: Observable<String>
        get() = licenseTypeSubject.map { it.toString() }

    /**
     * Hands out the subject typed as a plain Observable so callers cannot push values into it.
     */
    val licenseDaysObservable: Observable<Int>
        get() = licenseDaysSubject

    /**
     * Implemented by the screen and the only way this presenter reaches the UI; setItems,
     * setSelection, showAlertDialog and selectedTab are not called from this presenter.
     */
    interface View : IView {
        fun showMenu()

        fun hideMenu()

        fun showSnackbar(message: String)

        fun updateProfile(profile: NavigationMenu.NavigationMenuProfile)

        fun updateItem(item: NavigationMenu.NavigationMenuItem)

        fun setSelection(item: NavigationItem)

        fun showAlertDialog(message: String)

        fun openLoginFragment()

        fun setItems(items: List<NavigationMenu.NavigationMenuItem>)

        val selectedTab: NavigationItem

        fun isMenuOpen(): Boolean

        fun showClientsListFragment()

        fun showComputersListFragment()

        fun openLicenseFragment()

        fun openProfilePage(token: String)

        fun showProgressBar(message: String)

        fun hideProgressBar()
    }
}
