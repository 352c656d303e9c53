/*
 * User-info error set, shaped like IGetClientsListErrors: the base errors plus userIsNotSet.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IGetUserInfoErrors : IBaseErrors, IUserIsNotSetError
