/*
 * Single-error trait that exposes addUAError as an IServerError and is mixed into IAddUAErrors.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IAddUAError {
    val addUAError: IServerError
}
