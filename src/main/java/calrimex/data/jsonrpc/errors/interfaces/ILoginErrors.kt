/*
 * Login error set: the base errors plus loginError and userIsBanned.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface ILoginErrors : IBaseErrors, ILoginError, IUserIsBannedError
