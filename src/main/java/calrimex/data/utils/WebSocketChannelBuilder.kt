/*
 * Collects settings through chainable with* calls, each returning the same builder, and turns them
 * into a websocket channel on build. Build rewrites the stored address so that its scheme matches
 * the secure flag, then hands the address, headers, cookie jar and error flag to WebSocketChannel.
 */
package calrimex.data.utils

import android.net.Uri

import calrimex.data.websocket.IWebSocketChannel
import calrimex.data.websocket.WebSocketChannel
import calrimex.domain.common.cookie.ObservableCookieJar
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.logger.d

import okhttp3.internal.http2.Header

class WebSocketChannelBuilder : DLoggerWrapper {
    private var secure: Boolean = false
    private var throwableStream: Boolean = false
    private var uri: String = ""
    private val headers = mutableListOf<Header>()
    private var cookieJar: ObservableCookieJar = ObservableCookieJar.NO_COOKIES

    private fun buildUri(): Uri {
        val sb = StringBuilder()
        val schemeLessUrl = this.uri.substringAfter(delimiter = "://")
        if (schemeLessUrl.isEmpty()) {
            throw IllegalArgumentException("Uncorrected string")
        }

        if (this.secure) {
            sb.append("wss://")
        } else {
            sb.append("ws://")
        }
        sb.append(schemeLessUrl)

        d { sb.toString() }
        return Uri.parse(sb.toString())
    }

    fun build(): IWebSocketChannel = WebSocketChannel(
        _uri = this.buildUri(),
        cookieJar = this.cookieJar,
        headers = this.headers,
        propagateErrors = this.throwableStream
    )

    fun withCookieJar(cookieJar: ObservableCookieJar) = apply {
        this.cookieJar = cookieJar
    }

    fun withHeader(name: String, value: String) = apply {
        this.headers.add(Header(name, value))
    }

    fun withSecure(isSecure: Boolean) = apply {
        this.secure = isSecure
    }

    fun withSubProtocol(subProtocol: String) = withHeader("Sec-WebSocket-Protocol", subProtocol)

    fun withThrowableStream(withThrowable: Boolean) = apply {
        this.throwableStream = withThrowable
    }

    fun withUri(authority: String) = apply {
        this.uri = authority
    }

    fun withUserAgent(userAgent: String) = withHeader("User-Agent", userAgent)
}
