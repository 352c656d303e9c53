/*
 * Drives a passcode dialog that connects to a remote machine. onClickConnectionButton checks the
 * passcode length, then launches a main-thread coroutine that shows progress, calls
 * ViewportManager.connectToRD, hides progress and maps the return code to analytics events and
 * view actions: closing the dialog, showing a message or opening the viewport. Each launched job
 * goes into a CompositeJob, which viewHidden cancels.
 */
package calrimex.presentation.presenters

import calrimex.R
import calrimex.data.common.model.ViewportConnectionInfo
import calrimex.domain.managers.SessionManager
import calrimex.domain.managers.ViewportManager
import calrimex.presentation.dialogs.RDConnectionDialog
import calrimex.presentation.managers.FirebaseManager
import calrimex.presentation.views.IView
import calrimex.util.coroutines.CompositeJob
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RDConnectionPresenter (
    val viewportManager: ViewportManager,
    val firebaseManager: FirebaseManager,
    val sessionManager: SessionManager,
    val view: View
) : IPresenter {

    /**
     * Holds every coroutine launched from this presenter. GlobalScope jobs are not tied to the
     * view's lifecycle, so this is the handle used to stop them.
     */
    private val jobs = CompositeJob()

    /**
     * Only records the analytics event. It does not close the view itself.
     */
    fun onClickCancelButton() {
        firebaseManager.addFirebaseEvent(FirebaseManager.Event.CLOSE_ADD_CLIENT_DIALOG)
    }

    @Suppress("DuplicatedCode")
    fun onClickConnectionButton(password: String) = with(view) {
        when {
            // The passcode must be exactly PASS_CODE_MAX_LENGTH characters long. A shorter, longer
            // or empty input skips the network call and goes to the else branch. The characters
            // themselves are not checked here.
            password.isNotEmpty() && password.length == RDConnectionDialog.PASS_CODE_MAX_LENGTH -> {
                hideKeyboard()

                // Dispatchers.Main makes the view calls inside this block run on the UI thread.
                @OptIn(DelicateCoroutinesApi::class) val job = GlobalScope.launch(Dispatchers.Main) {
                    showProgressBar()
                    val connectionResult = viewportManager.connectToRD(password)
                    // Progress is hidden before the branch, so the progress bar is hidden whatever
                    // the return code.
                    hideProgressBar()
                    when (connectionResult.returnCode) {
                        // The dialog is closed before the viewport opens with the connection info
                        // carried by the same result.
                        ViewportManager.ConnectionResult.ReturnCode.SUCCESSFUL -> {
                            firebaseManager.addFirebaseEvent(FirebaseManager.Event.ADD_CLIENT)
                            closeView()
                            openViewport(connectionResult.connectionInfo)
                        }
                        // Unlike most failures, this branch keeps the dialog open and shows the
                        // error inline, so the passcode can be typed again.
                        ViewportManager.ConnectionResult.ReturnCode.CLIENT_NOT_FOUND -> {
                            firebaseManager.addFirebaseEvent(FirebaseManager.Event.ADD_CLIENT_ERROR)
                            showError(getString(R.string.no_such_user_with_such_password))
                        }
                        ViewportManager.ConnectionResult.ReturnCode.USER_IS_NOT_ACTIVATED -> {
                            firebaseManager.addFirebaseEvent(FirebaseManager.Event.ADD_CLIENT_ERROR)
                            closeView()
                            showSnackBar(getString(R.string.user_is_not_activated))
                        }
                        // A server error is treated as an expired session: the alert is shown, the
                        // local session is logged out and the dialog closes. No analytics event is
                        // recorded for it.
                        ViewportManager.ConnectionResult.ReturnCode.EXTERNAL_SERVER_ERROR -> {
                            showAlertDialog(getString(R.string.session_has_expired))
                            sessionManager.simpleLogout()
                            closeView()
                        }
                        ViewportManager.ConnectionResult.ReturnCode.USER_IS_NOT_PRO -> {
                            firebaseManager.addFirebaseEvent(FirebaseManager.Event.ADD_CLIENT_ERROR)
                            closeView()
                            showSnackBar(getString(R.string.user_is_not_pro))
                        }
                        ViewportManager.ConnectionResult.ReturnCode.UNKNOWN_RESPONSE -> {
                            closeView()
                            showSnackBar(getString(R.string.unknown_error))
                        }
                        ViewportManager.ConnectionResult.ReturnCode.DEMO_MACHINE_IS_BUSY -> {
                            closeView()
                            showSnackBar(getString(R.string.demo_machine_is_busy))
                        }
                        // Closes the dialog without any message.
                        ViewportManager.ConnectionResult.ReturnCode.INVALID_STATE -> {
                            closeView()
                        }
                        ViewportManager.ConnectionResult.ReturnCode.UNSUPPORTED_OPERATION_FOR_THIS_USER -> {
                            closeView()
                            showSnackBar(getString(R.string.not_supported_operation))
                        }
                        // Timeouts and socket errors share one message.
                        ViewportManager.ConnectionResult.ReturnCode.TIMEOUT,
                        ViewportManager.ConnectionResult.ReturnCode.SOCKET_EXCEPTION -> {
                            closeView()
                            showSnackBar(getString(R.string.can_not_connect_to_server))
                        }
                        ViewportManager.ConnectionResult.ReturnCode.NETWORK_DISABLED -> {
                            closeView()
                            showSnackBar(getString(R.string.check_connection))
                        }
                        ViewportManager.ConnectionResult.ReturnCode.REMOTE_MACHINE_CONNECTION_ERROR -> {
                            closeView()
                            showSnackBar(getString(R.string.can_not_connect_remote_machine))
                        }
                    }
                }
                // Added after launch so that viewHidden can cancel it.
                jobs.add(job)
            }
            else -> {
                // Any length other than the required one shows an inline error and starts no job.
                showError(getString(R.string.passcode_must_contains_6_digits))
            }
        }
    }

    /**
     * Cancels all connection jobs started while the view was shown.
     */
    override fun viewHidden() {
        jobs.cancel()
    }

    override fun viewShown() {
    }

    /**
     * The presenter calls these both from the click handler and from the main-thread coroutine.
     */
    interface View : IView {
        fun showError(message: String)
        fun showSnackBar(message: String)
        fun closeView()
        fun showAlertDialog(message: String)
        fun showProgressBar()
        fun hideProgressBar()
        fun hideKeyboard()
        fun openViewport(connectionInfo: ViewportConnectionInfo)
    }
}
