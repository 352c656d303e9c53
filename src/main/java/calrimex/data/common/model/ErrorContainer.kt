/*
 * Contract returning server error lists; annotatedErrors takes an annotation defaulting to null,
 * and both declare IllegalAccessException.
 */
package calrimex.data.common.model

import calrimex.data.jsonrpc.errors.interfaces.IServerError

interface ErrorContainer {
    @Throws(IllegalAccessException::class)
    fun errors(): List<IServerError>
    @Throws(IllegalAccessException::class)
    fun annotatedErrors(withAnnotation: Annotation? = null): List<IServerError>
}
