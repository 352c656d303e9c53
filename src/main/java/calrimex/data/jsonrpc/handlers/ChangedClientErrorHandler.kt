/*
 * Resolves server error codes against a ClientChangedErrors set kept in the companion, so every
 * instance shares one set.
 */
package calrimex.data.jsonrpc.handlers

import calrimex.data.common.model.ErrorContainer
import calrimex.data.jsonrpc.errors.ClientChangedErrors

class ChangedClientErrorHandler() : BaseErrorHandler() {

    companion object {
        val changedConnectionErrors = ClientChangedErrors()
    }

    override fun getErrorContainer(): ErrorContainer {
        return changedConnectionErrors
    }
}
