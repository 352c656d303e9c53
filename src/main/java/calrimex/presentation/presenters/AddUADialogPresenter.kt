/*
 * Runs the add-computer dialog's logic. It checks the pass code's length, then starts a coroutine
 * that calls dataManager.addUA. Each AddUAResult becomes analytics events, view calls and, on some
 * results, a logout. Every launched job goes into compositeJob, and viewHidden cancels them all.
 */
package calrimex.presentation.presenters

import calrimex.CalriMexApplication
import calrimex.R
import calrimex.domain.managers.DataManager
import calrimex.domain.managers.SessionManager
import calrimex.presentation.dialogs.AddUADialog
import calrimex.presentation.managers.FirebaseManager
import calrimex.presentation.views.IView
import calrimex.util.coroutines.CompositeJob
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AddUADialogPresenter(
    private val dataManager: DataManager,
    private val firebaseManager: FirebaseManager,
    private val sessionManager: SessionManager,
    private val view: View
) : IPresenter {

    /**
     * Collects every addUA job so that one cancel in viewHidden stops all requests still running.
     */
    private val compositeJob = CompositeJob()

    // region 'View->Presenter' methods
    fun onClickCancelButton() {
        // Cancel only records an analytics event; this presenter makes no view call here.
        firebaseManager.addFirebaseEvent(FirebaseManager.Event.CLOSE_ADD_COMPUTER_DIALOG)
    }

    fun onClickConnectionButton(password: String) {
        // Only a code exactly PASS_CODE_MAX_LENGTH characters long is sent. Any other length,
        // including empty, shows the error with no request. The characters themselves are not
        // checked here.
        if (password.isNotEmpty() && password.length == AddUADialog.PASS_CODE_MAX_LENGTH) {

            addComputerWithPassword(password)

        } else {
            view.showError(view.context.getString(R.string.password_must_contains_6_digits))
        }
    }
    // endregion

    private fun addComputerWithPassword(password: String) {

        // GlobalScope does not tie the job to the view's lifetime, so viewHidden can stop it only
        // through its entry in compositeJob.
        val addComputerJob = GlobalScope.launch {

            view.hideKeyboard()

            val result = dataManager.addUA(password)

            // OK, USER_IS_NOT_ACTIVATED, EXTERNAL_SERVER_ERROR and NETWORK_DISABLED close the
            // dialog. CLIENT_NOT_FOUND and SOCKET_EXCEPTION keep it open so the user can try
            // again.
            when (result) {
                DataManager.AddUAResult.OK -> {
                    firebaseManager.addFirebaseEvent(FirebaseManager.Event.ADD_COMPUTER)
                    view.close()
                }
                DataManager.AddUAResult.CLIENT_NOT_FOUND -> {
                    firebaseManager.addFirebaseEvent(FirebaseManager.Event.ADD_COMPUTER_ERROR)
                    view.showError(view.getString(R.string.no_such_user_with_such_password))
                }
                DataManager.AddUAResult.USER_IS_NOT_ACTIVATED -> {
                    firebaseManager.addFirebaseEvent(FirebaseManager.Event.ADD_COMPUTER_ERROR)
                    // The dialog closes before the snackbar is requested, so the message is shown
                    // with no dialog over it.
                    view.close()
                    view.showSnackBar(view.getString(R.string.user_is_not_activated))
                }
                DataManager.AddUAResult.SOCKET_EXCEPTION -> {
                    // A socket failure logs no analytics event and leaves the entered code in
                    // place for a retry.
                    view.showSnackBar(view.getString(R.string.can_not_connect_to_server))
                }
                DataManager.AddUAResult.EXTERNAL_SERVER_ERROR -> {
                    // The alert is requested before the session ends and the dialog closes.
                    view.showAlertDialog(view.getString(R.string.session_has_expired))
                    sessionManager.logout()
                    view.close()
                }
                DataManager.AddUAResult.INVALID_STATE -> {
                    // Logs out through the application-wide manager, not sessionManager, and
                    // leaves the dialog open.
                    CalriMexApplication.calriMexManager.logout()
                }
                DataManager.AddUAResult.NETWORK_DISABLED -> {
                    view.close()
                    view.showSnackBar(view.getString(R.string.check_connection))
                }
            }
        }

        // The job is added after launch, so a cancel that runs before this line does not reach it.
        compositeJob.add(addComputerJob)
    }

    // region 'Presenter->View' methods
    interface View : IView {
        fun showAlertDialog(message: String)
        fun close()
        fun showError(error: String)
        fun hideKeyboard()
        fun showProgressBar()
        fun hideProgressBar()
        fun showSnackBar(message: String)
    }
    // endregion

    // region 'IPresenter' methods
    override fun viewShown() {}

    override fun viewHidden() {
        // Cancels any pending add request so its result never reaches a hidden view.
        compositeJob.cancel()
    }
    // endregion
}
