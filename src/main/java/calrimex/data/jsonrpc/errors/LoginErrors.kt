/*
 * Error set for login: the base errors plus loginError and userIsBanned; the class is open, so
 * other containers can extend it.
 */
package calrimex.data.jsonrpc.errors

import calrimex.data.jsonrpc.errors.interfaces.ILoginErrors
import calrimex.data.jsonrpc.errors.interfaces.IServerError

open class LoginErrors : BaseErrors(), ILoginErrors {
    override val loginError: IServerError = JsonRPCErrorCodes.Errors.LOGIN_ERROR
    override val userIsBanned: IServerError = JsonRPCErrorCodes.Errors.USER_IS_BANNED
}
