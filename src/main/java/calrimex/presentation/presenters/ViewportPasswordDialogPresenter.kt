/*
 * Presents the password prompt for a viewport session: the entered password goes to
 * viewportManager.sendPassword in a main-thread coroutine, and the result either closes the dialog
 * as successful or shows an error text. While shown, a state subscription closes it as
 * unsuccessful on disconnect or failure. viewHidden cancels any pending send, drops the state
 * subscription and hides the keyboard.
 */
package calrimex.presentation.presenters

import calrimex.R
import calrimex.domain.managers.ViewportManager
import calrimex.presentation.views.IView
import calrimex.util.coroutines.CompositeJob
import calrimex.util.logger.DLogger
import calrimex.util.logger.DLoggerWrapper
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ViewportPasswordDialogPresenter(
    val viewportManager: ViewportManager,
    val view: View
) : IPresenter, DLoggerWrapper {

    private val jobs = CompositeJob()
    private val disposables = CompositeDisposable()

    fun onCancel() = viewportManager.onCancelPassword()

    fun onClickConnectionButton(password: String) {
        // The progress bar appears before the coroutine starts and is hidden only after
        // sendPassword returns, so a send cancelled by viewHidden skips hideProgressBar.
        view.showProgressBar()
        jobs.add(GlobalScope.launch(Dispatchers.Main) {
            val result = viewportManager.sendPassword(password)
            view.hideProgressBar()
            val tag = loggerTag
            if (isDebugEnabled) {
                DLogger.d(tag, "onClickConnectionButton -> result: $result")
            }
            when (result) {
                ViewportManager.PasswordResult.OK -> view.close(true)
                ViewportManager.PasswordResult.FAILED -> view.setError(view.getString(R.string.wrong_session_password))
                ViewportManager.PasswordResult.ERROR -> view.setError(view.getString(R.string.external_error))
            }
        })
    }

    override fun viewHidden() {
        jobs.cancel()
        // Clearing rather than disposing keeps the composite usable, so the next viewShown can add
        // a new state subscription.
        disposables.clear()
        view.hideKeyboard()
    }

    /**
     * Only DISCONNECT or FAILED closes the dialog, as an unsuccessful close. This subscription
     * lives in disposables, which viewHidden clears.
     */
    override fun viewShown() {
        disposables.add(viewportManager.stateObservable
            .filter { state ->
                state == ViewportManager.State.DISCONNECT || state == ViewportManager.State.FAILED
            }
            .subscribe { view.close(false) })
    }

    interface View : IView {
        fun showProgressBar()

        fun hideProgressBar()

        fun setError(message: String)

        fun close(isSuccessful: Boolean = false)

        fun hideKeyboard()
    }

}
