/*
 * Tracks which screen is showing and the device orientation, publishing each through RxJava
 * behavior subjects. Callers push screens with setScreen and forward configuration changes to
 * onConfigurationChanged, while screenObservable subscribers receive the latest screen on
 * subscribing, then every later push.
 */
package calrimex.presentation.managers

import android.content.res.Configuration

import calrimex.presentation.util.Orientation
import calrimex.presentation.util.getOrientation
import calrimex.util.logger.DLogger
import calrimex.util.logger.DLoggerWrapper

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class ScreenManager : DLoggerWrapper {

    /**
     * A behavior subject replays its latest screen to each new subscriber; before the first
     * setScreen call, subscribers receive nothing.
     */
    private val screenSubject: BehaviorSubject<ShowingScreen> = BehaviorSubject.create<ShowingScreen>()
    private val orientationSubject: BehaviorSubject<Orientation> = BehaviorSubject.create<Orientation>()

    private var currentOrientation: Orientation? = null

    /**
     * Stays null until the first onConfigurationChanged call.
     */
    val orientation: Orientation?
        get() = currentOrientation

    val screenObservable: Observable<ShowingScreen>
        get() = screenSubject

    fun onConfigurationChanged(newConfig: Configuration) {
        val orientation =
            getOrientation(newConfig.orientation)

        // Subscribers are notified before currentOrientation is updated, so orientation read
        // from a synchronous subscriber returns the previous value.
        orientationSubject.onNext(orientation)
        currentOrientation = orientation
    }

    fun setScreen(screen: ShowingScreen) {
        val tag = loggerTag
        if (isDebugEnabled) {
            DLogger.d(tag, "push $screen")
        }
        // Repeated pushes of the same screen are not filtered out and reach subscribers again.
        screenSubject.onNext(screen)
    }

    enum class ShowingScreen {
        SPLASH,
        LOGIN,
        REGISTRATION,
        TWO_FACTORS_AUTH,
        CLIENTS,
        COMPUTERS,
        VIEWPORT,
        MAIN,
        UA_ADDITION_DIALOG,
        RD_CONNECTION_DIALOG,
        VIEWPORT_PASSWORD_REQUEST,
        RECONNECT_DIALOG,
        VIEWPORT_HELP_DIALOG,
        ABOUT_LICENSE_DIALOG
    }
}
