/*
 * Single-error trait that exposes externalUnknownError and is inherited through IBaseErrors.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IExternalUnknownError {
    val externalUnknownError: IServerError
}
