/*
 * Exposes wrongConnectionPassword, which is mixed into both IAddUAErrors and IConnectionError.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IWrongConnectionPasswordError {
    val wrongConnectionPassword: IServerError
}
