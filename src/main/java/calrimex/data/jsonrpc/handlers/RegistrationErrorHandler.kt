/*
 * Resolves error codes against a RegistrationError set held once in the companion and shared by
 * every instance.
 */
package calrimex.data.jsonrpc.handlers

import calrimex.data.common.model.ErrorContainer
import calrimex.data.jsonrpc.errors.RegistrationError

class RegistrationErrorHandler() : BaseErrorHandler(){

    companion object {
        val registryErrors = RegistrationError()
    }

    override fun getErrorContainer(): ErrorContainer {
        return registryErrors
    }
}
