/*
 * Exposes loginError, which both ILoginErrors and ITwoFactorsAuthErrors share.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface ILoginError {
    val loginError: IServerError
}
