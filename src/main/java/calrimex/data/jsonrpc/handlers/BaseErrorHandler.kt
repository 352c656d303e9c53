/*
 * Turns numeric server error codes into error objects. process asks onError, which by default
 * calls find to scan the container that a subclass supplies. When nothing matches, process falls
 * back to a new ServerError carrying the code, so callers always get a non-null result. The
 * companion holds one shared base error set, which the default handler and
 * NetworkExceptionsHandler both use.
 */
package calrimex.data.jsonrpc.handlers

import calrimex.data.common.model.ErrorContainer
import calrimex.data.jsonrpc.errors.BaseErrors
import calrimex.data.jsonrpc.errors.ServerError
import calrimex.data.jsonrpc.errors.interfaces.IServerError

abstract class BaseErrorHandler : ErrorHandler<IServerError> {

    companion object {
        val baseErrors = BaseErrors()

        // Handler that resolves codes against the common base errors only
        val handler: BaseErrorHandler = object : BaseErrorHandler() {
            override fun getErrorContainer(): ErrorContainer {
                return baseErrors
            }
        }
    }

    fun createServerError(errorCode: Int): ServerError {
        return ServerError(errorCode)
    }

    @Throws(IllegalAccessException::class)
    open fun onError(errorCode: Int): IServerError? {
        return find(errorCode)
    }

    /**
     * Scans linearly and returns the first item with an equal code; an empty container or no match
     * returns null.
     */
    @Throws(IllegalAccessException::class)
    fun find(errorCode: Int): IServerError? {
        val container = getErrorContainer()

        for (item in container.errors()) {
            if (item.code == errorCode) {
                return item
            }
        }

        return null
    }

    abstract fun getErrorContainer(): ErrorContainer

    @Throws(IllegalAccessException::class)
    override fun process(errorCode: Int): IServerError {
        return onError(errorCode) ?: createServerError(errorCode)
    }
}
