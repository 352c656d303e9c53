/*
 * Wraps an OkHttp WebSocket to one URI and exposes it through RxJava. Listener callbacks push
 * connection states into a BehaviorSubject and parsed JSON messages into a PublishSubject. The
 * constructor builds the client with the given cookie jar and ping interval, then calls connect,
 * which subscribes to the jar's cookie stream and opens the first socket. createSocket remembers
 * the cookies it sent, so a later store emission holding unknown cookies triggers reconnect, which
 * closes the socket, waits for CLOSE or FAILED and swaps in a new one. Message subscribers read
 * through observable, which follows the subject even after a failure replaces it.
 */
package calrimex.data.websocket

import android.net.Uri

import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import calrimex.data.common.APPLICATION_JSON_CHARSET_UTF8
import calrimex.data.utils.jsonObjectFromByteArray
import calrimex.domain.common.cookie.CleanableCookieJar
import calrimex.domain.common.cookie.ObservableCookieJar
import calrimex.domain.viewport.dataobject.JsonWithBinaryData
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.logger.MyLogTag
import calrimex.util.logger.buildText
import calrimex.util.logger.logDebug
import calrimex.util.logger.logError
import calrimex.util.logger.logVerbose
import calrimex.util.rx.disposableObserver

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.observers.DisposableObserver
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.io.EOFException
import java.io.StringReader
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.rx2.rxSingle

import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.http2.Header

import okio.ByteString

/**
 * The constructor parameters are copied into private vars so the header list, jar and URI are read
 * again on every createSocket call.
 */
