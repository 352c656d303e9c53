/*
 * Routes the app between screens by recording the target screen in ScreenManager and then swapping
 * a fragment into a container or showing a dialog through the FragmentManager. Every fragment
 * change goes through the private show, which creates the fragment, may swap in an existing
 * instance found by its tag, hands it any Serializable start data, and commits a replace either on
 * or off the back stack. Browser and AlertDialog helpers take their Context from the mutable
 * Delegate, so updateDelegate must supply a live context before those are called.
 */
package calrimex.presentation.managers

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.annotation.IdRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import calrimex.R
import calrimex.data.common.model.ViewportConnectionInfo
import calrimex.domain.managers.NetworkManager
import calrimex.presentation.dialogs.AddUADialog
import calrimex.presentation.dialogs.LicenseDialog
import calrimex.presentation.dialogs.RDConnectionDialog
import calrimex.presentation.dialogs.TwoFactorAuthDialog
import calrimex.presentation.dialogs.ViewportHelpDialog
import calrimex.presentation.dialogs.ViewportPasswordDialog
import calrimex.presentation.fragments.BaseFragment
import calrimex.presentation.fragments.ClientsListFragment
import calrimex.presentation.fragments.ComputersListFragment
import calrimex.presentation.fragments.LoginFragment
import calrimex.presentation.fragments.MainFragment
import calrimex.presentation.fragments.RegistrationFragment
import calrimex.presentation.fragments.SplashScreenFragment
import calrimex.presentation.fragments.ViewportFragment
import calrimex.util.getSimpleName
import calrimex.util.getSimpleTag
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.logger.logI
import calrimex.util.toJsonString
import io.reactivex.Observable
import java.io.Serializable

/**
 * The Delegate is held by reference and can be changed later, so one router can keep working after
 * its hosting context is replaced.
 */
