/*
 * Exposes userIsNotSet, which appears in seven error sets, including ITwoFactorsAuthErrors.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IUserIsNotSetError {
    val userIsNotSet: IServerError
}
