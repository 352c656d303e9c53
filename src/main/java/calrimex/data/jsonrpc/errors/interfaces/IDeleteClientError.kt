/*
 * Single-error trait that exposes deleteClientError and is mixed into IDeleteClientsErrors.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IDeleteClientError {
    val deleteClientError: IServerError
}
