/*
 * Error set for the clients-list request: it adds only userIsNotSet to the shared base errors.
 */
package calrimex.data.jsonrpc.errors

import calrimex.data.jsonrpc.errors.interfaces.IGetClientsListErrors
import calrimex.data.jsonrpc.errors.interfaces.IServerError

class GetClientsListErrors: IGetClientsListErrors, BaseErrors() {
    override val userIsNotSet: IServerError = JsonRPCErrorCodes.Errors.USER_NOT_SET
}
