/*
 * Error set for the user-info request; like the clients-list set, it adds only userIsNotSet to the
 * base.
 */
package calrimex.data.jsonrpc.errors

import calrimex.data.jsonrpc.errors.interfaces.IGetUserInfoErrors
import calrimex.data.jsonrpc.errors.interfaces.IServerError

class GetUserInfoErrors : BaseErrors(), IGetUserInfoErrors {
    override val userIsNotSet: IServerError = JsonRPCErrorCodes.Errors.USER_NOT_SET
}
