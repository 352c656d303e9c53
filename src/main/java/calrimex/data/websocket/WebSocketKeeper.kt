/*
 * Watches a WebSocket connection-state stream and runs a timed retry loop while the connection has
 * failed. Each distinct FAILED state starts the loop, while IN_CONNECTION, OPEN and CLOSE stop it.
 * On each tick the loop reads the latest state, the network status and a shared connected flag. It
 * then runs loopAction when online and calls reconnect when a retry is due. The flag is set before
 * each reconnect and cleared by FAILED or stopLoop, so each failure gets one retry.
 */
package calrimex.data.websocket

import calrimex.data.utils.KeeperObserver
import calrimex.data.websocket.WebSocketChannel.ConnectionState
import calrimex.util.logger.DLoggerWrapper
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import kotlin.Triple

class WebSocketKeeper(
    _connectionStateObservable: Observable<ConnectionState>?,
    private val networkConnectionObservable: Observable<Boolean>,
    private val delay: Long = 10,
    private val reconnect: () -> Unit
) : KeeperObserver, DLoggerWrapper {

    private var observerDisposable: Disposable? = null
    private var loopDisposable: Disposable? = null

    var loopAction: (() -> Unit)? = null
    var onBroken: (() -> Unit)? = null
    var onRestored: (() -> Unit)? = null

    /**
     * It starts as false so combineLatest gets a value at once; true means a reconnect has already
     * been issued.
     */
    private val connectedSubject = BehaviorSubject.createDefault(false)

    var webSocketStateObservable: Observable<ConnectionState>? = _connectionStateObservable
        set(value) {
            // Both subscriptions are torn down before the swap so the old stream is no longer
            // watched; the loop then starts whatever the first state is, but its ticks only
            // reconnect while the state is FAILED or CLOSE.
            stopLoop()
            stopObserver()
            field = value
            startObserver(
                loopAction,
                onBroken,
                onRestored
            )
            startLoop()
        }

    private fun getConnectionStateOrFailed(): Observable<ConnectionState> {
        // A missing stream counts as FAILED, which starts the retry loop.
        return webSocketStateObservable ?: Observable.just(ConnectionState.FAILED)
    }

    private fun createReconnectLoop(): Observable<Disposable> {
        // timer emits once and completes, so repeat gives one tick every delay seconds, 10 by
        // default; each tick's inner check is subscribed inside map and its Disposable is
        // discarded.
        return Observable.timer(delay, TimeUnit.SECONDS)
            .repeat()
            .map {
                Observable.combineLatest(
                    getConnectionStateOrFailed(),
                    networkConnectionObservable
                        .distinctUntilChanged(),
                    connectedSubject
                        .distinctUntilChanged(),
                    Function3<ConnectionState, Boolean, Boolean, Triple<Boolean, Boolean, ConnectionState>> { webSocketState: ConnectionState, isOnline: Boolean, isConnected: Boolean ->
                        val isShouldReconnect: Boolean = (webSocketState == ConnectionState.FAILED || webSocketState == ConnectionState.CLOSE)
                        "wsState: $webSocketState;isOnline: $isOnline; isConnected: $isConnected; isShouldReconnect = $isShouldReconnect".logD()
                        // Example: FAILED, online and flag false gives (true, true, FAILED), so
                        // loopAction runs and reconnect is called; with the flag true the second
                        // value is false.
                        return@Function3 Triple(isOnline, isShouldReconnect && !isConnected, webSocketState)
                    }
                )
                    .take(1)
                    .map {
                        val isOnline = it.first
                        if (isOnline) {
                            loopAction?.invoke()
                        }
                        return@map it.second
                    }
                    .singleOrError()
                    .filter { it == true }
                    .doOnSuccess {
                        "be reconnected".logD()
                        // Setting the flag first makes later ticks yield false, so reconnect is
                        // not called again until the flag is cleared.
                        connectedSubject.onNext(true)
                        reconnect()
                    }
                    .doOnError { e -> e.printStackTrace() }
                    .subscribe()
            }
            .doOnSubscribe { onBroken?.invoke() }
            .doOnDispose {
                // Together with doOnSubscribe, this brackets the loop: onBroken fires when it
                // starts and onRestored when stopLoop or stopObserver disposes it.
                onRestored?.invoke()
            }
    }

    private fun watchConnectionState(): Observable<ConnectionState> {
        return getConnectionStateOrFailed()
            .distinctUntilChanged()
            .doOnNext {
                "connectionState:$it".logD()
            }
            .doOnNext {
                when (it) {
                    ConnectionState.FAILED -> {
                        connectedSubject.onNext(false)
                        startLoop()
                    }
                    ConnectionState.IN_CONNECTION,
                    ConnectionState.OPEN,
                    ConnectionState.CLOSE -> stopLoop()
                    else -> Unit
                }
            }
    }

    private fun startLoop() {
        // Only one loop stays alive, so a later FAILED reuses the running loop.
        if (loopDisposable != null && !(loopDisposable!!.isDisposed)) {
            return
        }
        loopDisposable = createReconnectLoop()
            .subscribeBy(
                onError = { it.printStackTrace() }
            )
    }

    private fun stopLoop() {
        loopDisposable?.dispose()
        loopDisposable = null
        // Clearing the flag lets the next loop issue a reconnect again.
        connectedSubject.onNext(false)
    }

    override fun startObserver(
        loopNetworkCall: (() -> Unit)?,
        onBroken: (() -> Unit)?,
        onRestored: (() -> Unit)?
    ) {
        // Null arguments keep the stored callbacks, so the setter can pass the current ones back.
        loopNetworkCall?.let { loopAction = it }
        onBroken?.let { this.onBroken = it }
        onRestored?.let { this.onRestored = it }
        if (observerDisposable != null && observerDisposable!!.isDisposed.not()) {
            observerDisposable?.dispose()
        }
        observerDisposable = watchConnectionState()
            .subscribe()
    }

    /**
     * loopDisposable stays non-null here, but startLoop checks isDisposed, so the loop can start
     * again.
     */
    override fun stopObserver() {
        observerDisposable?.dispose()
        loopDisposable?.dispose()
    }
}
