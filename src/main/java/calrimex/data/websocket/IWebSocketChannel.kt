/*
 * Declares a WebSocket channel that adds Rx streams for connection status and incoming JSON with
 * binary data to OkHttp's WebSocket, along with explicit state setters and connect, reconnect and
 * disconnect controls.
 */
package calrimex.data.websocket

import android.net.Uri
import calrimex.data.websocket.WebSocketChannel.ConnectionState
import calrimex.domain.viewport.dataobject.JsonWithBinaryData
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.WebSocket

interface IWebSocketChannel : WebSocket {
    fun isConnectionObservable(): Observable<Boolean>
    val connectionStateObservable: Observable<ConnectionState>
    fun isConnected(): Single<Boolean>
    fun getUri(): Single<Uri>
    fun getSubProtocol(): Single<String>
    val observable: Observable<JsonWithBinaryData>
    fun connect()
    fun setOpenState()
    fun setCloseState()
    fun setFailState()
    val inConnection: Single<Boolean>
    fun setInConnectionState()
    fun rxSend(payload: String): Single<Boolean>
    fun reconnect()
    /**
     * The default close code 1000 is the normal-closure code defined by the WebSocket standard.
     */
    fun disconnect(closeCode: Int = 1000, reason: String = "Disconnect by user."): Boolean
    fun removeCookie()
}
