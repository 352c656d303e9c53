/*
 * Maps error codes to entries of one DeleteClientsErrors set shared through the companion; an
 * unknown code becomes a plain ServerError in the base class.
 */
package calrimex.data.jsonrpc.handlers

import calrimex.data.common.model.ErrorContainer
import calrimex.data.jsonrpc.errors.DeleteClientsErrors
import calrimex.util.logger.DLoggerWrapper

class DeleteClientErrorHandler() : BaseErrorHandler(), DLoggerWrapper {

    companion object {
        val deleteClientsErrors = DeleteClientsErrors()
    }

    override fun getErrorContainer(): ErrorContainer {
        return deleteClientsErrors
    }
}
