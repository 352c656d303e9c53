/*
 * Drives the login screen: it validates the credentials typed into the view, runs the login
 * through SessionManager on the main dispatcher, and maps each outcome to progress, error,
 * snackbar and navigation calls on the view, logging Firebase events for most outcomes. A stored
 * session is shown in the password field as a fixed placeholder. Editing the login, or a field
 * that still holds the placeholder, blanks the field and calls
 * sessionManager.onChangeLoginOrPassword. viewShown subscribes to the autofill and login-state
 * streams, and viewHidden cancels coroutine jobs and clears those subscriptions, so the two calls
 * pair up around each showing of the view.
 */
package calrimex.presentation.presenters

import android.annotation.SuppressLint
import android.content.Intent
import androidx.fragment.app.Fragment
import com.facebook.login.widget.LoginButton
import calrimex.R
import calrimex.domain.managers.FacebookManager
import calrimex.domain.managers.ProfileManager
import calrimex.domain.managers.SessionManager
import calrimex.domain.managers.SessionManager.LoginResult
import calrimex.domain.managers.SessionManager.LoginState
import calrimex.presentation.managers.FirebaseManager
import calrimex.presentation.managers.FirebaseManager.Event
import calrimex.presentation.views.IView
import calrimex.util.LoginPass
import calrimex.util.LoginPass.ValidationResult
import calrimex.util.coroutines.CompositeJob
import calrimex.util.logger.DLoggerWrapper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LoginPresenter(val sessionManager: SessionManager,
                     val profileManager: ProfileManager,
                     val firebaseManager: FirebaseManager,
                     val view: View) : IPresenter, DLoggerWrapper {

    /**
     * Holds the subscriptions made in viewShown. viewHidden clears it, so they stop when the view
     * is hidden.
     */
    private val disposables = CompositeDisposable()
    /**
     * Collects the coroutines started by startLogin and onClickFacebookLogin. Cancelling them in
     * viewHidden means a login still in flight never reaches handleLoginResult.
     */
    private val jobs = CompositeJob()

    /**
     * Stays true until the first viewShown finishes. onLoggedIn sets it back to true, so the next
     * showing of the view can autofill again.
     */
    private var needsAutoFill = true
    /**
     * Set once the first edit to the login field has dropped the saved session, so later
     * keystrokes do not repeat it. Nothing in this class resets it.
     */
    var loginChangeHandled = false

    /**
     * Every branch hides the progress bar. LOGIN_FAIL is logged for the failures except
     * NEED_TWO_FACTORS_AUTH, NETWORK_DISABLED, INVALID_STATE and EXTERNAL_SERVER_ERROR, which log
     * no Firebase event.
     */
    fun handleLoginResult(loginResult: LoginResult) {
        loggerTag.log(loginResult)

        when (loginResult) {
            LoginResult.LOGIN_SUCCESSFUL -> {
                view.hideProgressBar()
                firebaseManager.addFirebaseEvent(Event.LOGIN_SUCCESS)
                onLoggedIn()
            }
            LoginResult.NEED_TWO_FACTORS_AUTH -> {
                view.hideProgressBar()
                view.openTwoFactorAuthDialog()
            }
            LoginResult.SESSION_EXPIRED -> {
                view.hideProgressBar()
                firebaseManager.addFirebaseEvent(Event.LOGIN_FAIL)
                view.showSnackBar(view.getString(R.string.session_has_expired))
                // Blanking the field removes the saved-session placeholder or the typed password,
                // so the user has to enter the password again.
                view.setPassword("")
            }
            LoginResult.WRONG_LOGIN_OR_PASSWORD -> {
                view.hideProgressBar()
                firebaseManager.addFirebaseEvent(Event.LOGIN_FAIL)
                view.setErrorInPasswordLayout(view.getString(R.string.wrong_login_or_password))
            }
            LoginResult.TIMEOUT -> {
                view.hideProgressBar()
                firebaseManager.addFirebaseEvent(Event.LOGIN_FAIL)
                view.showMessage(view.getString(R.string.timeout))

            }
            LoginResult.USER_IS_BANNED -> {
                view.hideProgressBar()
                firebaseManager.addFirebaseEvent(Event.LOGIN_FAIL)
                view.setErrorInPasswordLayout(view.getString(R.string.user_is_banned))
            }
            LoginResult.SOCKET_EXCEPTION -> {
                view.hideProgressBar()
                firebaseManager.addFirebaseEvent(Event.LOGIN_FAIL)
                view.showMessage(view.getString(R.string.can_not_connect_to_server))
            }
            LoginResult.NETWORK_DISABLED -> {
                view.hideProgressBar()
                view.showSnackBar(view.getString(R.string.check_connection))
            }
            LoginResult.INVALID_STATE -> {
                view.hideProgressBar()
                view.showSnackBar(view.getString(R.string.external_error))
            }
            LoginResult.EXTERNAL_SERVER_ERROR -> {
                view.hideProgressBar()
                // Only this outcome logs the session out before the message is shown.
                sessionManager.simpleLogout()
                view.showMessage(view.getString(R.string.external_error))
            }
            else -> {
                view.hideProgressBar()
                firebaseManager.addFirebaseEvent(Event.LOGIN_FAIL)
                view.showMessage(view.getString(R.string.external_error))
            }
        }
    }

    /**
     * Shared by a successful password login and a LOGIN state seen in viewShown. It re-arms
     * autofill, clears the password field and starts the activation check, but does not wait for
     * that check before navigating.
     */
    fun onLoggedIn() {
        needsAutoFill = true
        view.setPassword("")
        // The filter turns the result into a Maybe: only a false value reaches onSuccess and shows
        // the message, while true just completes.
        profileManager.isActive
                .filter { !it }
                .subscribeBy(onError = { it.printStackTrace() },
                        onComplete = {},
                        onSuccess = {
                            val message = view.getString(R.string.user_is_not_activated)
                            view.showMessage(message)
                        })

        view.openMainFragment()
    }

    /**
     * Passes the activity result through to sessionManager unchanged.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        sessionManager.onActivityResult(requestCode, resultCode, data)
    }

    fun onChangeLoginField() {

        Observable.combineLatest(profileManager.emailObservable.take(1),
                sessionManager.potentialLogin.take(1),
                BiFunction<String, Boolean, Unit>
                { savedEmail: String, potentialLogin: Boolean ->
                    if (potentialLogin) {
                        val enteredLogin = view.getLoginPass().login
                        if (!loginChangeHandled
                                && savedEmail.isNotBlank()
                                && enteredLogin != savedEmail) {
                            loginChangeHandled = true
                            view.setPassword("")
                            sessionManager.onChangeLoginOrPassword()
                        }
                    }
                }).take(1).subscribe()

        // Both error messages are cleared on every login edit, whether or not the session was
        // dropped.
        view.setErrorInLoginLayout("")
        view.setErrorInPasswordLayout("")
    }

    @SuppressLint("CheckResult")
    fun onChangePasswordField() {
        // Acts only while a reusable session exists and the password field still holds the
        // placeholder. In that case the field is blanked so the placeholder is never submitted as
        // a real password.
        sessionManager.potentialLogin.take(1).filter {
            it && view.getLoginPass().pass == SAVED_PASSWORD
        }.subscribe { potentialLogin ->
            view.setPassword("")
            sessionManager.onChangeLoginOrPassword()
        }
        view.setErrorInPasswordLayout("")
    }

    /**
     * Returns whatever jobs.add reports. The actual login result is handled inside the coroutine
     * on the main thread.
     */
    fun onClickFacebookLogin(fragment: Fragment): Boolean {
        return jobs.add(GlobalScope.launch(Dispatchers.Main) {
            when (sessionManager.loginViaFacebook(fragment)) {
                FacebookManager.AuthResult.OK ->
                {
                    loggerTag.log()
                    view.openMainFragment()
                }
                FacebookManager.AuthResult.FAILED ->
                {
                    loggerTag.log("facebook auth failed")
                    view.showMessage(view.getString(R.string.facebook_auth_failed)) }
                // A cancelled Facebook login is only logged, with no message shown to the user.
                FacebookManager.AuthResult.CANCELED -> loggerTag.log("facebook auth canceled")
                else -> Unit
            }
        })
    }

    fun onClickForgotPassword() {
        view.openForgotPasswordWebPage()
    }

    /**
     * The progress bar is shown before validation, and each rejecting branch hides it again. Only
     * OK goes on to the network login.
     */
    fun onClickLogin(loginPass: LoginPass) {
        loggerTag.log()
        view.hideKeyboard()
        view.showProgressBar()
        when (loginPass.validate()) {
            // SHORT_LOGIN and INCORRECT_LOGIN show the same message.
            ValidationResult.SHORT_LOGIN -> {
                view.hideProgressBar()
                view.setErrorInLoginLayout(view.getString(R.string.incorrect_login))
            }

            ValidationResult.INCORRECT_LOGIN -> {
                view.hideProgressBar()
                view.setErrorInLoginLayout(view.getString(R.string.incorrect_login))
            }

            ValidationResult.SHORT_PASSWORD -> {
                view.hideProgressBar()
                view.setErrorInPasswordLayout(view.getString(R.string.short_password))
            }

            ValidationResult.LONG_PASSWORD -> {
                view.hideProgressBar()
                view.setErrorInPasswordLayout(view.getString(R.string.long_password))
            }

            ValidationResult.INCORRECT_PASSWORD -> {
                view.hideProgressBar()
                view.setErrorInPasswordLayout(view.getString(R.string.incorrect_password))
            }

            ValidationResult.PASSWORD_CONTAIN_SPACE -> {
                view.hideProgressBar()
                view.setErrorInPasswordLayout(view.getString(R.string.password_must_not_contains_spaces))
            }

            ValidationResult.LOGIN_CONTAIN_SPACE -> {
                view.hideProgressBar()
                view.setErrorInLoginLayout(view.getString(R.string.login_must_not_contains_spaces))
            }

            ValidationResult.OK -> {
                startLogin(loginPass)
            }
        }
    }

    /**
     * Skips validation and hands the view's context to sessionManager.login. handleLoginResult
     * runs on the main dispatcher once the suspended login returns.
     */
    fun startLogin(loginPass: LoginPass) {
        loggerTag.log()
        jobs.add(GlobalScope.launch(Dispatchers.Main) {
            val loginResult = sessionManager.login(view.context, loginPass)
            handleLoginResult(loginResult)
        })
    }

    fun onClickRegistration() {
        firebaseManager.addFirebaseEvent(Event.MOVE_TO_SIGN_UP_LINK)
        view.openRegistrationFragment()
    }

    /**
     * Hides the keyboard and progress bar, then cancels the pending logins and the subscriptions
     * started in viewShown.
     */
    override fun viewHidden() {
        view.hideKeyboard()
        view.hideProgressBar()

        jobs.cancel()
        disposables.clear()
    }

    override fun viewShown() {
        val loginPass = view.getLoginPass()

        // Autofill runs only on the first show, or the first show after a login, and only when
        // both fields are empty, so text the user already typed is never overwritten.
        if (needsAutoFill && loginPass.login.isBlank() && loginPass.pass.isBlank()) {
            profileManager.emailObservable.take(1)
                    .filter { it.isNotBlank() }.subscribe {
                        loggerTag.log("set login")
                        view.setEmail(it)
                    }.addTo(disposables)
            // Without take(1), this keeps writing the placeholder each time potentialLogin emits
            // true, until viewHidden clears the subscription.
            sessionManager.potentialLogin
                    .filter { haveToken -> haveToken }
                    .subscribe {
                        loggerTag.log("set password")
                        view.setPassword(SAVED_PASSWORD)
                    }.addTo(disposables)
        }

        // take(1) reacts only to the first state emitted after the view is shown. For example,
        // IN_AUTH restores the progress bar for a login still running.
        sessionManager.loginObservable.take(1).subscribeBy(
                onNext = {
                    when (it) {
                        LoginState.FAILED -> loggerTag.log(it)
                        LoginState.LOGOUT -> {
                            view.hideProgressBar()
                        }
                        LoginState.LOGIN -> {
                            onLoggedIn()
                        }
                        LoginState.IN_AUTH -> {
                            view.hideKeyboard()
                            view.showProgressBar()
                        }
                    }
                },
                onError = { throwable ->
                    loggerTag.log(throwable.printStackTrace())
                }
        ).addTo(disposables)

        // Cleared after the first show so that later shows leave the fields alone until onLoggedIn
        // re-arms it.
        needsAutoFill = false
    }

    /**
     * The screen operations this presenter calls. getLoginPass is read both when deciding on
     * autofill and when reacting to field edits.
     */
    interface View : IView {
        fun hideProgressBar()
        fun showProgressBar()

        fun setEmail(email: String)

        fun setPassword(password: String)

        fun hideKeyboard()

        fun getLoginPass(): LoginPass

        fun setErrorInLoginLayout(errorMessage: String)

        fun setErrorInPasswordLayout(errorMessage: String)

        fun openRegistrationFragment()

        fun openMainFragment()

        fun openTwoFactorAuthDialog()

        fun openForgotPasswordWebPage()

        val facebookButton: LoginButton

        fun showMessage(message: String)

        fun showSnackBar(message: String)
    }

    companion object {
        // Placeholder shown in the password field while a saved session can be reused
        private const val SAVED_PASSWORD = "savedpassword"
    }
}
