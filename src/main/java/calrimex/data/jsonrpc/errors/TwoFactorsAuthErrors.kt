/*
 * Builds the two-factor error set: login and unset-user errors come from JsonRPCErrorCodes.Errors,
 * and the remaining errors come from BaseErrors.
 */
package calrimex.data.jsonrpc.errors

import calrimex.data.jsonrpc.errors.interfaces.IServerError
import calrimex.data.jsonrpc.errors.interfaces.ITwoFactorsAuthErrors

class TwoFactorsAuthErrors : BaseErrors(), ITwoFactorsAuthErrors {
    override val loginError: IServerError =
        JsonRPCErrorCodes.Errors.LOGIN_ERROR
    override val userIsNotSet: IServerError =
        JsonRPCErrorCodes.Errors.USER_NOT_SET
}
