/*
 * Read-only view of an asynchronous outcome: optional result, optional server error, error flag.
 */
package calrimex.data.common.response

import calrimex.data.jsonrpc.errors.interfaces.IServerError

interface IAsyncResponse<T> {
    val result: T?
    val error: IServerError?
    val hasError: Boolean
}
