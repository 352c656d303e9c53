package calrimex.presentation.presenters

import calrimex.domain.managers.ViewportManager

class ConnectFallbackAction(private val consumer: StateProgressConsumer, state: ViewportManager.State): ()->Unit {

    override fun invoke() {
        // One dialog choice shows the consumer's message in a dialog, the other stops the
        // session.
        consumer.presenter.showFinishSessionDialog({ consumer.presenter.showMessageDialog(consumer.messageId) }, { consumer.presenter.stopSession() })
    }
}
