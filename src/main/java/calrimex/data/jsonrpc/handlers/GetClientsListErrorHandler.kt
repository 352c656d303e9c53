/*
 * Resolves codes against a GetClientsListErrors set shared by all instances; an unmatched code
 * falls back to the base class's ServerError.
 */
package calrimex.data.jsonrpc.handlers

import calrimex.data.common.model.ErrorContainer
import calrimex.data.jsonrpc.errors.GetClientsListErrors

class GetClientsListErrorHandler() : BaseErrorHandler() {

    companion object {
        val getClientsListErrors = GetClientsListErrors()
    }

    override fun getErrorContainer(): ErrorContainer {
        return getClientsListErrors
    }
}
