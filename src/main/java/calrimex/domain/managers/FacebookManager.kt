/*
 * Runs a Facebook login from a fragment as a suspending call and reports OK, FAILED or CANCELED
 * only after the app's backend has checked the Facebook token. login registers a callback on the
 * login manager and then starts the email permission request. The hosting screen must pass its
 * activity results to onActivityResult so the callback manager can deliver the outcome to that
 * callback. Backend subscriptions are collected in one composite disposable held by this object.
 */
package calrimex.domain.managers

import android.content.Intent

import androidx.fragment.app.Fragment

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class FacebookManager(
    private val networkManager: NetworkManager,
    private val callbackManager: CallbackManager,
    private val loginManager: LoginManager)
{
    /**
     * Only the email read permission is requested.
     */
    private val scopes = listOf("email")
    /**
     * Backend login subscriptions are added here so they stay referenced after onSuccess returns.
     */
    private val disposables = CompositeDisposable()

    /**
     * Suspends until one branch of the callback resumes it. The callback is registered before the
     * login request starts, so the outcome always has a listener.
     */
    suspend fun login(fragment: Fragment) = suspendCancellableCoroutine<AuthResult> { cont ->
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult>
        {
            override fun onSuccess(result: LoginResult?)
            {
                val accessToken = result?.accessToken
                // A success that carries no result or no access token counts as FAILED, since
                // there is no token to send to the backend.
                if (result == null || accessToken == null)
                {
                    cont.resume(AuthResult.FAILED)
                    return
                }

                // OK is reported only after the backend Facebook login succeeds, not when Facebook
                // alone reports success. An error reply arrives as a response, not as an error.
                val subscription = networkManager.rxLoginFacebook(accessToken.token).subscribe(
                    { response -> cont.resume(if (response.hasError) AuthResult.FAILED else AuthResult.OK) },
                    { error ->
                        error.printStackTrace()
                        cont.resume(AuthResult.FAILED)
                    })
                subscription.addTo(disposables)
            }

            override fun onCancel()
            {
                cont.resume(AuthResult.CANCELED)
            }

            override fun onError(error: FacebookException)
            {
                cont.resume(AuthResult.FAILED)
            }
        })

        // The result of this request reaches the callback only through onActivityResult below.
        loginManager.logInWithReadPermissions(fragment, scopes)
    }

    fun logout()
    {
        loginManager.logOut()
    }

    /**
     * Hands the activity result to the callback manager, which passes it to the callback
     * registered in login.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    enum class AuthResult { OK, FAILED, CANCELED }
}
