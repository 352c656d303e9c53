/*
 * Registration error set: the base errors plus registryError and reCaptchaError.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IRegistrationErrors : IBaseErrors, IRegistryError, IReCaptchaError
