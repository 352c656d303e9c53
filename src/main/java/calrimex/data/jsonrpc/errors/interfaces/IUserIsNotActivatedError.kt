/*
 * Exposes userIsNotActivated, shared by the add-UA, client-changed, connection and delete-clients
 * sets.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IUserIsNotActivatedError {
    val userIsNotActivated: IServerError
}
