/*
 * Holds the error objects that every request-specific container inherits, and lists a container's
 * errors by reflection. Subclasses add their own IServerError properties. annotatedErrors reads
 * the fields that fields(javaClass) returns for the runtime class, not for BaseErrors alone.
 * errors() is the unfiltered form of that same call.
 */
package calrimex.data.jsonrpc.errors

import calrimex.data.common.model.ErrorContainer
import calrimex.data.jsonrpc.errors.interfaces.IBaseErrors
import calrimex.data.jsonrpc.errors.interfaces.IServerError
import calrimex.util.fields

open class BaseErrors : IBaseErrors, ErrorContainer {
    /**
     * Marked final so no subclass can swap a shared code; each property points at a singleton from
     * JsonRPCErrorCodes.Errors, so errors can be compared by identity.
     */
    final override val networkIsDisabledByUser: IServerError = JsonRPCErrorCodes.Errors.NETWORK_DISABLED_BY_USER
    final override val invalidState: IServerError = JsonRPCErrorCodes.Errors.INVALID_METHOD_FOR_THIS_STATE
    final override val notSupportedProtocol: IServerError = JsonRPCErrorCodes.Errors.NOT_SUPPORT_PROTOCOL
    final override val duplicateRequestId: IServerError = JsonRPCErrorCodes.Errors.DUPLICATION_REQUEST_ID
    final override val badParams: IServerError = JsonRPCErrorCodes.Errors.BAD_PARAMS
    final override val externalDbError: IServerError = JsonRPCErrorCodes.Errors.EXTERNAL_DB_ERROR
    final override val externalError: IServerError = JsonRPCErrorCodes.Errors.EXTERNAL_ERROR
    final override val externalUnknownError: IServerError = JsonRPCErrorCodes.Errors.EXTERNAL_UNKNOWN_ERROR
    final override val methodNotFound: IServerError = JsonRPCErrorCodes.Errors.METHOD_NOT_FOUND
    final override val socketException: IServerError = JsonRPCErrorCodes.Errors.SOCKET_EXCEPTION
    final override val timeout: IServerError = JsonRPCErrorCodes.Errors.TIMEOUT
    final override val serverIsUnavailable: IServerError = JsonRPCErrorCodes.Errors.SERVER_IS_UNAVILABLE

    @Throws(IllegalAccessException::class)
    final override fun annotatedErrors(withAnnotation: Annotation?): List<IServerError> {
        // A null annotation keeps every field; otherwise a field passes only if its annotations
        // contain one equal to the argument. Fields holding anything other than an IServerError,
        // including null, are dropped by mapNotNull.
        return fields(javaClass)
            .filter { withAnnotation == null || it.annotations.contains(withAnnotation) }
            .mapNotNull {
                // Kotlin properties compile to private backing fields, so access must be enabled
                // first; otherwise the read below would throw IllegalAccessException.
                it.isAccessible = true
                it[this] as? IServerError
            }
            .toMutableList()
    }

    @Throws(IllegalAccessException::class)
    final override fun errors() = annotatedErrors(null)
}
