/*
 * Single-error trait that exposes clientChangedError and is mixed into IClientChangedErrors.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IClientChangedError {
    val clientChangedError: IServerError
}
