/*
 * Presents a help dialog over a viewport: slide changes and closing are reported as Firebase
 * events, and the viewport is toggled whenever the dialog is shown or hidden. Each toggle takes
 * only the first state from stateObservable, pausing a RUNNING viewport and resuming a PAUSE one,
 * so showing and then hiding the dialog over a running viewport pauses it and then resumes it.
 * closeFragment logs, reports the event, disposes the subscriptions and asks the view to close.
 */
package calrimex.presentation.presenters

import calrimex.domain.managers.ViewportManager
import calrimex.presentation.managers.FirebaseManager
import calrimex.presentation.views.IView
import calrimex.util.logger.DLogger
import calrimex.util.logger.DLoggerWrapper
import io.reactivex.disposables.CompositeDisposable

class ViewportHelpDialogPresenter(
    private val viewportManager: ViewportManager,
    private val firebaseManager: FirebaseManager,
    private val view: View
) : IPresenter, DLoggerWrapper {

    private val disposables = CompositeDisposable()

    private fun pauseViewport() {
        val tag = loggerTag
        if (isDebugEnabled) {
            DLogger.d(tag, "pauseViewport")
        }
        viewportManager.onPause()
    }

    private fun resumeViewport() {
        val tag = loggerTag
        if (isDebugEnabled) {
            DLogger.d(tag, "resumeViewport")
        }
        viewportManager.onResume()
    }

    /**
     * Other states fall to the else branch and leave the viewport unchanged; take(1) ends each
     * subscription after one state, so repeated show and hide calls don't keep listening.
     */
    private fun observeViewportState() {
        disposables.add(viewportManager.stateObservable
            .take(1)
            .subscribe { state ->
                when (state) {
                    ViewportManager.State.PAUSE -> resumeViewport()
                    ViewportManager.State.RUNNING -> pauseViewport()
                    else -> Unit
                }
            })
    }

    fun closeFragment() {
        val tag = loggerTag
        if (isDebugEnabled) {
            DLogger.d(tag, "closeFragment")
        }
        firebaseManager.addFirebaseEvent(FirebaseManager.Event.CLOSE_HELP)
        disposables.dispose()
        view.close()
    }

    fun onNextSlide() {
        firebaseManager.addFirebaseEvent(FirebaseManager.Event.NEXT_HELP_SLIDE)
    }

    fun onPrevSlide() {
        firebaseManager.addFirebaseEvent(FirebaseManager.Event.PREV_HELP_SLIDE)
    }

    override fun viewHidden() {
        observeViewportState()
    }

    override fun viewShown() {
        observeViewportState()
    }

    interface View : IView {
        fun close()
    }

}
