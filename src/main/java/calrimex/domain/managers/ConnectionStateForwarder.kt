package calrimex.domain.managers

import calrimex.data.websocket.WebSocketChannel
import io.reactivex.subjects.BehaviorSubject

class ConnectionStateForwarder(
    private val subject: BehaviorSubject<WebSocketChannel.ConnectionState>
) : (WebSocketChannel.ConnectionState) -> Unit {
    /**
     * The subject keeps the last value, so late subscribers still get the current connection
     * state.
     */
    fun forwardState(state: WebSocketChannel.ConnectionState) {
        subject.onNext(state)
    }

    override fun invoke(state: WebSocketChannel.ConnectionState) {
        forwardState(state)
    }
}
