/*
 * Two-factor error set: base errors plus userIsNotSet and loginError, implemented by
 * TwoFactorsAuthErrors.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface ITwoFactorsAuthErrors : IBaseErrors, IUserIsNotSetError, ILoginError
