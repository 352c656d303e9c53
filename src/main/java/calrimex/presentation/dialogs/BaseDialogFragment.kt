/*
 * Gives dialogs helpers that pass UI requests (snackbars, alerts, keyboard, progress bar) to the
 * hosting BaseActivity. Each helper launches a coroutine on the main dispatcher and calls
 * getAvailableActivity. That method runs the request at once if an activity is present, or stores
 * it until onAttach. Only one pending listener is kept, so a later deferred request replaces an
 * earlier one.
 */
package calrimex.presentation.dialogs

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper
import androidx.fragment.app.DialogFragment

import calrimex.CalriMexApplication
import calrimex.presentation.activities.BaseActivity
import calrimex.presentation.activities.IActivityEnabledListener
import calrimex.presentation.managers.CalriMexManager
import calrimex.presentation.managers.UiRouter
import calrimex.util.logger.DLoggerWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class BaseDialogFragment : DialogFragment(), DLoggerWrapper {

    /**
     * listener waiting until the fragment is attached to an activity
     */
    private var pendingActivityListener: IActivityEnabledListener? = null
    /**
     * Hands the host activity to the listener now, or parks the listener for onAttach; a second
     * call before attachment overwrites the first parked listener.
     */
    fun getAvailableActivity(listener: IActivityEnabledListener) {
        if (activity == null) {
            pendingActivityListener = listener
        } else {
            listener.onActivityEnabled(activity!!)
        }
    }

    /**
     * When activity is null, requireActivity throws IllegalStateException; the cast throws if the
     * host is not a BaseActivity, so these accessors need an attached BaseActivity host.
     */
    val DialogFragment.baseActivity: BaseActivity
        get() = (activity ?: requireActivity()) as BaseActivity

    fun getBaseActivity(): BaseActivity = baseActivity

    fun getBackPressedMode(): BaseActivity.BackPressedMode = baseActivity.backPressedMode

    fun setBackPressedMode(value: BaseActivity.BackPressedMode) {
        baseActivity.backPressedMode = value
    }

    /**
     * Read from the application object on each access, so unlike uiRouter it does not need the
     * dialog to be attached.
     */
    val calrimexManager: CalriMexManager get() = CalriMexApplication.calriMexManager
    val uiRouter: UiRouter get() = baseActivity.uiRouter

    /**
     * The message lambda is evaluated only when the activity is delivered, on the main thread; if
     * the host is not a BaseActivity, nothing is shown.
     */
    fun showSnackbarIndefinite(message: () -> String) {
        GlobalScope.launch(Dispatchers.Main) {
            getAvailableActivity {
                if (it is BaseActivity) {
                    it.showSnackbarIndefinite(message())
                }
            }
        }
    }

    fun showSnackbarLong(message: () -> String) {
        GlobalScope.launch(Dispatchers.Main) {
            getAvailableActivity {
                if (it is BaseActivity) {
                    it.showLongSnackbar(message())
                }
            }
        }
    }

    /**
     * show a Alert Dialog
     */
    fun showAlertDialog(message: () -> String) {
        // Uses the same deferred path as the snackbar helpers, so an alert requested before
        // attachment appears only after onAttach.
        GlobalScope.launch(Dispatchers.Main) {
            getAvailableActivity {
                if (it is BaseActivity) {
                    it.showAlertDialog(message())
                }
            }
        }
    }

    @CallSuper
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs the deferred listener with the newly attached context, cast to BaseActivity, then
        // clears it so it fires only once.
        pendingActivityListener?.onActivityEnabled(context as BaseActivity)
        pendingActivityListener = null
    }

    /**
     * Hide the showing Keyboard if any
     */
    fun hideKeyboard(localView: View? = null) {
        // A null localView is passed on unchanged, leaving the activity to choose which view to
        // use.
        GlobalScope.launch(Dispatchers.Main) {
            getAvailableActivity {
                if (it is BaseActivity) {
                    it.hideKeyboard(localView)
                }
            }
        }
    }

    /**
     * Show the Keyboard
     */
    fun showKeyboard(localView: View? = null) {
        GlobalScope.launch(Dispatchers.Main) {
            getAvailableActivity {
                if (it is BaseActivity) {
                    it.showKeyboard(localView)
                }
            }
        }
    }

    fun showProgressBar() {
        GlobalScope.launch(Dispatchers.Main) {
            getAvailableActivity {
                if (it is BaseActivity) {
                    it.showProgressBar()
                }
            }
        }
    }

    fun hideProgressBar() {
        GlobalScope.launch(Dispatchers.Main) {
            getAvailableActivity {
                if (it is BaseActivity) {
                    it.hideProgressBar()
                }
            }
        }
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @CallSuper
    override fun onStart() {
        super.onStart()
    }

    @CallSuper
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    @CallSuper
    override fun onStop() {
        super.onStop()
    }

    @CallSuper
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)

    }

}
