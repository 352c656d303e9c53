/*
 * Resolves codes against one shared LoginErrors set, stored under its ILoginErrors interface type.
 */
package calrimex.data.jsonrpc.handlers

import calrimex.data.common.model.ErrorContainer
import calrimex.data.jsonrpc.errors.LoginErrors
import calrimex.data.jsonrpc.errors.interfaces.ILoginErrors

class LoginErrorHandler : BaseErrorHandler() {

    companion object {
        val loginErrors: ILoginErrors = LoginErrors()
    }

    override fun getErrorContainer(): ErrorContainer {
        // The cast fails with ClassCastException unless the object also implements ErrorContainer.
        return loginErrors as ErrorContainer
    }
}
