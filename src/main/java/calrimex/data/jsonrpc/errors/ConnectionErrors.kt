/*
 * Error set for the connect request, the largest of these containers: the base errors plus
 * connectError and six failures covering user state, a busy demo machine, too many connections and
 * a wrong connection password. Like every BaseErrors subclass here, it only points at the shared
 * singletons in JsonRPCErrorCodes.Errors.
 */
package calrimex.data.jsonrpc.errors

import calrimex.data.jsonrpc.errors.interfaces.IConnectionError
import calrimex.data.jsonrpc.errors.interfaces.IServerError

class ConnectionErrors : IConnectionError, BaseErrors() {
    override val connectError: IServerError = JsonRPCErrorCodes.Errors.CONNECT_ERROR

    override val userIsNotPro: IServerError = JsonRPCErrorCodes.Errors.USER_IS_NOT_PRO
    override val userIsNotSet: IServerError = JsonRPCErrorCodes.Errors.USER_NOT_SET
    override val userIsNotActivated: IServerError = JsonRPCErrorCodes.Errors.USER_IS_NOT_ACTIVATED
    override val demoMachineIsBusy: IServerError = JsonRPCErrorCodes.Errors.DEMO_MACHINE_IS_BUSY
    override val tooManyConnections: IServerError = JsonRPCErrorCodes.Errors.TOO_MANY_CONNECTION
    override val wrongConnectionPassword: IServerError = JsonRPCErrorCodes.Errors.WRONG_CONNECTION_PASSWORD
}
