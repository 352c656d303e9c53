/*
 * Handles a sign-up form. onClickRegistration validates the login and password locally, and only a
 * valid pair is passed to SessionManager.registration inside a coroutine. The progress bar is
 * shown before validation. Each failing check hides it again and marks the login or password
 * field. The valid path leaves it visible until handleResponse hides it and turns the registration
 * result into an alert, a field error, a message or a snackbar. Launched jobs are kept in a
 * CompositeJob and cancelled in viewHidden.
 */
package calrimex.presentation.presenters

import calrimex.R
import calrimex.domain.managers.SessionManager
import calrimex.presentation.views.IView
import calrimex.util.LoginPass
import calrimex.util.coroutines.CompositeJob
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RegistrationPresenter (
    private val sessionManager: SessionManager,
    private val view: View
) : IPresenter {

    private val jobs = CompositeJob()

    /**
     * Because the function is generic over T, each branch matches by equality against a
     * RegistrationResult constant. A value that matches none of them only hides the progress bar.
     */
    private fun <T> handleResponse(response: T) = with(view) {
        hideProgressBar()
        when (response) {
            SessionManager.RegistrationResult.REGISTRATION_SUCCESSFUL -> {
                // Navigation to the main screen waits until the user accepts the activation
                // notice.
                showAlertDialog(getString(R.string.message_about_activation_account)) {
                    openMainFragment()
                }
            }
            SessionManager.RegistrationResult.THIS_EMAIL_ALREADY_EXIST -> {
                // An existing email is reported under the password field, not the login field.
                setErrorInPasswordLayout(getString(R.string.user_with_this_email_already_exist))
            }
            SessionManager.RegistrationResult.GOOGLE_AUTH_FAILED -> {
                showAlertDialog(getString(R.string.google_auth_failed))
            }
            SessionManager.RegistrationResult.INCORRECT_STATE -> {
                showMessage(getString(R.string.external_error))
            }
            // Timeouts and socket errors share one message, prefixed with a literal English word.
            SessionManager.RegistrationResult.TIMEOUT, SessionManager.RegistrationResult.SOCKET_EXCEPTION -> {
                showMessage("Timeout. ${getString(R.string.can_not_connect_to_server)}")
            }
            SessionManager.RegistrationResult.EXTERNAL_ERROR -> {
                showMessage(getString(R.string.external_error))
            }
            SessionManager.RegistrationResult.INTERNAL_ERROR -> {
                showMessage(getString(R.string.internal_error))
            }
            SessionManager.RegistrationResult.NETWORK_DISABLED -> {
                showSnackbar(getString(R.string.check_connection))
            }
            SessionManager.RegistrationResult.WRONG_EMAIL_FORMAT -> {
                setErrorInPasswordLayout(getString(R.string.wrong_email_format))
            }
            else -> {
            }
        }
    }

    private fun register(data: LoginPass) {
        // Launched without a dispatcher, so the coroutine runs on Dispatchers.Default. The job is
        // tracked so that viewHidden can cancel it.
        @OptIn(DelicateCoroutinesApi::class) val job = GlobalScope.launch {
            val response = sessionManager.registration(view.context, data)
            handleResponse(response)
        }
        jobs.add(job)
    }

    fun onClickAlreadyAccount() {
        view.openLoginFragment()
    }

    fun onClickRegistration(loginPass: LoginPass) = with(view) {
        // Shown before validation, so every non-OK branch below must hide it again. The OK branch
        // leaves it visible for handleResponse to hide.
        showProgressBar()
        when (loginPass.validate()) {
            // Short logins and malformed logins show the same message.
            LoginPass.ValidationResult.SHORT_LOGIN -> {
                hideProgressBar()
                setErrorInLoginField(getString(R.string.incorrect_login))
            }
            LoginPass.ValidationResult.INCORRECT_LOGIN -> {
                hideProgressBar()
                setErrorInLoginField(getString(R.string.incorrect_login))
            }
            LoginPass.ValidationResult.SHORT_PASSWORD -> {
                hideProgressBar()
                setErrorInPasswordLayout(getString(R.string.short_password))
            }
            LoginPass.ValidationResult.LONG_PASSWORD -> {
                hideProgressBar()
                setErrorInPasswordLayout(getString(R.string.long_password))
            }
            LoginPass.ValidationResult.INCORRECT_PASSWORD -> {
                hideProgressBar()
                setErrorInPasswordLayout(getString(R.string.incorrect_password))
            }
            LoginPass.ValidationResult.PASSWORD_CONTAIN_SPACE -> {
                hideProgressBar()
                setErrorInPasswordLayout(getString(R.string.password_must_not_contains_spaces))
            }
            LoginPass.ValidationResult.LOGIN_CONTAIN_SPACE -> {
                hideProgressBar()
                setErrorInLoginField(getString(R.string.login_must_not_contains_spaces))
            }
            // Qualified explicitly so that, inside with(view), the call resolves to this
            // presenter's register.
            LoginPass.ValidationResult.OK -> this@RegistrationPresenter.register(loginPass)
        }
    }

    /**
     * Cancels any registration job still running when the view hides.
     */
    override fun viewHidden() {
        jobs.cancel()
    }

    override fun viewShown() {
    }

    interface View : IView {
        fun showMessage(message: String)
        fun showProgressBar()
        fun hideProgressBar()
        fun setErrorInLoginField(errorMessage: String)
        fun setErrorInPasswordLayout(errorMessage: String)
        fun openMainFragment()
        /**
         * The positive action defaults to doing nothing, which the error alerts rely on when they
         * pass no action.
         */
        fun showAlertDialog(message: String, positiveAction: () -> Unit = {})
        fun openLoginFragment()
        fun showSnackbar(message: String)
    }
}
