/*
 * Single-error trait that exposes registryError and is mixed into IRegistrationErrors.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IRegistryError {
    val registryError: IServerError
}