class UiRouter(val fragmentManager: FragmentManager,
               val networkManager: NetworkManager,
               val screenManager: ScreenManager,
               var delegate: Delegate) : DLoggerWrapper {

    /**
     * Read on every use rather than cached, so it always reflects the latest value passed to
     * updateDelegate.
     */
    private val context: Context?
        get() = delegate.context

    val screenObservable: Observable<ScreenManager.ShowingScreen>
        get() = screenManager.screenObservable


    /**
     * Lookup uses the fragment's simple tag, the same tag show passes to replace, so any instance
     * of the same class already added is found.
     */
    fun findFragmentByTag(fragment: Fragment): Fragment? {
        return fragmentManager.findFragmentByTag(fragment.getSimpleTag())
    }

    fun popBackStack() {
        fragmentManager.popBackStack()
    }

    fun replaceFragment(fragment: Fragment,
                        initializedInfo: Serializable? = null,
                        reuseFragment: Boolean = false,
                        @IdRes fragmentContainer: Int = R.id.fragment_container) {

        // The fragment is wrapped in a lambda only to fit show's signature; it is built before the
        // call.
        show(initializedInfo, reuseFragment, true, fragmentContainer) {fragment}
    }

    fun replaceFragmentWithoutBackStack(fragment: Fragment,
                        initializedInfo: Serializable? = null,
                        reuseFragment: Boolean = false,
                        @IdRes fragmentContainer: Int = R.id.fragment_container) {

        replaceFragmentLazily(initializedInfo, reuseFragment, fragmentContainer) {fragment}
    }

    /**
     * The lambda builds the dialog, which is then shown under its simple class name as the tag, so
     * all dialogs of one class share a tag.
     */
    fun <T : DialogFragment> showDialogFragment(dialogFragment:() -> T) {
        with(dialogFragment()) {
            logI { "show dialog - tag: ${getSimpleName()}" }
            this.show(this@UiRouter.fragmentManager, getSimpleName())
        }
    }

    fun showDialog(dialogFragment: DialogFragment) =
        this.showDialogFragment {dialogFragment}

    fun showSplashScreen() {
        logI()
        screenManager.setScreen(ScreenManager.ShowingScreen.SPLASH)
        replaceFragmentWithoutBackStack(SplashScreenFragment())
    }

    fun showLoginFragment() {
        logI()
        screenManager.setScreen(ScreenManager.ShowingScreen.LOGIN)
        replaceFragmentWithoutBackStack(LoginFragment())
    }

    @SuppressLint("CheckResult")
    fun showViewportPasswordDialog() {
        // Only the first value the observable emits is checked, and the password dialog opens only
        // when the screen is not already the password request, so repeated calls do not stack
        // dialogs.
        screenManager.screenObservable
                .take(1).filter { it != ScreenManager.ShowingScreen.VIEWPORT_PASSWORD_REQUEST }
                .subscribe {
                    showDialog(ViewportPasswordDialog())
                    screenManager.setScreen(ScreenManager.ShowingScreen.VIEWPORT_PASSWORD_REQUEST)
                }
    }

    fun showTwoFactorsAuth() {
        logI()
        screenManager.setScreen(ScreenManager.ShowingScreen.TWO_FACTORS_AUTH)
        showDialog(TwoFactorAuthDialog())
    }

    fun showMainFragment() {
        logI()
        screenManager.setScreen(ScreenManager.ShowingScreen.MAIN)
        replaceFragmentWithoutBackStack(MainFragment())
    }

    @SuppressLint("CheckResult")
    fun showComputersListFragment() {
        logI()
        // Same guard as the password dialog: when COMPUTERS is already the screen, the list is not
        // rebuilt, and the fragment goes into the drawer_content container instead of the default
        // one.
        screenObservable.take(1).filter{it != ScreenManager.ShowingScreen.COMPUTERS}.subscribe{
            screenManager.setScreen(ScreenManager.ShowingScreen.COMPUTERS)
            replaceFragmentWithoutBackStack(ComputersListFragment(),
                fragmentContainer = R.id.drawer_content)
        }
    }

    @SuppressLint("CheckResult")
    fun showClientListFragment() {
        logI()
        screenObservable.take(1).filter{it != ScreenManager.ShowingScreen.CLIENTS}.subscribe{
            screenManager.setScreen(ScreenManager.ShowingScreen.CLIENTS)
            replaceFragmentWithoutBackStack(ClientsListFragment(),
                fragmentContainer = R.id.drawer_content)
        }
    }

    fun updateDelegate(context: Context?) {
        // Passing null makes openBrowser do nothing, while the methods that call getString on
        // context!! throw.
        delegate.context = context
    }

    fun openViewport(viewportConnectionInfo: ViewportConnectionInfo) {
        logI()
        screenManager.setScreen(ScreenManager.ShowingScreen.VIEWPORT)
        // With reuse on, an already added ViewportFragment receives the new map, whose only key is
        // "connectionInfo" with the info as JSON, and is put back instead of the new instance.
        replaceFragment(ViewportFragment(), hashMapOf("connectionInfo" to viewportConnectionInfo.toJsonString()), true)
    }

    fun openViewportHelpDialog() {
        logI()
        screenManager.setScreen(ScreenManager.ShowingScreen.VIEWPORT_HELP_DIALOG)
        showDialog(ViewportHelpDialog())
    }

    fun showLicenseFragment(licenseDays: Int, licenseType: String) {
        screenManager.setScreen(ScreenManager.ShowingScreen.ABOUT_LICENSE_DIALOG)
        val dialog = LicenseDialog()
        // The license values are set before the dialog is shown, so they are in place when it is
        // created.
        dialog.updateLicenseInfo(licenseDays, licenseType)
        showDialog(dialog)
    }

    fun openRDConnectionFragment() {
        logI()
        screenManager.setScreen(ScreenManager.ShowingScreen.RD_CONNECTION_DIALOG)
        showDialog(RDConnectionDialog())
    }

    fun openUAAdditionFragment() {
        logI()
        screenManager.setScreen(ScreenManager.ShowingScreen.UA_ADDITION_DIALOG)
        showDialog(AddUADialog())
    }

    fun showRegistrationFragment() {
        logI()
        screenManager.setScreen(ScreenManager.ShowingScreen.REGISTRATION)
        // On the back stack above the login screen, which the registration screen returns to by
        // going back.
        replaceFragment(RegistrationFragment())
    }

    fun showForgotPasswordWebPage() {
        logI()
        // The recovery path from resources is appended straight onto the base URL returned by the
        // network manager.
        openBrowser(networkManager.getCalriMexURL() + context!!.getString(R.string.url_calrimex_password_recovery))
    }

    fun showRecoveryWebPage() {
        logI()
        openBrowser(context!!.getString(R.string.url_calrimex_article_restoring_access))
    }

    fun openCalriMexWebPage(token: String, url: String) {
        // Uri.encode keeps characters such as & and = inside token and url from splitting the
        // query; a url of "a&b" is sent as "a%26b".
        openBrowser(networkManager.getCalriMexURL() + context!!.getString(R.string.url_calrimex_autologin) + "token=${Uri.encode(token)}&url=${Uri.encode(url)}")
    }

    fun openChangeServerDialog() {
        val onSelect: (dialog: DialogInterface, which: Int) -> Unit = { _, selectedServerTypeIndex ->
            val selectedServerType = NetworkManager.ServerType.valueOf(NetworkManager.ServerType.values().map{"$it"}.toList()[selectedServerTypeIndex])
            when (selectedServerType) {
                // The tapped index is mapped back through the constants' names, so index 0 gives
                // the first declared constant; PROD needs a confirmation, and cancelling reopens
                // the list.
                NetworkManager.ServerType.PROD -> {
                    AlertDialog.Builder(context)
                            .setMessage("IMPORTANT! Are you really switching to PROD?")
                            .setPositiveButton(android.R.string.ok){ _, _ ->
                                networkManager.setServerType(NetworkManager.ServerType.PROD)
                            }
                            .setNegativeButton(android.R.string.cancel){ _, _ -> openChangeServerDialog() }
                            .show()
                }
                else -> networkManager.setServerType(selectedServerType)
            }
        }
        // The list shows every ServerType constant in declaration order, matching the indexes the
        // handler maps back.
        AlertDialog.Builder(context)
                .setItems(NetworkManager.ServerType.values().map{"$it"}.toTypedArray(), onSelect)
                .show()
    }

    fun openBrowser(uri: String, newTask: Boolean = false) {
        logI()
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(uri)
                if (newTask)
                    // Needed when the context is not an Activity, since Android requires a new
                    // task to start an activity from such a context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // With a null context no intent is sent, and a missing browser is caught and only
            // printed.
            context?.startActivity(intent)
        }
        catch (e: ActivityNotFoundException) { e.printStackTrace() }
    }

    /**
     * Fragments placed this way are never added to the back stack, so back does not return to the
     * screen they replace.
     */
    private fun replaceFragmentLazily(initializedInfo: Serializable? = null,
                                      reuseFragment: Boolean = false,
                                      @IdRes fragmentContainer: Int,
                                      fragment: () -> Fragment) {
        show(initializedInfo, reuseFragment, false, fragmentContainer, fragment)
    }

    private inline fun show(initializedInfo: Serializable?,
                            reuseFragment: Boolean,
                            inBackStack: Boolean,
                            @IdRes fragmentContainer: Int,
                            fragment: () -> Fragment) {
        // если reuseFragment верен, то берем уже созданный фрагмент, если не выходит - создаем с нуля
        var fragmentToReplace = fragment()

        // If a ViewportFragment is already added and reuse is on, that instance replaces the
        // freshly built one, which is then dropped unused.
        findFragmentByTag(fragmentToReplace)?.let {
            if (reuseFragment) {
                fragmentToReplace = it
            }
        }

        logI { "fragment to replace - ${fragmentToReplace.getSimpleName()} reused:$reuseFragment" }

        // Start data is passed only to BaseFragment subclasses; other fragments silently ignore
        // it.
        initializedInfo?.run info@{
            (fragmentToReplace as? BaseFragment)?.run {
                setInitializeInfo(this@info)
            }
        }

        try {
            fragmentManager.beginTransaction().run {
                // On this path the transaction is named with the fragment's tag, so popBackStack
                // undoes the replace and restores the previous fragment in that container.
                if (inBackStack) {
                    logI { "add to back stack - ${fragmentToReplace.getSimpleTag()}" }
                    addToBackStack(fragmentToReplace.getSimpleTag())
                            .replace(fragmentContainer, fragmentToReplace, fragmentToReplace.getSimpleTag())
                } else {
                    logI { "replace without back stack - ${fragmentToReplace.getSimpleTag()}" }
                }
                // Replacing by the simple tag is what lets findFragmentByTag locate this fragment
                // on later calls.
                replace(fragmentContainer, fragmentToReplace, fragmentToReplace.getSimpleTag())
            }.commit()
        }
        catch (e: Exception) {
            // A failed commit, such as one attempted after the state is saved, is only printed,
            // and the container keeps its current fragment.
            e.printStackTrace()
        }
    }

    /**
     * The instance hash is appended so log lines from different router instances can be told
     * apart.
     */
    override val loggerTag: String get() = super.loggerTag + "@${hashCode()}"

    /**
     * A mutable holder that lets the host swap or clear the context without building a new router.
     */
    class Delegate(var context: Context?)
}
