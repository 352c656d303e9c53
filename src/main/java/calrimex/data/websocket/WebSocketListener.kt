/*
 * Builds an OkHttp WebSocketListener from lambdas, one per socket event, each defaulting to a
 * no-op. The returned object forwards each callback to its matching lambda, so callers pass only
 * the events they handle.
 */
package calrimex.data.websocket

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

@Deprecated("Unused")
fun webSocketListener(
    _onOpen: (WebSocket, Response) -> Unit = {_, _ ->},
    _onMessage: (WebSocket, String) -> Unit = {_, _ ->},
    _onBinaryMessage: (WebSocket, ByteString) -> Unit = {_, _ ->},
    _onClosing: (WebSocket, Int, String) -> Unit = {_, _, _ ->},
    _onClosed: (WebSocket, Int, String) -> Unit = {_, _, _ ->},
    _onFailure: (WebSocket, Throwable, Response?) -> Unit = {_, _, _ ->},
): WebSocketListener {
    return object: WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            _onOpen(webSocket, response)
        }

        /**
         * A null text payload is dropped rather than forwarded, so _onMessage only receives
         * non-null strings; binary frames below follow the same rule.
         */
        override fun onMessage(webSocket: WebSocket, text: String?) {
            if(text != null)
                _onMessage(webSocket, text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString?) {
            if(bytes != null)
                _onBinaryMessage(webSocket, bytes)
        }

        /**
         * A null close reason reaches _onClosing as an empty string.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String?) =
            _onClosing(webSocket, code, reason ?: "")

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
            _onClosed(webSocket, code, reason)

        /**
         * The response may be null here and is passed through unchanged.
         */
        override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) =
            _onFailure(webSocket, throwable, response)
    }
}
