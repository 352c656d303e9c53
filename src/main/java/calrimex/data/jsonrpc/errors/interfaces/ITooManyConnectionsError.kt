/*
 * Single-error trait that exposes tooManyConnections and is mixed into IConnectionError.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface ITooManyConnectionsError {
    val tooManyConnections: IServerError
}
