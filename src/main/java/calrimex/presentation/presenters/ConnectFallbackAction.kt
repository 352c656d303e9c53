package calrimex.presentation.presenters

import calrimex.domain.managers.ViewportManager

class ConnectFallbackAction(private val consumer: StateProgressConsumer, state: ViewportManager.State): ()->Unit {

    override fun invoke() {
        // One dialog choice shows the message dialog for the consumer's code, the other stops the
        // session.
        consumer.presenter.showFinishSessionDialog({ consumer.presenter.showMessageDialog(consumer.code) }, { consumer.presenter.stopSession() })
    }
}
