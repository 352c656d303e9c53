/*
 * Looks up error codes in a single ConnectionErrors set that all instances share through the
 * companion; unmatched codes fall back to ServerError.
 */
package calrimex.data.jsonrpc.handlers

import calrimex.data.common.model.ErrorContainer
import calrimex.data.jsonrpc.errors.ConnectionErrors
import calrimex.util.logger.DLoggerWrapper

class ConnectionErrorHandler() : BaseErrorHandler(), DLoggerWrapper {

    companion object {
        val connectionErrors = ConnectionErrors()
    }

    override fun getErrorContainer(): ErrorContainer {
        return connectionErrors
    }
}
