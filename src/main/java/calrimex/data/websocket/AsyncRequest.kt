/*
 * Pairs an RPC request with a callback that gets either a typed positive result or a server error.
 */
package calrimex.data.websocket

import calrimex.data.jsonrpc.errors.interfaces.IServerError
import calrimex.data.jsonrpc.objects.RPCRequest

data class AsyncRequest<T>(
    val request: RPCRequest,
    val callback: AsyncRequest.CallBack<in T>
) {
    interface CallBack<T> {
        fun onPositiveResult(positiveResult: T)
        fun onNegativeResult(negativeResult: IServerError)
    }
}
