/*
 * Error set for registration: the base errors plus reCaptchaError and registryError, whose codes
 * are -32006 and -32004.
 */
package calrimex.data.jsonrpc.errors

import calrimex.data.jsonrpc.errors.interfaces.IRegistrationErrors
import calrimex.data.jsonrpc.errors.interfaces.IServerError

class RegistrationError : BaseErrors(), IRegistrationErrors {
    override val reCaptchaError: IServerError = JsonRPCErrorCodes.Errors.RECAPTCHA_ERROR
    override val registryError: IServerError = JsonRPCErrorCodes.Errors.REGISTRY_ERROR
}
