/*
 * Resolves codes against one shared GetUserInfoErrors set, stored under its IGetUserInfoErrors
 * interface type.
 */
package calrimex.data.jsonrpc.handlers

import calrimex.data.common.model.ErrorContainer
import calrimex.data.jsonrpc.errors.GetUserInfoErrors
import calrimex.data.jsonrpc.errors.interfaces.IGetUserInfoErrors

class GetUserInfoErrorHandler : BaseErrorHandler() {

    companion object {
        val getUserInfoErrors: IGetUserInfoErrors = GetUserInfoErrors()
    }

    override fun getErrorContainer(): ErrorContainer {
        // The cast throws ClassCastException if the object does not also implement ErrorContainer.
        return getUserInfoErrors as ErrorContainer
    }
}
