/*
 * Declares the commands for one viewport session: the suspend members wait for the server's reply,
 * and ViewportManager builds one implementation per connection and calls start before the repeated
 * update calls.
 */
package calrimex.data.viewport

import com.google.gson.JsonObject

import calrimex.data.websocket.IWebSocketChannel
import calrimex.domain.viewport.dataobject.JsonWithBinaryData
import calrimex.domain.viewport.dataobject.ViewportSessionDescription

import okhttp3.ResponseBody

/**
 * The viewport server's commands for one session; Lime sends them over HTTPS.
 */
interface LimeInterface {
    fun copypaste()
    fun download()
    fun fileselect()
    fun getSysInfoUrl(): String
    fun getWs(): IWebSocketChannel
    fun image()
    suspend fun pwd(password: String)
    suspend fun start(p2pSupport: Boolean): ViewportSessionDescription
    suspend fun sysinfo(): ResponseBody
    suspend fun update(json: JsonObject): JsonWithBinaryData
    fun upload()
}
