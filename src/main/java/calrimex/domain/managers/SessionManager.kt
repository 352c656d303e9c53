/*
 * Runs sign-in, registration, two-factor checks and sign-out against NetworkManager, and publishes
 * the session state as a LoginState stream. Server calls are suspend functions, while the
 * stored-token flag and the Google API token are Rx streams, so the code bridges the two with
 * suspendCoroutine or suspendCancellableCoroutine plus GlobalScope launches. A login first checks
 * for a stored token and validates it with getUserInfo; if there is no token it authenticates,
 * maps server errors to result enums and runs a captcha round when the server asks. The shared
 * state is loginSubject, the latest Google API token and logoutPending, and init wires the
 * start-up and update subscriptions.
 */
package calrimex.domain.managers

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import calrimex.data.common.response.IAsyncResponse
import calrimex.data.jsonrpc.errors.interfaces.IServerError
import calrimex.data.jsonrpc.handlers.GetUserInfoErrorHandler
import calrimex.data.jsonrpc.handlers.LoginErrorHandler
import calrimex.data.jsonrpc.handlers.RegistrationErrorHandler
import calrimex.data.jsonrpc.handlers.TwoFactorsAuthErrorHandler
import calrimex.domain.mapping.SessionManagerUpdateObservable
import calrimex.util.LoginPass
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.logger.logDebug
import calrimex.util.logger.logInfo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Cookie

/**
 * networkManager is also passed to subscribeToUpdates as a SessionManagerUpdateObservable, so it
 * must implement that type as well as handle the server calls.
 */
