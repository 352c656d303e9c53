/*
 * Base errors plus unset-user, client-changed and inactive-user errors; INotSupportProtocolError
 * also comes through IBaseErrors.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IClientChangedErrors : IBaseErrors, IUserIsNotSetError, IClientChangedError,
    IUserIsNotActivatedError, INotSupportProtocolError
