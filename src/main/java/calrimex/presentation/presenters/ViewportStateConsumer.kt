/*
 * Reacts to each viewport state: RESUMED resumes the manager and hides the progress bar, RECONNECT
 * shows a progress message whose disconnect button calls presenter.stopSession, and other states
 * only read manager properties.
 */
package calrimex.presentation.presenters

import calrimex.R
import calrimex.domain.managers.ViewportManager
import io.reactivex.functions.Consumer

class ViewportStateConsumer(private val manager: ViewportManager,
                            private val presenter: ViewportPresenter): Consumer<ViewportManager.State> {

    override fun accept(state: ViewportManager.State?) {
        // A null state matches no enum branch and falls to else.
        when (state) {
            ViewportManager.State.RESUMED -> {
                manager.onResume()
                presenter.view.hideProgressBar()
            }
            ViewportManager.State.RECONNECT -> presenter.view.showProgressBarWithMessage(
                "Ooops! Remote machine is  not responding... We are trying to reconnect",
                presenter.view.getString(R.string.disconnect),
                { presenter.stopSession() })
            else -> {
                // other states only query the logger settings, nothing is written
                manager.loggerTag
                manager.isDebugEnabled
            }
        }
    }
}