class SessionManager(
        private val facebookManager: FacebookManager,
        private val networkManager: NetworkManager,
        private val safetyManager: SafetyManager,
        private val cookieManager: CookieManager
) : DLoggerWrapper {

    /**
     * Holds the subscriptions to the cookie, Google token and server-logout streams from
     * networkManager.
     */
    private val sourceDisposables = CompositeDisposable()
    /**
     * Holds the start-up token check and the LOGOUT-to-Facebook link; unsubscribeOnLogin disposes
     * it, and RxJava disposes anything added to a disposed CompositeDisposable immediately.
     */
    private val loginDisposables = CompositeDisposable()
    /**
     * Collects the one-shot subscriptions made by onChangeLoginOrPassword.
     */
    private val logoutDisposables = CompositeDisposable()
    /**
     * A BehaviorSubject replays its latest value, so a captcha round uses the most recent token
     * pushed by googleAPITokenObservable or by clearGoogleApiToken.
     */
    private var googleApiTokenSubject: BehaviorSubject<String> = BehaviorSubject.create()
    /**
     * Once set by onChangeLoginOrPassword, potentialLogin reports false even when a token
     * exists. Nothing in this class sets it back to false.
     */
    private var logoutPending: Boolean = false

    /**
     * Replays the latest state to new subscribers; only setLoginState writes to it.
     */
    private val loginSubject: BehaviorSubject<LoginState> = BehaviorSubject.create()

    init {
        subscribeOnLogin()
        cookieManager.haveTokenOnStart
                .filter { !it }
                .subscribe { setLogoutState() }
                .addTo(loginDisposables)

        subscribeToUpdates(networkManager)
    }

    /**
     * Only final outcomes change the state: LOGIN_SUCCESSFUL becomes LOGIN, and a cancelled TFA, a
     * ban or a missing token become LOGOUT. Any other result gives null, which callers either skip
     * or, in login, replace with FAILED.
     */
    private fun toLoginState(result: LoginResult): LoginState? {
        logDebug("")
        return when (result) {
            LoginResult.TWO_FACTORS_AUTH_CANCELED,
            LoginResult.USER_IS_BANNED,
            LoginResult.TOKEN_NOT_FOUND ->
                LoginState.LOGOUT
            LoginResult.LOGIN_SUCCESSFUL ->
                LoginState.LOGIN
            else -> null
        }
    }
    private fun handleAutoLoginToken(response: IAsyncResponse<Boolean>): GetAutoLoginTokenResult {
        logDebug("")
        // Only a true result is OK; false, an error or no result is FAILED.
        return when (response.result) {
            true -> GetAutoLoginTokenResult.OK
            false -> GetAutoLoginTokenResult.FAILED
            else -> {
                logDebug("")
                GetAutoLoginTokenResult.FAILED
            }
        }
    }

    private fun getGoogleApiToken(): Single<String> {
        // take(1) emits the replayed token if one is set, or else waits for the next one; the ""
        // default applies only if the subject completes before emitting.
        return googleApiTokenSubject.take(1).single("")
    }

    /**
     * Reads potentialLogin once and validates the session with getUserInfo on a GlobalScope
     * coroutine. The caller gets the result through the continuation, and LOGIN or LOGOUT is
     * pushed afterwards when toLoginState maps the result.
     */
    private suspend fun checkPotentialLogin(enableTokenChecking: Boolean = false) : LoginResult  = suspendCancellableCoroutine { continuation ->
        logDebug("")
        potentialLogin
                .take(1)
                .subscribe {
                    when {
                        // With enableTokenChecking false the server is queried even without a
                        // token. With it true and no token, TOKEN_NOT_FOUND is returned with no
                        // network call.
                        it || !enableTokenChecking -> GlobalScope.launch {
                            try {
                                val response = networkManager.getUserInfo()
                                logDebug("5. Login observable: getUserInfo: response.hasError = ${response.hasError}")
                                val result : LoginResult = when {
                                    !response.hasError -> LoginResult.LOGIN_SUCCESSFUL
                                    else -> with(GetUserInfoErrorHandler.getUserInfoErrors) {
                                        when (response.error) {
                                            invalidState -> {
                                                // Clears the local session (and sets LOGOUT) before
                                                // reporting INVALID_STATE, which toLoginState maps
                                                // to null, so the LOGOUT stays.
                                                simpleLogout()
                                                LoginResult.INVALID_STATE
                                            }
                                            networkIsDisabledByUser -> LoginResult.NETWORK_DISABLED
                                            socketException -> LoginResult.SOCKET_EXCEPTION
                                            serverIsUnavailable -> LoginResult.SERVER_UNAVAILABLE
                                            else -> LoginResult.EXTERNAL_SERVER_ERROR
                                        }
                                    }
                                }
                                // Resumes before updating loginSubject, so the caller can see the
                                // result slightly before observers get the new state.
                                continuation.resume(result)
                                toLoginState(result)?.let { setLoginState(it) }
                            } catch (e: Throwable){
                                e.printStackTrace()
                                continuation.resume(LoginResult.SOCKET_EXCEPTION)
                            }
                        }
                        else -> {
                            logInfo("Have no token")
                            continuation.resume(LoginResult.TOKEN_NOT_FOUND)
                        }
                    }
                }
    }


    /**
     * Turns an auth or captcha response into a LoginResult. On direct success it runs
     * checkPotentialLogin to fetch user info and set LOGIN, but returns LOGIN_SUCCESSFUL whatever
     * that check gives. NEED_CAPTCHA suspends until a Google API token is available, then verifies
     * the captcha and sends it to the server.
     */
    private suspend fun handleLoginResponse(context: Context, loginPass: LoginPass, response: IAsyncResponse<out NetworkManager.AuthorizationReturnCodes>): LoginResult {
        return if (response.hasError) {
            with(LoginErrorHandler.loginErrors) {
                when (response.error) {
                    loginError -> LoginResult.WRONG_LOGIN_OR_PASSWORD
                    userIsBanned -> LoginResult.USER_IS_BANNED
                    invalidState -> {
                        LoginResult.INVALID_STATE.also { simpleLogout() }
                    }
                    socketException -> LoginResult.SOCKET_EXCEPTION
                    networkIsDisabledByUser -> LoginResult.NETWORK_DISABLED
                    externalDbError, externalError, externalUnknownError -> LoginResult.EXTERNAL_SERVER_ERROR
                    else -> LoginResult.EXTERNAL_SERVER_ERROR
                }
            }
        } else {
            // A successful response with a null result makes the whole function return
            // EXTERNAL_SERVER_ERROR.
            when (response.result ?: return LoginResult.EXTERNAL_SERVER_ERROR) {
                NetworkManager.AuthorizationReturnCodes.LOGIN_SUCCESSFUL -> {
                    checkPotentialLogin()
                    LoginResult.LOGIN_SUCCESSFUL
                }

                NetworkManager.AuthorizationReturnCodes.NEED_TWO_FACTORS_AUTH -> LoginResult.NEED_TWO_FACTORS_AUTH

                NetworkManager.AuthorizationReturnCodes.NEED_CAPTCHA -> suspendCancellableCoroutine { continuation ->
                    getGoogleApiToken().subscribe { token ->
                        GlobalScope.launch {
                            val result = safetyManager.verifyWithCaptcha(context, token)
                            val captchaResult : LoginResult = when {
                                // Both an OK verdict and a non-blank token are required; a blank
                                // token with OK still counts as GOOGLE_AUTH_FAILED.
                                result.result != SafetyManager.ReCaptchaResult.CaptchaResult.OK || result.token.isBlank() -> {
                                    logInfo("CAPTCHA verification failed")
                                    LoginResult.GOOGLE_AUTH_FAILED
                                }
                                else -> {
                                    val authResponse = networkManager.successCaptcha(result.token, loginPass)
                                    when {
                                        authResponse.hasError -> {
                                            // The response carries an error here, so the recursive
                                            // call only runs the error mapping and never starts a
                                            // second captcha round.
                                            handleLoginResponse(context, loginPass, authResponse)
                                        }
                                        else -> {
                                            // After captcha success the result is the outcome of
                                            // the user-info check, so a failure there (for example
                                            // SERVER_UNAVAILABLE) is returned instead of
                                            // LOGIN_SUCCESSFUL.
                                            checkPotentialLogin()
                                        }
                                    }
                                }
                            }
                            continuation.resume(captchaResult)
                            toLoginState(captchaResult)?.let {
                                // toLoginState returns only LOGIN, LOGOUT or null, so this check
                                // lets every non-null state through.
                                if (it != LoginState.FAILED) {
                                    setLoginState(it)
                                }
                            }
                        }
                        logDebug("token received")
                    }
                }
                else -> LoginResult.EXTERNAL_SERVER_ERROR
            }
        }
    }

    /**
     * Mirrors handleLoginResponse for registration. Known external failures become EXTERNAL_ERROR,
     * while unrecognised codes are logged and become INTERNAL_ERROR. The captcha path has the same
     * steps, but here success is always reported as REGISTRATION_SUCCESSFUL.
     */
    private suspend fun handleRegistrationResponse(context: Context, loginPass: LoginPass, response: IAsyncResponse<out NetworkManager.AuthorizationReturnCodes>): RegistrationResult {
        logDebug("")
        return if (response.hasError) {
            with(RegistrationErrorHandler.registryErrors) {
                when (response.error) {
                    timeout -> RegistrationResult.TIMEOUT
                    registryError -> RegistrationResult.THIS_EMAIL_ALREADY_EXIST
                    invalidState -> RegistrationResult.INCORRECT_STATE
                    badParams -> RegistrationResult.WRONG_EMAIL_FORMAT
                    socketException -> RegistrationResult.SOCKET_EXCEPTION
                    networkIsDisabledByUser -> RegistrationResult.NETWORK_DISABLED
                    externalDbError, externalError, externalUnknownError -> RegistrationResult.EXTERNAL_ERROR
                    else -> {
                        logInfo("unknown error: ${response.error?.name}")
                        RegistrationResult.INTERNAL_ERROR
                    }
                }
            }
        } else {
            when (response.result ?: return RegistrationResult.EXTERNAL_ERROR) {
                NetworkManager.AuthorizationReturnCodes.LOGIN_SUCCESSFUL -> {
                    // The user-info check runs for its side effect of setting LOGIN; its result is
                    // not used.
                    checkPotentialLogin(false)
                    RegistrationResult.REGISTRATION_SUCCESSFUL
                }
                NetworkManager.AuthorizationReturnCodes.NEED_CAPTCHA -> suspendCancellableCoroutine { continuation ->
                    getGoogleApiToken().subscribe { token ->
                        GlobalScope.launch {
                            val result = safetyManager.verifyWithCaptcha(context, token)
                            val captchaResult : RegistrationResult = when {
                                result.result != SafetyManager.ReCaptchaResult.CaptchaResult.OK || result.token.isBlank() -> RegistrationResult.GOOGLE_AUTH_FAILED
                                else -> {
                                    val authResponse = networkManager.successCaptcha(result.token, loginPass)
                                    when {
                                        authResponse.hasError -> {
                                            handleRegistrationResponse(context, loginPass, authResponse)
                                        }
                                        else -> {
                                            checkPotentialLogin(false)
                                            RegistrationResult.REGISTRATION_SUCCESSFUL
                                        }
                                    }
                                }
                            }
                            continuation.resume(captchaResult)
                        }
                        logDebug("token received")
                    }
                }
                else -> RegistrationResult.EXTERNAL_ERROR
            }
        }
    }

    val authorizationTokenObservable: Observable<String> get() = networkManager.authorizationTokenObservable

    /**
     * Runs the request on GlobalScope and reduces the response to OK only when the server returned
     * true.
     */
    suspend fun getDisposableToken(): GetAutoLoginTokenResult = suspendCoroutine { continuation ->
        GlobalScope.launch {
            continuation.resume(handleAutoLoginToken(networkManager.getAutoLoginToken()))
        }
    }

    /**
     * Consecutive equal states are dropped, so setting LOGOUT twice in a row notifies observers
     * once.
     */
    val loginObservable: Observable<LoginState> get() = loginSubject.distinctUntilChanged()

    /**
     * Takes only the first haveTokenOnStart value and reads logoutPending at emission time. For
     * example, a stored token with logoutPending true gives false.
     */
    val potentialLogin: Observable<Boolean>
        get() = cookieManager.haveTokenOnStart
                .map { it && !logoutPending }
                .take(1)

    private fun clearGoogleApiToken() {
        logDebug("")
        setGoogleApiToken("")
    }


    /**
     * Passes cookies from the update stream to networkManager.
     */
    private fun setCookie(cookie: List<Cookie>) {
        logDebug("")
        networkManager.setCookie(cookie = cookie)
    }

    private fun setGoogleApiToken(token: String) {
        googleApiTokenSubject.onNext(token)
    }

    private fun setLoginState(loginState: LoginState) {
        logDebug("")
        loginSubject.onNext(loginState)
    }
    private fun setLogoutState() {
        setLoginState(LoginState.LOGOUT)
    }

    /**
     * Sets IN_AUTH first so observers see progress. With a stored token it validates the session
     * first: network and server errors are returned as they are, and INVALID_STATE becomes
     * SESSION_EXPIRED. Other cases run full credential authentication.
     */
    suspend fun login(context: Context, loginPass: LoginPass): LoginResult = suspendCoroutine { continuation -> setLoginState(LoginState.IN_AUTH)
        potentialLogin.take(1).subscribe {
            GlobalScope.launch {
                val result = when {
                    !it -> {
                        logDebug("2. Login observable: hasCookie = false ")
                        handleLoginResponse(context, loginPass, networkManager.auth(loginPass))
                    }
                    else -> {
                        logDebug("2. Login observable: hasCookie = true ")
                        when (val checkResult = checkPotentialLogin(false)) {
                            LoginResult.LOGIN_SUCCESSFUL, LoginResult.SOCKET_EXCEPTION, LoginResult.NETWORK_DISABLED,
                            LoginResult.USER_IS_BANNED, LoginResult.EXTERNAL_SERVER_ERROR, LoginResult.SERVER_UNAVAILABLE -> {
                                checkResult
                            }
                            LoginResult.INVALID_STATE -> LoginResult.SESSION_EXPIRED
                            else -> handleLoginResponse(context, loginPass, networkManager.auth(loginPass))
                        }
                    }
                }
                continuation.resume(result)
                // Results with no state mapping become FAILED. For example,
                // WRONG_LOGIN_OR_PASSWORD gives FAILED, and SESSION_EXPIRED replaces the LOGOUT
                // set by simpleLogout with FAILED.
                setLoginState(toLoginState(result) ?: LoginState.FAILED)
            }
        }
    }

    /**
     * A non-OK Facebook result is returned as it is. On OK the session is validated so that LOGIN
     * can be published, but OK is returned whatever the check gives.
     */
    suspend fun loginViaFacebook(fragment: Fragment): FacebookManager.AuthResult = withContext(Dispatchers.Default) {
            val authResult = facebookManager.login(fragment)
            if (authResult != FacebookManager.AuthResult.OK) authResult
            else {
                checkPotentialLogin()
                authResult
            }
    }

    /**
     * Sets LOGOUT whether or not the server confirmed. FAILED covers both an error and a result
     * other than true, including null. It does not erase cookies; simpleLogout does that.
     */
    suspend fun logout(): LogoutResult {
        logDebug("")
        clearGoogleApiToken()
        val response = networkManager.logout()
        val result = when {
            response.hasError || response.result != true -> LogoutResult.FAILED
            else -> LogoutResult.OK
        }
        setLogoutState()
        return result
    }

    /**
     * A logout forced by the server erases the cookies and reconnects but does not touch
     * loginSubject.
     */
    private fun subscribeToUpdates(observable: SessionManagerUpdateObservable) {
        sourceDisposables.addAll(
                observable.cookieObservable.subscribe {  setCookie(it) },
                observable.googleAPITokenObservable.subscribe { setGoogleApiToken(it) },
                observable.logoutByServerObservable
                        .subscribe {
                            cookieManager.eraseCookie()
                            networkManager.reconnect()
                        }
        )
    }

    private fun logTfaError(error: IServerError?) { logInfo("Unknown Server error: ${error?.name}") }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        facebookManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs only when a token is present. logoutPending makes repeat calls launch at most one
     * logout and makes later potentialLogin reads report false.
     */
    fun onChangeLoginOrPassword() {
        logDebug("")
        potentialLogin
                .take(1)
                .filter { it }
                .subscribe {
                    // The flag blocks repeat calls from starting a second logout, and it stays set
                    // afterwards.
                    if (!logoutPending) {
                        logoutPending = true

                        GlobalScope.launch { logout() }
                    }
                }.addTo(logoutDisposables)
    }

    /**
     * Closing the TFA step drops the half-built session locally, with no server logout call.
     */
    fun onCloseTfaAuth() {
        logDebug("")
        simpleLogout()
    }

    suspend fun registration(context: Context, loginPass: LoginPass): RegistrationResult {
        val response = networkManager.registration(loginPass)
        return handleRegistrationResponse(context, loginPass, response)
    }

    /**
     * Local-only logout. The state is published first, so the LOGOUT observer (Facebook logout)
     * runs before the token and cookies are cleared and the connection is reset.
     */
    fun simpleLogout() {
        logDebug("")
        setLogoutState()
        clearGoogleApiToken()
        cookieManager.eraseCookie()
        networkManager.reconnect()
    }



    /**
     * Each call adds another subscription. Every change to LOGOUT signs out of Facebook, including
     * the LOGOUT set at start-up when there is no token.
     */
    fun subscribeOnLogin() {
        loginDisposables.addAll(loginObservable
                .distinctUntilChanged()
                .filter { state -> state == LoginState.LOGOUT }
                .subscribe { facebookManager.logout() }
        )
    }

    /**
     * Defaults to token checking, so without a stored token it returns TOKEN_NOT_FOUND with no
     * server call.
     */
    suspend fun tryLogin(enableTokenChecking: Boolean = true) : LoginResult {
        return checkPotentialLogin(enableTokenChecking)
    }

    /**
     * Maps the verification response. invalidState and userIsNotSet also clear the local session,
     * and any result other than LOGIN_SUCCESSFUL counts as EXTERNAL_SERVER_ERROR.
     */
    suspend fun twoFactorsAuth(passCode: String): TFAResult {
        val response = networkManager.verifyThroughGoogleAuth(passCode)
        return when {
            response.hasError -> with(TwoFactorsAuthErrorHandler.twoFactorsAuthErrors) {
                when (response.error) {
                    loginError -> TFAResult.INVALID_PASS_CODE
                    invalidState,
                    userIsNotSet -> {
                        simpleLogout()
                        TFAResult.INVALID_STATE
                    }
                    externalDbError, externalError, externalUnknownError -> TFAResult.EXTERNAL_SERVER_ERROR
                    socketException -> TFAResult.SOCKET_EXCEPTION
                    networkIsDisabledByUser -> TFAResult.NETWORK_DISABLED
                    else -> {
                        logTfaError(response.error)
                        TFAResult.EXTERNAL_SERVER_ERROR
                    }
                }
            }
            else -> when (response.result) {
                NetworkManager.AuthorizationReturnCodes.LOGIN_SUCCESSFUL -> {
                    // Run to fetch user info and publish LOGIN; its result does not change the
                    // returned value.
                    checkPotentialLogin(false)
                    TFAResult.VERIFICATION_SUCCESSFUL
                }
                else -> TFAResult.EXTERNAL_SERVER_ERROR
            }
        }
    }

    /**
     * After this the start-up token check and the Facebook logout link stop, and loginDisposables
     * cannot take new subscriptions.
     */
    fun unsubscribeOnLogin() {
        loginDisposables.dispose()
    }

    enum class GetAutoLoginTokenResult {
        OK,
        FAILED
    }

    enum class LoginResult {
        TOKEN_NOT_FOUND,
        LOGIN_SUCCESSFUL,
        NEED_TWO_FACTORS_AUTH,
        TWO_FACTORS_AUTH_CANCELED,
        EXTERNAL_SERVER_ERROR,
        TIMEOUT,
        WRONG_LOGIN_OR_PASSWORD,
        USER_IS_BANNED,
        SESSION_EXPIRED,
        SOCKET_EXCEPTION,
        SERVER_UNAVAILABLE,
        GOOGLE_AUTH_FAILED,
        INVALID_STATE,
        NETWORK_DISABLED
    }

    enum class LogoutResult {
        OK,
        FAILED
    }

    /**
     * IN_AUTH and FAILED are set only by login; the other paths publish only LOGIN or LOGOUT.
     */
    enum class LoginState {
        LOGOUT,
        LOGIN,
        IN_AUTH,
        FAILED
    }

    enum class RegistrationResult {
        REGISTRATION_SUCCESSFUL,
        THIS_EMAIL_ALREADY_EXIST,
        GOOGLE_AUTH_FAILED, INCORRECT_STATE, TIMEOUT, EXTERNAL_ERROR, INTERNAL_ERROR, WRONG_EMAIL_FORMAT, SOCKET_EXCEPTION, NETWORK_DISABLED
    }

    enum class TFAResult {
        VERIFICATION_SUCCESSFUL,
        INVALID_PASS_CODE,
        EXTERNAL_SERVER_ERROR, INVALID_STATE, SOCKET_EXCEPTION, NETWORK_DISABLED
    }

    companion object {

        const val COOKIE = "cookie"
    }
}
