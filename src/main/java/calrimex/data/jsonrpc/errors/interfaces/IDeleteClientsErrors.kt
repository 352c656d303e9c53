/*
 * Base errors plus delete-client, unset-user, inactive-user and unsupported-operation errors.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IDeleteClientsErrors : IBaseErrors, IDeleteClientError, IUserIsNotSetError,
    IUserIsNotActivatedError, IUnsupportedOperationError
