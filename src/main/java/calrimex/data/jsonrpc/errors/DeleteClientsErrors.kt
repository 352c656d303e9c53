/*
 * Error set for deleting clients: the base errors plus userIsNotActivated, userIsNotSet,
 * deleteClientError, and unsupportedOperation, which maps to UNSUPPORTED_OPERATION_FOR_THIS_USER
 * (code -32002).
 */
package calrimex.data.jsonrpc.errors

import calrimex.data.jsonrpc.errors.interfaces.IDeleteClientsErrors
import calrimex.data.jsonrpc.errors.interfaces.IServerError

class DeleteClientsErrors : BaseErrors(), IDeleteClientsErrors {
    override val userIsNotActivated: IServerError = JsonRPCErrorCodes.Errors.USER_IS_NOT_ACTIVATED
    override val userIsNotSet: IServerError = JsonRPCErrorCodes.Errors.USER_NOT_SET
    override val unsupportedOperation: IServerError = JsonRPCErrorCodes.Errors.UNSUPPORTED_OPERATION_FOR_THIS_USER
    override val deleteClientError: IServerError = JsonRPCErrorCodes.Errors.DELETE_CLIENT_ERROR
}
