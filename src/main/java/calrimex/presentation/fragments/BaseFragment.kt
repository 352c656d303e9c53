/*
 * Serves as the base for the app's fragments, forwarding dialog, snackbar, keyboard, progress-bar
 * and back-press calls to the hosting BaseActivity. The host must be a BaseActivity, or the casts
 * here throw. The host activity is remembered from onAttach until onDetach, so baseActivity and
 * getContext still resolve while the framework's activity is null. Arguments carry a single
 * Serializable under INITIALIZE_INFO. Every lifecycle override is @CallSuper, so subclasses must
 * call super to keep the attach bookkeeping and the onStart resets.
 */
package calrimex.presentation.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import calrimex.CalriMexApplication
import calrimex.R
import calrimex.presentation.activities.BaseActivity
import calrimex.presentation.activities.IActivityEnabledListener
import calrimex.presentation.managers.CalriMexManager
import calrimex.presentation.managers.UiRouter
import calrimex.util.logger.DLoggerWrapper

import java.io.Serializable

abstract class BaseFragment : Fragment(), DLoggerWrapper {

    companion object {
        /**
         * Bundle key for the single Serializable argument that setInitializeInfo writes and
         * getInitializeInfo reads.
         */
        const val INITIALIZE_INFO = "initializeInfo"
    }

    /**
     * Set in onAttach and cleared in onDetach; it is the fallback when activity is null.
     */
    private var attachedActivity: BaseActivity? = null

    var pendingActivityListener: IActivityEnabledListener? = null

    fun setBackPressedMode(value: BaseActivity.BackPressedMode) {
        // The mode is stored on the activity, so it is shared by every fragment of that activity,
        // and setting it here affects all of them.
        baseActivity.backPressedMode = value
    }

    fun getBackPressedMode(): BaseActivity.BackPressedMode = baseActivity.backPressedMode

    /**
     * Read from the application-wide singleton on each access, so it does not depend on this
     * fragment being attached.
     */
    val calrimexManager: CalriMexManager
        get() = CalriMexApplication.calriMexManager

    val uiRouter: UiRouter
        get() = baseActivity.uiRouter

    @CallSuper
    final override fun getContext(): Context {
        // Resolution order is the framework context, then activity, then the activity remembered
        // in onAttach, then the application context. The result is never null, but after detach it
        // is the application context rather than an activity.
        return super.getContext() ?: activity ?: attachedActivity ?: CalriMexApplication.context
    }

    /**
     * Without an activity, the listener is only stored in pendingActivityListener, and a second
     * call before attach replaces the first. With an activity, the listener runs at once.
     */
    fun getAvailableActivity(listener: IActivityEnabledListener) {
        if (activity == null) {
            pendingActivityListener = listener
        } else {
            listener.onActivityEnabled(activity!!)
        }
    }

    /**
     * Re-resolved on every read. It throws ClassCastException if the host is not a BaseActivity,
     * or IllegalStateException from requireActivity when neither activity nor attachedActivity is
     * set.
     */
    val baseActivity: BaseActivity
        get() = getBaseActivity()

    // Falls back to the activity remembered in onAttach while the fragment is detached
    fun getBaseActivity(fragment: Fragment = this): BaseActivity =
        (fragment.activity ?: attachedActivity ?: fragment.requireActivity()) as BaseActivity

    fun <T : Serializable?> getInitializeInfo(): T? {
        // The cast to generic T is unchecked because of erasure. A wrong type is therefore not
        // caught here and fails where the caller uses the value; missing arguments or a missing
        // key give null.
        return arguments?.getSerializable(INITIALIZE_INFO) as? T
    }

    fun setInitializeInfo(info: Serializable) {
        // Replaces the whole arguments bundle, so any arguments set earlier are dropped; call it
        // before the fragment is added.
        val bundle = Bundle()
        bundle.putSerializable(INITIALIZE_INFO, info)
        arguments = bundle
    }

