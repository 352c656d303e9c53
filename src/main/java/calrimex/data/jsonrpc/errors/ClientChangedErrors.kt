/*
 * Error set for the client-changed request: the shared base errors plus userIsNotActivated,
 * userIsNotSet and clientChangedError, all returned by errors().
 */
package calrimex.data.jsonrpc.errors

import calrimex.data.jsonrpc.errors.interfaces.IClientChangedErrors
import calrimex.data.jsonrpc.errors.interfaces.IServerError

class ClientChangedErrors : BaseErrors(), IClientChangedErrors {
    override val userIsNotActivated: IServerError = JsonRPCErrorCodes.Errors.USER_IS_NOT_ACTIVATED
    override val userIsNotSet: IServerError = JsonRPCErrorCodes.Errors.USER_NOT_SET
    override val clientChangedError: IServerError = JsonRPCErrorCodes.Errors.CLIENT_CHANGED_ERROR
}
