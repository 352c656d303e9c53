/*
 * Builds every application manager once and wires them together in dependency order. Shared
 * managers such as NetworkManager, SessionManager and PreferencesManager are passed to the
 * managers built after them, and some are exposed to callers as public vals. After construction,
 * callers go through this class to forward Android callbacks (activity results, configuration
 * changes), to signal application close, and to pair login subscriptions with their release. The
 * viewport delegate sends invalid states back here to logout, and uiRouter stays unset until
 * initUiRouter supplies a FragmentManager.
 */
package calrimex.presentation.managers

import android.content.Context
import android.content.Intent
import android.content.res.Configuration

import androidx.fragment.app.FragmentManager

import com.facebook.CallbackManager
import com.facebook.login.LoginManager

import calrimex.CalriMexApplication
import calrimex.R
import calrimex.domain.managers.ApplicationManager
import calrimex.domain.managers.BootstrapManager
import calrimex.domain.managers.CookieManager
import calrimex.domain.managers.DataManager
import calrimex.domain.managers.DeviceManager
import calrimex.domain.managers.FacebookManager
import calrimex.domain.managers.NetworkConnectivityManager
import calrimex.domain.managers.NetworkManager
import calrimex.domain.managers.PreferencesManager
import calrimex.domain.managers.ProfileManager
import calrimex.domain.managers.SafetyManager
import calrimex.domain.managers.SessionManager
import calrimex.domain.managers.ViewportManager
import calrimex.presentation.util.Orientation
import calrimex.util.logger.DLogger
import calrimex.util.logger.DLoggerWrapper

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class CalriMexManager(context: Context) : DLoggerWrapper {

	// region Variables
	val applicationCloseObservable: Observable<Boolean>
	    get() = applicationCloseSubject

	/**
	 * A PublishSubject does not replay, so a subscriber that attaches after closeApplication has
	 * fired never sees that emission. It is initialized before the init block runs, so
	 * NetworkManager gets a live subject.
	 */
	private val applicationCloseSubject = PublishSubject.create<Boolean>()

	/**
	 * Stays unset until initUiRouter runs; reading it earlier throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var uiRouter: UiRouter

	private val bootstrapManager: BootstrapManager
	val networkConnectivityManager: NetworkConnectivityManager
	val preferencesManager: PreferencesManager
	val deviceManager: DeviceManager
	val firebaseManager: FirebaseManager
	private val safetyManager: SafetyManager
	private val applicationManager: ApplicationManager
	private val cookieManager: CookieManager
	private val networkManager: NetworkManager
	private val facebookManager: FacebookManager
	val sessionManager: SessionManager
	val dataManager: DataManager
	val profileManager: ProfileManager
	private val screenManager: ScreenManager
	val viewportManager: ViewportManager
	val optionsMenuManager: OptionsMenuManager
	val keyboardManager: KeyboardManager
	val permissionsManager: PermissionsManager
	// endregion

	init {

		// Each manager receives only managers assigned above it. Moving a constructor below one of
		// its users would read an unassigned val, which Kotlin rejects at compile time.
		bootstrapManager = BootstrapManager()
		networkConnectivityManager = NetworkConnectivityManager(context)

		preferencesManager = PreferencesManager(object : PreferencesManager.Delegate {

			// Resolved from CalriMexApplication on every read rather than from the constructor's
			// context.
			override val context: Context
				get() = CalriMexApplication.context
		})

		deviceManager = DeviceManager(preferencesManager)
		firebaseManager = FirebaseManager()
		safetyManager = SafetyManager()
		applicationManager = ApplicationManager(this.deviceManager, context)
		cookieManager = CookieManager(preferencesManager)

		networkManager = NetworkManager(
			this.bootstrapManager,
			this.networkConnectivityManager,
			this.deviceManager,
			this.applicationManager,
			this.applicationCloseObservable,
			this.preferencesManager,
			cookieManager,
			context.resources.getBoolean(R.bool.is_release_server),
			context.resources.getString(R.string.server_type))

		facebookManager = FacebookManager(this.networkManager, CallbackManager.Factory.create(), LoginManager.getInstance())
		sessionManager = SessionManager(this.facebookManager, this.networkManager, this.safetyManager, cookieManager)
		dataManager = DataManager(this.networkManager, this.sessionManager)
		profileManager = ProfileManager(this.networkManager, this.sessionManager, this.preferencesManager)
		screenManager = ScreenManager()

		// An invalid viewport state ends the session through this class's logout instead of being
		// resolved inside ViewportManager.
		viewportManager = ViewportManager(this.networkManager, this.applicationManager, this.screenManager, object : ViewportManager.Delegate {

			override fun onInvalidState() {
				this@CalriMexManager.logout()
			}
		})

		optionsMenuManager = OptionsMenuManager()

		keyboardManager = KeyboardManager(object : KeyboardManager.Delegate {

			override val context: Context
				get() = CalriMexApplication.context

			// Read on every access from screenManager, so it reflects the latest configuration
			// passed to onConfigurationChanged.
			override val orientation: Orientation?
				get() = screenManager.orientation
		})

		permissionsManager = PermissionsManager()
	}

	// region Public Functions
	fun closeApplication() {

		applicationCloseSubject.onNext(true)
	}

	/**
	 * Call this with the activity's FragmentManager before anything reads uiRouter. Calling it
	 * again replaces the stored router with a new one.
	 */
	fun initUiRouter(supportFragmentManager: FragmentManager, delegate: UiRouter.Delegate): UiRouter {

		uiRouter = UiRouter(supportFragmentManager, this.networkManager, this.screenManager, delegate)

		return uiRouter
	}

	/**
	 * Reached both from callers and from the viewport delegate's onInvalidState. The session
	 * teardown itself is done by SessionManager.simpleLogout.
	 */
	fun logout() {

		loggerTag.apply {

			if (isDebugEnabled) DLogger
		}

		sessionManager.simpleLogout()
	}

	fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

		// Every result is forwarded whatever its requestCode, so the Facebook login flow can
		// complete. Any filtering by request code is left to FacebookManager.
		facebookManager.onActivityResult(requestCode, resultCode, data)
	}

	fun onConfigurationChanged(newConfig: Configuration) {

		// Keeps ScreenManager's orientation current, and the KeyboardManager delegate reads it
		// from there.
		screenManager.onConfigurationChanged(newConfig)
	}

	/**
	 * Pair this with unsubscribeOnObservers, because both managers hold login subscriptions that
	 * should be released together.
	 */
	fun subscribeOnObservers() {

		this.sessionManager.subscribeOnLogin()
		this.profileManager.subscribeOnLoginObservable()
	}

	fun unsubscribeOnObservers() {

		this.sessionManager.unsubscribeOnLogin()
		this.profileManager.unsubscribeOnLoginObservable()
	}
	// endregion
}
