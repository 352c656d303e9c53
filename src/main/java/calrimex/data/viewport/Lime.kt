/*
 * Talks to one viewport session on a server. REST calls go through a Retrofit LimeAPI over TLS,
 * and a websocket channel for the same session is created on demand. Every request path is built
 * from the connection info's language, session id and cookie, and every request carries the given
 * user agent as a header. Suspend methods wait on the Retrofit call via await; start, sysinfo and
 * update pass errors to the caller, while pwd does not.
 */
package calrimex.data.viewport

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import calrimex.data.common.model.ViewportConnectionInfo
import calrimex.data.http.await
import calrimex.data.http.requestBody
import calrimex.data.utils.jsonObjectFromByteArray
import calrimex.data.utils.jsonObjectOf
import calrimex.data.utils.WebSocketChannelBuilder
import calrimex.data.websocket.IWebSocketChannel
import calrimex.domain.viewport.dataobject.JsonWithBinaryData
import calrimex.domain.viewport.dataobject.ViewportSessionDescription
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.logger.d

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Lime(
        private val connectionInfo: ViewportConnectionInfo,
        private val userAgent: String,
        connectTimeout: Long = 5,
        readTimeout: Long = 5,
        writeTimeout: Long = 5
) : LimeInterface, DLoggerWrapper {

    /**
     * Lenient mode lets Gson accept slightly malformed JSON in bodies converted through Retrofit.
     */
    val gson: Gson = GsonBuilder()
            .setLenient()
            .create()

    private val api: LimeAPI
    private var webSocket: IWebSocketChannel? = null

    /**
     * The client allows only the MODERN_TLS spec, so a plain http base URL would be refused, which
     * is why buildBaseUrl defaults to https. Each timeout is in seconds and is five unless given.
     */
    init {
        api = Retrofit.Builder()
                .baseUrl(this.buildBaseUrl(connectionInfo))
                .client(OkHttpClient().newBuilder()
                        .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
                        .readTimeout(readTimeout, TimeUnit.SECONDS)
                        .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                        .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(LimeAPI::class.java)
    }

    private fun buildBaseUrl(connectionInfo: ViewportConnectionInfo,
                             secure: Boolean = true): String {
        val sb = StringBuilder()
        //Scheme part
        if (secure) {
            sb.append("https://")
        } else {
            sb.append("http://")
        }
        //Server part
        sb.append(connectionInfo.serverUrl)
        return sb.toString()
    }

    private fun buildUrl(connectionInfo: ViewportConnectionInfo,
                         command: String = "",
                         scheme: String = "https"): String {
        val sb = StringBuilder()
        sb.append(scheme).append("://")
        sb.append(connectionInfo.serverUrl).append('/')
        sb.append(if (connectionInfo.language.isNotBlank()) "${connectionInfo.language}." else "")
                .append(connectionInfo.sessionId).append('/')
                .append(connectionInfo.cookie).append('/')
                .append(command)
        return sb.toString()
    }

    override fun copypaste() {
        UnsupportedOperationException("Not implemented")
    }

    override fun download() {
        UnsupportedOperationException("Not implemented")
    }

    override fun fileselect() {
        UnsupportedOperationException("Not implemented")
    }

    override fun getSysInfoUrl(): String = this.buildUrl(this.connectionInfo, "sysinfo")

    /**
     * Creates the channel on the first call and caches it, so later calls share one instance. The
     * builder strips the wss scheme from buildUrl and re-adds one according to withSecure, and the
     * channel is set to propagate errors.
     */
    override fun getWs(): IWebSocketChannel {
        var webSocket = this.webSocket
        if (webSocket == null) {
            d { "Instance of webSocket channel is null. Start creating its :)" }
            webSocket = WebSocketChannelBuilder()
                    .withUri(this.buildUrl(connectionInfo, "ws", "wss"))
                    .withSecure(true)
                    .withThrowableStream(true)
                    .withHeader("User-Agent", this.userAgent)
                    .build()
            this.webSocket = webSocket
            d { "Instance of webSocket was created successfully." }
        }
        return webSocket
    }

    override fun image() {
        UnsupportedOperationException("Not implemented")
    }

    /**
     * Sends the password as a raw request body. Any exception thrown while sending or awaiting is
     * printed and not rethrown, so callers cannot tell whether the call succeeded.
     */
    override suspend fun pwd(password: String) {
        try {
            this.api.pwd(
                    lang = this.connectionInfo.language,
                    sid = this.connectionInfo.sessionId,
                    cookie = this.connectionInfo.cookie,
                    userAgent = this.userAgent,
                    password = requestBody { password })
                    .await()
        } catch (t: Exception) {
            t.printStackTrace()
        }
    }

    /**
     * The p2p flag is sent as a number, {"p2p":1} or {"p2p":0}, and the Gson converter turns the
     * response into ViewportSessionDescription.
     */
    override suspend fun start(p2pSupport: Boolean): ViewportSessionDescription {
        return this.api.start(
                lang = this.connectionInfo.language,
                sid = this.connectionInfo.sessionId,
                cookie = this.connectionInfo.cookie,
                userAgent = this.userAgent,
                json = jsonObjectOf("p2p" to if (p2pSupport) 1 else 0))
                .await()
    }

    override suspend fun sysinfo(): ResponseBody =
            this.api.sysinfo(
                    lang = this.connectionInfo.language,
                    sid = this.connectionInfo.sessionId,
                    cookie = this.connectionInfo.cookie,
                    userAgent = this.userAgent)
                    .await()

    /**
     * The lang overload returns the raw body, which is read fully into bytes and handed to
     * jsonObjectFromByteArray to build the result.
     */
    override suspend fun update(json: JsonObject): JsonWithBinaryData =
            this.api.update(
                    lang = this.connectionInfo.language,
                    sid = this.connectionInfo.sessionId,
                    cookie = this.connectionInfo.cookie,
                    userAgent = this.userAgent,
                    json = json)
                    .await().bytes().let { jsonObjectFromByteArray(it) }

    override fun upload() {
        UnsupportedOperationException("Not implemented")
    }
}
