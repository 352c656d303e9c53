package calrimex.data.common

import android.annotation.SuppressLint

import com.google.gson.JsonParser

import calrimex.data.common.response.AsyncResponse
import calrimex.data.common.response.IAsyncResponse
import calrimex.data.http.HTTPClient
import calrimex.data.jsonrpc.handlers.BaseErrorHandler
import calrimex.data.jsonrpc.handlers.JsonRPCHandler
import calrimex.data.jsonrpc.handlers.NetworkExceptionsHandler
import calrimex.data.jsonrpc.objects.JsonNotification
import calrimex.data.jsonrpc.objects.RPCRequest
import calrimex.data.websocket.AsyncRequest
import calrimex.data.websocket.IWebSocketChannel
import calrimex.domain.managers.NetworkManager
import calrimex.domain.viewport.dataobject.JsonWithBinaryData
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.rx.networkThread

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.rx2.rxSingle

/**
 * Sends JSON-RPC requests over the WebSocket, falling back to HTTP. Replies from either path go to
 * jsonRPCHandler, which matches them to pending requests by id.
 */
class TransceiverFacade(
    val networkManager: NetworkManager,
    val webSocketChannel: IWebSocketChannel,
    val httpClient: HTTPClient,
    val jsonRPCHandler: JsonRPCHandler,
    val networkExceptionHandler: NetworkExceptionsHandler
) : DLoggerWrapper {
    /**
     * The socket listener starts at construction, so replies can be handled before any request is
     * sent.
     */
    init {
        subscribeToSocket()
    }

    /**
     * Registered before the connectivity check, so a reply arriving on the socket can already be
     * matched by id.
     */
    suspend fun <T> requestAsync(request: RPCRequest) = suspendCancellableCoroutine<IAsyncResponse<T>> { continuation ->
        val asyncRequest = jsonRPCHandler.addRequest(request, continuation)
        networkManager.networkConnectivityManager.hasConnection()
            .doOnSuccess(ConnectionCheckConsumer(asyncRequest, this, request))
            .doOnError(ConnectionErrorConsumer(asyncRequest, this, request))
            // The consumers above handle both outcomes; the empty error consumer keeps a failed
            // check from reaching the global Rx error handler.
            .subscribe(Consumer<Boolean> { }, Consumer<Throwable> { })
    }

    /**
     * Method to send JsonRPC request through the HTTP Client.
     * The response is read and handled in the same method.
     * @param request - Request data.
     */
    fun sendViaHTTP(request: () -> RPCRequest) {
        val rpc = request()
        // Any failure, including a null body or JSON that is not an object, goes to the request's
        // callback. The pending entry is then removed.
        try {
            jsonRPCHandler.handle(
                JsonParser().parse(
                    httpClient.apiCall(networkManager.calriMexApiHTTP, rpc.toString())
                        .execute().body()?.string()!!
                ).asJsonObject
            )
        } catch (ex: Throwable) {
            val requestId = rpc.id
            val error = networkExceptionHandler.process(ex)
            jsonRPCHandler.getCallback(requestId)?.onNegativeResult(error)
            jsonRPCHandler.requests.remove(requestId)
        }
    }

    /**
     * Method to send JsonRPC request through Web Socket.
     * @param request - Request data.
     */
    fun sendViaWebSocket(request: () -> RPCRequest): Boolean {
        // False means the channel did not accept the message.
        return webSocketChannel.send(request().toString())
    }

    /**
     * Method to open listener for Web Socket Channel to receive JsonRPC updates or results.
     */
    @SuppressLint("CheckResult")
    fun subscribeToSocket() {
        // retry() resubscribes after every error, so errors never reach the error consumer below.
        webSocketChannel.observable
            .subscribeOn(networkThread)
            .retry()
            .subscribe(
                Consumer<JsonWithBinaryData> { message ->
                    jsonRPCHandler.handle(message.jsonObject)
                },
                Consumer<Throwable> { error ->
                    error.printStackTrace()
                },
                Action { }
            )
    }

    /**
     * Method to get AuthorizationToken updates.
     * @return Observable of Authorization token string.
     */
    fun getAuthorizationTokenObservable(): Observable<String> {
        return jsonRPCHandler.authorizationTokenObservable
    }

    /**
     * Method to get JsonRPC notifications.
     * @return Observable of JsonRPC updates.
     */
    fun getUpdateObservable(): Observable<JsonNotification> {
        return jsonRPCHandler.updateObservable
    }

    /**
     * Not tied to any lifecycle. Disposing the Single cancels the coroutine.
     */
    fun <T> rxSend(request: RPCRequest): Single<IAsyncResponse<T>> = rxSingle { send<T>(request) }

    /**
     * Suspend Method to send request to server.
     * Registers the request with the JsonRPC handler and sends it by Web Socket Channel,
     * falling back to HTTP when the Web Socket send fails.
     * @param request Request to send
     * @param timeout If a response to the request does not come within this period (ms),
     * an error response is returned.
     */
    suspend fun <T> send(request: RPCRequest, timeout: Long = 10000L): IAsyncResponse<T> = withContext(Dispatchers.Default) {
        try {
            // If no reply arrives within timeout ms (default 10000), the exception is caught
            // below. Failures come back as an AsyncResponse carrying an error, never as a thrown
            // exception.
            withTimeout(timeout) {
                requestAsync(request)
            }
        } catch (ex: Throwable) {
            // Removes the pending entry so the handler no longer holds the request.
            jsonRPCHandler.requests.remove(request.id)
            ex.printStackTrace()
            val error = networkExceptionHandler.process(ex)
            AsyncResponse(error = error)
        }
    }

    class ConnectionCheckConsumer<T>(
        val asyncRequest: AsyncRequest<T>,
        val facade: TransceiverFacade,
        val rpcRequest: RPCRequest
    ) : Consumer<Boolean> {
        override fun accept(hasConnection: Boolean) {
            if (hasConnection) {
                // On refusal, the blocking HTTP call runs on the thread that delivered the
                // connectivity result.
                if (!facade.webSocketChannel.send(rpcRequest.toString())) {
                    facade.sendViaHTTP { rpcRequest }
                }
            } else {
                // No connection: fails with networkIsDisabledByUser without attempting either
                // transport, and the pending entry is removed.
                asyncRequest.callback.onNegativeResult(
                    BaseErrorHandler.baseErrors.networkIsDisabledByUser
                )
                facade.jsonRPCHandler.requests.remove(rpcRequest.id)
            }
        }
    }

    class ConnectionErrorConsumer<T>(
        val asyncRequest: AsyncRequest<T>,
        val facade: TransceiverFacade,
        val rpcRequest: RPCRequest
    ) : Consumer<Throwable> {
        override fun accept(ex: Throwable) {
            // A failed connectivity check is reported like a network error, and the pending entry
            // is removed.
            val error = facade.networkExceptionHandler.process(ex)
            asyncRequest.callback.onNegativeResult(error)
            facade.jsonRPCHandler.requests.remove(rpcRequest.id)
        }
    }
}
