/*
 * Clients-list error set: the base errors plus userIsNotSet, with no members of its own.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IGetClientsListErrors : IBaseErrors, IUserIsNotSetError
