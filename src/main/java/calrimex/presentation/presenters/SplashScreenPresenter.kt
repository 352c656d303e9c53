/*
 * Drives a splash screen that logs in once the network is up and retries failed logins with a
 * growing delay. viewShown subscribes to connectivity changes: gaining a connection launches a
 * login coroutine, and losing it cancels every job, resets the retry state and shows a persistent
 * snackbar. The login coroutine opens the main or login screen depending on the result, or on
 * socket and server errors shows a counted progress message and schedules another attempt.
 * viewShown must run before viewHidden, because it creates the lateinit disposable that viewHidden
 * disposes.
 */
package calrimex.presentation.presenters

import calrimex.R
import calrimex.domain.managers.NetworkConnectivityManager
import calrimex.domain.managers.SessionManager
import calrimex.presentation.views.IView
import calrimex.util.coroutines.CompositeJob
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.logger.tv
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashScreenPresenter(
        private val sessionManager: SessionManager,
        private val networkConnectivityManager: NetworkConnectivityManager,
        private val view: View
): IPresenter, DLoggerWrapper {
	private lateinit var compositeDisposable: CompositeDisposable
	/**
	 * Read into the message before it is incremented, so the first progress message shows (2), the
	 * next (3).
	 */
	private var retryCount = 2
	private var retryDelaySeconds = 1L // Increase by 5 seconds to max 31 sec
	private val coroutineJobs=CompositeJob()
	/**
	 * True while the cancellable snackbar is up, so later attempts only update its text and a
	 * connectivity event does not start a second login alongside pending retries.
	 */
	private var reconnectProgressShowed = false
	private var reconnectJob: Job? = null

	private fun resetRetryState()
	{
		retryCount = 2
		retryDelaySeconds = 1L
	}

	private fun cancelReconnect(resetCounter: Boolean = false)
	{
		reconnectJob?.cancel()
		if (resetCounter)
		{
			resetRetryState()
		}
		reconnectProgressShowed = false
	}

	private fun showConnectionProgress()
	{
		view.showProgressBar()
		val message = "${view.getString(R.string.connection)} ($retryCount)"
		retryCount++
		if (!reconnectProgressShowed)
		{
			reconnectProgressShowed = true
			// The cancel action stops the pending retry without resetting retryCount or
			// retryDelaySeconds.
			view.showSnackBarWithAction(message,view.getString(R.string.cancel)){
				view.openLoginFragment()
				cancelReconnect()
			}
		}
		else
		{
			view.setMessage(message)
		}
	}

	private fun startReconnect()
	{
		// Tracked in coroutineJobs so that viewHidden and connectivity changes can cancel it.
		coroutineJobs.add(GlobalScope.launch {
			loginCoroutine(view)
		})
	}

	private fun increaseRetryDelay()
	{
		// Delays run 1, 6, 11, 16, 21, 26, 31 and then stay at 31, since 31 is not below 31.
		if (retryDelaySeconds < 31)
		{
			retryDelaySeconds += 5
		}
	}

	override val isHashCodePrint: Boolean
		get() = true

	override fun viewShown() {
		compositeDisposable=CompositeDisposable()
		// Handling runs on one single-threaded scheduler, and distinctUntilChanged lets only
		// connected/disconnected transitions through.
		compositeDisposable.add(networkConnectivityManager.connectionObservable.observeOn(Schedulers.single()).map (ConnectionTypeMapper).distinctUntilChanged().subscribe{ connectivity->
			with (view) {
				if (connectivity) {
					if (!reconnectProgressShowed) {
						coroutineJobs.cancel()
						showProgressBar()
						startReconnect()
						closeSnackBar()
					}
				}
				else
				{
					coroutineJobs.cancel()
					hideProgressBar()
					cancelReconnect(true)
					showSnackBarIndefinite(getString(R.string.check_connection))
				}
			}

		})
		// cancelReconnect clears the flag, so showConnectionProgress shows the snackbar again for
		// the view now on screen, and the retry loop that viewHidden cancelled starts again.
		if (reconnectProgressShowed)
		{
			cancelReconnect()
			showConnectionProgress()
			startReconnect()
		}
	}
	override fun viewHidden() {
		tv("View hidden")
		view.closeSnackBar()
		coroutineJobs.cancel()
		compositeDisposable.dispose()
	}

	private suspend fun CoroutineScope.loginCoroutine(view: View) {
		tv("Login coroutine start")
		val result = sessionManager.tryLogin()
		loggerContext.tv("Login coroutine: $result")
		when (result) {
			SessionManager.LoginResult.LOGIN_SUCCESSFUL -> {
				view.closeSnackBar()
				view.openMainFragment()
				// Clears the progress flag only; retryCount keeps its value.
				cancelReconnect()
				retryDelaySeconds = 1L
			}
			SessionManager.LoginResult.SOCKET_EXCEPTION -> {
				showConnectionProgress()
				// The retry is a child of the login coroutine's scope; after waiting it grows the
				// delay and launches a fresh login, so waits go 1s, 6s, 11s and so on.
				reconnectJob = launch {
					delay(retryDelaySeconds * 1000) // seconds -> milliseconds
					increaseRetryDelay()
					startReconnect()
				}
				coroutineJobs.add(reconnectJob!!)
			}
			SessionManager.LoginResult.SERVER_UNAVAILABLE -> {
				showConnectionProgress()
				reconnectJob = launch {
					delay(retryDelaySeconds * 1000) // seconds -> milliseconds
					increaseRetryDelay()
					startReconnect()
				}
				coroutineJobs.add(reconnectJob!!)
			}
			SessionManager.LoginResult.NETWORK_DISABLED -> {
				// None connection state will be handled by network observable
			}
				else -> {
					// Any other result sends the user to the login screen.
					retryDelaySeconds = 1L
					view.openLoginFragment()
				}

		}
	}

	private object ConnectionTypeMapper : Function<NetworkConnectivityManager.ConnectionInfo, Boolean>{
		override fun apply(it: NetworkConnectivityManager.ConnectionInfo): Boolean {
			// A connection type of -1 maps to disconnected, and anything else maps to connected.
			return it.connectionType!=-1
		}
	}
	interface View: IView
	{
		fun showProgressBar()
		fun hideProgressBar()
		fun closeSnackBar()
		fun showSnackBarIndefinite(message: String)
		fun showSnackBarWithAction(message: String, buttonName: String, action: (android.view.View?) -> Unit)
		fun openMainFragment()
		fun openLoginFragment()
		fun setMessage(message: String)
	}

}
