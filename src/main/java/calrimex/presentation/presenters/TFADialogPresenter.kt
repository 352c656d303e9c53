/*
 * Drives a two-factor code dialog: a typed code is checked for length, sent through
 * sessionManager.twoFactorsAuth inside a main-thread coroutine, and each TFAResult becomes view
 * calls such as an inline error, a snackbar, a logout or a dismissal. viewShown must run before a
 * successful login, because it creates compositeDisposable, which the success branch writes to,
 * and reading the lateinit field earlier throws. While shown, the first app-close signal ends the
 * two-factor step the same way onCancel does. viewHidden cancels pending coroutines and disposes
 * the subscriptions, and the next viewShown starts a fresh CompositeDisposable.
 */
package calrimex.presentation.presenters

import calrimex.R
import calrimex.domain.managers.ProfileManager
import calrimex.domain.managers.SessionManager
import calrimex.presentation.views.IView
import calrimex.util.coroutines.CompositeJob
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TFADialogPresenter(
    private val sessionManager: SessionManager,
    private val profileManager: ProfileManager,
    private val appCloseObservable: Observable<Boolean>,
    private val view: View
) : IPresenter {

    private lateinit var compositeDisposable: CompositeDisposable

    private val jobs = CompositeJob()

    fun onCancel() = sessionManager.onCloseTfaAuth()

    fun onClickLogin(passCode: String) {
        // Only the length is checked, not whether the characters are digits: "12345" gets the
        // inline error with no server call, while "123456" or any longer string goes on to
        // twoFactorsAuth.
        if (passCode.length < 6) {
            val errorMessage = view.context.getString(R.string.code_must_contains_6_digits)
            view.setErrorInPasswordLayout(errorMessage)
        } else {
            // The job goes into jobs so that viewHidden can cancel a verification still in flight,
            // and the view calls after twoFactorsAuth then never run on a hidden dialog.
            jobs.add(GlobalScope.launch(Dispatchers.Main) {
                view.showProgressBar()
                val result = sessionManager.twoFactorsAuth(passCode)
                view.hideProgressBar()
                view.hideKeyboard()
                // A result not matched below falls to the empty else branch, which leaves the
                // dialog open with only the progress bar and keyboard hidden.
                when (result) {
                    SessionManager.TFAResult.VERIFICATION_SUCCESSFUL -> {
                        // Only an account that is not active yet gets the activation alert. The
                        // subscription is disposed when the view hides.
                        compositeDisposable.add(profileManager.isActive
                            .filter { isActive -> !isActive }
                            .subscribe {
                                val message = view.getString(R.string.message_about_activation_account)
                                view.showAlertDialog(message)
                            })
                        view.openMainFragment()

                    }
                    SessionManager.TFAResult.INVALID_PASS_CODE -> {
                        val errorMessage = view.context.getString(R.string.wrong_verification_code)
                        view.setErrorInPasswordLayout(errorMessage)
                    }
                    SessionManager.TFAResult.EXTERNAL_SERVER_ERROR -> {
                        val errorMessage = view.context.getString(R.string.external_error)
                        view.showSnackBar(errorMessage)
                    }
                    // EXTERNAL_SERVER_ERROR shows the same message but leaves the dialog open for
                    // another try; this case also ends the session and closes the dialog.
                    SessionManager.TFAResult.INVALID_STATE -> {
                        val errorMessage = view.context.getString(R.string.external_error)
                        view.showSnackBar(errorMessage)
                        sessionManager.simpleLogout()
                        view.dismiss()
                    }
                    SessionManager.TFAResult.SOCKET_EXCEPTION -> {
                        val errorMessage = view.getString(R.string.can_not_connect_to_server)
                        view.showSnackBar(errorMessage)
                        view.dismiss()
                    }
                    SessionManager.TFAResult.NETWORK_DISABLED -> {
                        val errorMessage = view.getString(R.string.check_connection)
                        view.showSnackBar(errorMessage)
                        view.dismiss()
                    }

                    else -> {

                    }
                }

            })
        }
    }

    fun onClickLostDevice() {
        view.showRecoveryPage()
    }

    override fun viewShown() {
        compositeDisposable = CompositeDisposable()
        // take(1) handles only the first app-close emission per show, and the subscription sits in
        // the fresh composite, so viewHidden removes it.
        compositeDisposable.add(appCloseObservable
            .take(1)
            .subscribe {
                sessionManager.onCloseTfaAuth()
            })

    }

    override fun viewHidden() {
        jobs.cancel()
        compositeDisposable.dispose()
    }

    interface View : IView {
        fun setErrorInPasswordLayout(errorMessage: String)

        fun showSnackBar(message: String)

        fun openMainFragment()

        fun hideProgressBar()

        fun showProgressBar()
        fun showAlertDialog(message: String)

        fun hideKeyboard()

        fun showRecoveryPage()

        fun dismiss()
    }
}
