/*
 * Resolves codes against one TwoFactorsAuthErrors set that all instances share through the
 * companion; unmatched codes become ServerError.
 */
package calrimex.data.jsonrpc.handlers

import calrimex.data.common.model.ErrorContainer
import calrimex.data.jsonrpc.errors.TwoFactorsAuthErrors
import calrimex.util.logger.DLoggerWrapper

class TwoFactorsAuthErrorHandler() : BaseErrorHandler(), DLoggerWrapper {

    companion object {
        val twoFactorsAuthErrors = TwoFactorsAuthErrors()
    }

    override fun getErrorContainer(): ErrorContainer {
        return twoFactorsAuthErrors
    }
}
