/*
 * Groups the errors an AddUA request can report: the shared base set plus userIsNotSet,
 * userIsNotActivated, wrongConnectionPassword and addUAError, all singletons from
 * JsonRPCErrorCodes.Errors.
 */
package calrimex.data.jsonrpc.errors

import calrimex.data.jsonrpc.errors.interfaces.IAddUAErrors
import calrimex.data.jsonrpc.errors.interfaces.IServerError

class AddUAErrors : IAddUAErrors, BaseErrors() {
    override val userIsNotSet: IServerError = JsonRPCErrorCodes.Errors.USER_NOT_SET
    override val userIsNotActivated: IServerError = JsonRPCErrorCodes.Errors.USER_IS_NOT_ACTIVATED
    override val wrongConnectionPassword: IServerError = JsonRPCErrorCodes.Errors.WRONG_CONNECTION_PASSWORD
    override val addUAError: IServerError = JsonRPCErrorCodes.Errors.ADD_UA_ERROR
}
