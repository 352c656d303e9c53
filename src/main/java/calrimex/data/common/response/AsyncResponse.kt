/*
 * Immutable holder of a result or a server error; hasError defaults to whether an error was given.
 */
package calrimex.data.common.response

import calrimex.data.jsonrpc.errors.interfaces.IServerError

data class AsyncResponse<T>(override val result: T? = null,
                            override val error: IServerError? = null,
                            override val hasError: Boolean = error != null) : IAsyncResponse<T>
