/*
 * Resolves error codes against one AddUAErrors set that every instance shares through the
 * companion object.
 */
package calrimex.data.jsonrpc.handlers

import calrimex.data.common.model.ErrorContainer
import calrimex.data.jsonrpc.errors.AddUAErrors

class AddUAErrorHandler() : BaseErrorHandler() {

    companion object {
        val addUAErrors = AddUAErrors()
    }

    override fun getErrorContainer(): ErrorContainer {
        return addUAErrors
    }
}