    fun hideAlertDialog() {
        baseActivity.hideAlertDialog()
    }

    fun hideKeyboard() {
        baseActivity.hideKeyboard()
    }

    fun hideProgressBar() {
        baseActivity.hideProgressBar()
    }

    @CallSuper
    override fun onAttach(context: Context) {
        // Casts activity, not the given context, so any host that is not a BaseActivity fails here
        // with ClassCastException.
        attachedActivity = activity as BaseActivity
        super.onAttach(context)
    }

    fun onBackPressed() {
        baseActivity.onBackPressed()
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @CallSuper
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
    }

    @CallSuper
    override fun onDetach() {
        // Cleared before super so that, once detached, getContext and getBaseActivity stop
        // returning the old activity.
        attachedActivity = null
        super.onDetach()
    }

    @CallSuper
    override fun onPause() {
        super.onPause()
    }

    @CallSuper
    override fun onResume() {
        super.onResume()
    }

    @CallSuper
    override fun onStart() {
        super.onStart()
        // Runs on every start, so any earlier rotation setting is reset to enabled. Options menu
        // contribution is switched off for plain fragments, and BaseScreenFragment turns it back
        // on after calling super.
        baseActivity.setRotationEnabled(true)
        setHasOptionsMenu(false)
    }

    @CallSuper
    override fun onStop() {
        super.onStop()
    }

    fun showAlertDialog(message: String) {
        baseActivity.showAlertDialog(message)
    }

    fun showAlertDialogNonCancellable(
        message: String,
        onPositiveButtonAction: () -> Unit = {},
        onNegativeButtonAction: (() -> Unit)? = null,
        hideCancelButton: Boolean = onNegativeButtonAction == null,
        hasFinishOnTouchOutside: Boolean = false,
        @StringRes okButtonName: Int? = null,
        @StringRes cancelButtonName: Int? = null
    ) {
        // The activity's parameter order differs from this method's: button names come before
        // hideCancelButton.
        baseActivity.showAlertDialogNonCancellable(
            message,
            onPositiveButtonAction,
            onNegativeButtonAction,
            okButtonName,
            cancelButtonName,
            hideCancelButton,
            hasFinishOnTouchOutside
        )
    }

    fun showKeyboard() {
        baseActivity.showKeyboard()
    }

    fun showLongSnackbar(message: String) {
        baseActivity.showLongSnackbar(message)
    }

    fun showProgressBar() {
        baseActivity.showProgressBar()
    }

    fun showSnackbar(message: String) {
        baseActivity.showShortSnackbar(message)
    }

    fun showAlertDialog(
        message: String,
        onPositiveButtonAction: () -> Unit = {},
        onNegativeButtonAction: (() -> Unit)? = null,
        hideCancelButton: Boolean = onNegativeButtonAction == null,
        onCancelAction: (() -> Unit)? = null,
        hasFinishOnTouchOutside: Boolean = false,
        @StringRes okButtonName: Int? = null,
        @StringRes cancelButtonName: Int? = null
    ) {
        // The literal true fills the activity parameter after cancelButtonName, which callers of
        // this method cannot change.
        baseActivity.showAlertDialog(
            message,
            onPositiveButtonAction,
            onNegativeButtonAction,
            hideCancelButton,
            onCancelAction,
            okButtonName,
            cancelButtonName,
            true,
            hasFinishOnTouchOutside
        )
    }

    /**
     * The defaults call getString when this method is invoked, which needs the fragment attached
     * to a context.
     */
    fun showProgressBar(message: String = getString(R.string.please_wait),
        buttonName: String = getString(R.string.cancel),
        buttonAction:(() -> Unit)? = null) {
        baseActivity.showProgressBar(message, buttonName, buttonAction)
    }

    /**
     * The view lambda is invoked immediately, not deferred, and the snackbar uses the view it
     * returns.
     */
    fun showSnackbar(message: String, view: () -> View) {
        baseActivity.showShortSnackbar(view(), message)
    }

}
