/*
 * Exposes userIsBanned, which is mixed into ILoginErrors alongside loginError and the base errors.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IUserIsBannedError {
    val userIsBanned: IServerError
}