class WebSocketChannel(
    _uri: Uri,
    cookieJar: ObservableCookieJar = ObservableCookieJar.NO_COOKIES,
    headers: List<Header> = emptyList(),
    propagateErrors: Boolean = false,
    pingInterval: Long = 30L
) : IWebSocketChannel, DLoggerWrapper {

    private val client: OkHttpClient
    /**
     * Starts as IN_CONNECTION, so state queries made before onOpen report a handshake in progress;
     * the BehaviorSubject replays its latest state, which the take(1) queries below depend on.
     */
    private val connectionStateSubject = BehaviorSubject.createDefault(ConnectionState.IN_CONNECTION)
    /**
     * A var because onFailure swaps in a new subject before sending onError; a subject that has
     * received onError delivers nothing more.
     */
    private var messageSubject: Subject<JsonWithBinaryData> = PublishSubject.create()
    /**
     * Cookies attached to the most recent handshake, compared against each cookie-store emission.
     */
    private val cookies = ArrayList<Cookie>()
    private val cookieDisposable: DisposableObserver<List<Cookie>>

    private var _uri: Uri = _uri
    private var cookieJar: ObservableCookieJar = cookieJar
    private var headers: List<Header> = headers

    override val isHashCodePrint: Boolean get() = true

    enum class ConnectionState {
        CLOSE, OPEN, IN_CONNECTION, FAILED
    }

    /**
     * Set by connect during init, then replaced by reconnect; every send, close and query goes to
     * whichever socket is current.
     */
    private lateinit var channel: WebSocket

    /**
     * One listener is shared by every socket this class creates, so callbacks from any of them
     * drive the same subjects.
     */
    private val webSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket?, response: Response?) {
            loggerTag + MyLogTag.CONNECTION_EVENT + logDebug()
            setOpenState()

            logVerbose()
            logVerbose()
        }

        override fun onFailure(webSocket: WebSocket?, throwable: Throwable?, response: Response?) {
            loggerTag + MyLogTag.CONNECTION_EVENT + logError()
            setFailState()

            // End of stream is an ordinary disconnect and is not reported
            if (throwable !is EOFException) {
                throwable?.printStackTrace()
                // Errors reach message subscribers only when propagateErrors is set and someone is
                // subscribed; otherwise they are only logged. A fresh subject takes the failed one's
                // place first, so later messages still reach the resubscribed observers.
                if (propagateErrors && messageSubject.hasObservers()) throwable?.let { messageSubject.also { messageSubject = PublishSubject.create() }.onError(it) }
            }
        }

        override fun onMessage(webSocket: WebSocket?, text: String?) {
            loggerTag + MyLogTag.MESSAGE_RECEIVED + logDebug()
            text?.let {
                // Lenient parsing accepts relaxed JSON such as unquoted names; asJsonObject throws
                // IllegalStateException when the top level is not an object, for example an array.
                val parser = JsonParser()
                val reader = JsonReader(StringReader(it))
                reader.isLenient = true
                val element = parser.parse(reader)
                val jsonObject = element.asJsonObject
                messageSubject.onNext(JsonWithBinaryData(jsonObject = jsonObject))
            }
        }

        override fun onMessage(webSocket: WebSocket?, bytes: ByteString?) {
            loggerTag + MyLogTag.BINARY_MESSAGE_RECEIVED + logDebug()
            // Binary frames go through jsonObjectFromByteArray and reach the same subject as text
            // frames.
            bytes?.let { messageSubject.onNext(jsonObjectFromByteArray(it.toByteArray())) }
        }

        override fun onClosing(webSocket: WebSocket?, code: Int, reason: String?) {
            loggerTag + MyLogTag.CONNECTION_EVENT + logDebug()
        }

        override fun onClosed(webSocket: WebSocket?, code: Int, reason: String?) {
            loggerTag + MyLogTag.CONNECTION_EVENT + logDebug()
            // Only onClosed moves the state to CLOSE; during onClosing the state stays OPEN, so
            // reconnect waits for this callback.
            setCloseState()
        }
    }

    init {
        // The same constructor details go to the debug log when debug is enabled and to the error
        // log otherwise.
        if (isDebugEnabled) {
            loggerTag + MyLogTag.CONSTRUCTOR + logDebug(buildText {
                append("uri: ").appendln(_uri)
                append("cookieJar: ").appendln(cookieJar.hashCode())
                append("headers: ").appendln(headers.toString())
                append("propagateErrors: ").appendln(propagateErrors)
            })
        } else {
            loggerTag + MyLogTag.CONSTRUCTOR + logError(buildText {
                append("uri: ").appendln(_uri)
                append("cookieJar: ").appendln(cookieJar.hashCode())
                append("headers: ").appendln(headers.toString())
                append("propagateErrors: ").appendln(propagateErrors)
            })
        }
        loggerTag + MyLogTag.CONSTRUCTOR_EVENT + logVerbose(buildText {
            append("uri: ").appendln(_uri)
            append("cookieJar: ").appendln(cookieJar.hashCode())
            append("headers: ").appendln(headers.toString())
            append("propagateErrors: ").appendln(propagateErrors)
        })

        // With the default of 30, the client pings the server every 30 seconds.
        client = OkHttpClient()
            .newBuilder()
            .cookieJar(cookieJar)
            .pingInterval(pingInterval, TimeUnit.SECONDS)
            .build()

        // Reconnects when the cookie store holds cookies the current socket was not opened with
        cookieDisposable = disposableObserver<List<Cookie>> { cookiesFromStore ->
            if (!cookies.containsAll(cookiesFromStore)) reconnect()
        }
        // Runs last so the client, listener and cookie observer exist before the first socket
        // opens.
        connect()
    }

    override fun request(): Request = channel.request()

    override fun queueSize(): Long = channel.queueSize()

    /**
     * Reads only the current state: take(1) on the BehaviorSubject gets the replayed value at
     * once.
     */
    override val inConnection: Single<Boolean>
        get() = connectionStateSubject.take(1).singleOrError().map { state ->
            state == ConnectionState.IN_CONNECTION
        }

    override val connectionStateObservable: Observable<ConnectionState> = connectionStateSubject

    override fun isConnected(): Single<Boolean> {
        return connectionStateSubject.take(1).singleOrError().map { state ->
            state == ConnectionState.OPEN
        }
    }

    /**
     * IN_CONNECTION and OPEN both map to true, so this reports true while a handshake is still
     * running.
     */
    override fun isConnectionObservable(): Observable<Boolean> {
        return connectionStateSubject.map { state ->
            !(state == ConnectionState.FAILED || state == ConnectionState.CLOSE)
        }
    }

    /**
     * Looks up the protocol among the headers this channel sends, not the server's reply, and
     * gives an empty string when there is none.
     */
    override fun getSubProtocol(): Single<String> = rxSingle {
        headers.firstOrNull {
            it.name.utf8() == "Sec-WebSocket-Protocol"
        }?.value?.utf8() ?: ""
    }

    override fun getUri(): Single<Uri> = rxSingle { _uri }


    fun createSocket(uri: Uri): WebSocket {
        val requestBuilder = Request.Builder()
        loggerTag + MyLogTag.CONNECTING + logVerbose()
        requestBuilder.url(uri.toString())
        requestBuilder.addHeader("Content-Type", APPLICATION_JSON_CHARSET_UTF8)
        headers.forEach { header ->
            requestBuilder.addHeader(header.name.utf8(), header.value.utf8())
        }
        HttpUrl.parse(uri.toString())?.let { httpUrl ->
            cookies.clear()
            cookies.addAll(cookieJar.loadForRequest(httpUrl))
            cookies.forEach {
                requestBuilder.addHeader("Cookie", it.toString())
            }
        }
        // newWebSocket returns immediately; the handshake runs asynchronously and its outcome
        // arrives through webSocketListener.
        return client.newWebSocket(requestBuilder.build(), webSocketListener)
    }

    /**
     * Does nothing but log while a handshake is in progress. Otherwise it closes the socket and
     * waits for the next CLOSE or FAILED. Because the subject replays its state, an already FAILED
     * channel gets its new socket at once: close returns false on the failed socket, and the
     * filter passes the replayed FAILED. The new socket comes from createSocket alone, so the
     * state is not set to IN_CONNECTION and the cookie stream is not subscribed again here.
     */
    override fun reconnect() {
        connectionStateObservable.take(1)
            .filter { t ->
                if (t != ConnectionState.IN_CONNECTION) {
                    true
                } else {
                    loggerTag + MyLogTag.RECONNECTING + logError()
                    false
                }
            }
            .map { connectionState ->
                loggerTag + MyLogTag.RECONNECTING + logDebug()
                // 1000 is the WebSocket normal-closure code.
                close(1000, "Disconnect by user.")
                connectionStateObservable
                    .filter { status -> status == ConnectionState.CLOSE || status == ConnectionState.FAILED }
                    .take(1)
                    .doOnNext {
                        loggerTag + MyLogTag.RECONNECTING + logDebug()
                    }.map {
                        createSocket(_uri)
                    }.subscribe { newChannel ->
                        channel = newChannel
                    }
            }.subscribe()
    }

    /**
     * Subscribes to cookie changes before opening the socket; each store emission is checked
     * against the cookies sent last.
     */
    override fun connect() {
        cookieJar.cookiesObservable.subscribe(cookieDisposable)
        channel = createSocket(_uri)
    }

    /**
     * Drops the socket at once without a close handshake; the listener then gets onFailure rather
     * than onClosed.
     */
    override fun cancel() = channel.cancel()

    override fun close(code: Int, reason: String?): Boolean {
        loggerTag + MyLogTag.DISCONNECTING + logDebug()
        // A null reason is sent as an empty string; OkHttp returns false when the socket is
        // already closing, closed or cancelled.
        return channel.close(code, reason ?: "")
    }

    override fun disconnect(closeCode: Int, reason: String): Boolean {
        loggerTag + MyLogTag.DISCONNECTING + logDebug()
        return channel.close(closeCode, reason)
    }

    /**
     * Each access builds a new chain. After an error it goes on with the subject that replaced the
     * failed one, and retry() resubscribes instead of ending the stream.
     */
    override val observable: Observable<JsonWithBinaryData>
        get() = Observable.defer { messageSubject }.onErrorResumeNext(Observable.defer { messageSubject }).retry().doOnSubscribe {
            loggerTag + MyLogTag.OBSERVABLE_OBTAINED_BY_SUBSCRIBER + logDebug(buildText {
                append("isolated subscription, subscriber: ")
                append("uri: ").appendln(_uri)
                append("cookieJar: ").appendln(cookieJar.hashCode())
                append("headers: ").appendln(headers.toString())
            })
        }.doOnError { 
            loggerTag + MyLogTag.OBSERVABLE_OBTAINED_BY_SUBSCRIBER + logError(buildText {
                append("isolated subscription, subscriber: ")
                append("uri: ").appendln(_uri)
                append("cookieJar: ").appendln(cookieJar.hashCode())
                append("headers: ").appendln(headers.toString())
            })
        }

    /**
     * Unlike send(text), this does not check the connection state; the Single emits whatever the
     * socket's send returns, which is false once it is closing or its outgoing queue is full.
     */
    override fun rxSend(payload: String): Single<Boolean> {
        return rxSingle { channel.send(payload) }
            .doOnSuccess { loggerTag + MyLogTag.SUCCESS_EMITTED + logDebug() }
    }

    override fun send(text: String?): Boolean {
        // blockingGet returns at once because the state is replayed; the short-circuit sends
        // nothing unless the state is OPEN, and a null text gives false.
        val sent = (isConnected().blockingGet() && text != null && channel.send(text))
        if (sent) {
            loggerTag + MyLogTag.SENT_TEXT_MESSAGE + logDebug()
        }
        return sent
    }

    override fun send(bytes: ByteString?): Boolean {
        loggerTag + MyLogTag.TRYING_SEND + logDebug()
        // No state check here: only a null payload or a refusal by the socket gives false.
        return (bytes != null && channel.send(bytes))
    }

    override fun removeCookie() {
        // Copied into a local val so the smart cast holds, since cookieJar is a var.
        val tmpJar = cookieJar
        if (tmpJar is CleanableCookieJar) {
            tmpJar.eraseCookie()
        } else {
            throw UnsupportedOperationException("Used cookieJar is not cleanable!")
        }
    }

    override fun setOpenState() {
        loggerTag + MyLogTag.SET_STATE_OPEN + MyLogTag.CONNECTION_EVENT + logDebug()
        connectionStateSubject.onNext(ConnectionState.OPEN)
    }

    override fun setInConnectionState() {
        loggerTag + MyLogTag.CONNECTION_EVENT + MyLogTag.SET_STATE_IN_CONNECTION + logDebug()
        connectionStateSubject.onNext(ConnectionState.IN_CONNECTION)
    }

    override fun setCloseState() {
        loggerTag + MyLogTag.CONNECTION_EVENT + MyLogTag.SET_STATE_CLOSE + logDebug()
        // Disposing stops cookie-store changes from triggering reconnect after the socket has
        // closed.
        cookieDisposable.dispose()
        connectionStateSubject.onNext(ConnectionState.CLOSE)
    }

    override fun setFailState() {
        loggerTag + MyLogTag.CONNECTION_EVENT + MyLogTag.SET_STATE_FAILED + logDebug()
        // Called from onFailure, so a failed handshake or dropped connection also stops the cookie
        // observer.
        cookieDisposable.dispose()
        connectionStateSubject.onNext(ConnectionState.FAILED)
    }
}
