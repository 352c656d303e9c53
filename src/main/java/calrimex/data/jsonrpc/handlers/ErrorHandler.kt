/*
 * Contract for turning a numeric error code into a result of type T.
 */
package calrimex.data.jsonrpc.handlers

interface ErrorHandler<out T> {

    @Throws(IllegalAccessException::class)
    fun process(errorCode: Int): T

}
