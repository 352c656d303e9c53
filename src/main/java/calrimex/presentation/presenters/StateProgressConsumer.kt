package calrimex.presentation.presenters

import androidx.annotation.StringRes

import calrimex.R
import calrimex.domain.managers.ViewportManager

import io.reactivex.functions.Consumer

/**
 * Shows the messageId progress message with a Disconnect button for each state it gets. The button
 * stops the session; on FAILED it asks first (ConnectFallbackAction).
 */
class StateProgressConsumer(val presenter: ViewportPresenter, @StringRes val messageId: Int) : Consumer<ViewportManager.State> {
    override fun accept(state: ViewportManager.State) {
        val action: () -> Unit = when (state) {
            ViewportManager.State.FAILED -> ConnectFallbackAction(this, state)
            else -> presenter::stopSession
        }
        presenter.view.showProgressBarWithMessage(
                presenter.view.getString(messageId),
                presenter.view.getString(R.string.disconnect),
                action)
    }
}
