/*
 * Error type identified by an integer code; name defaults to the runtime class's JVM name.
 */
package calrimex.data.jsonrpc.errors.interfaces

interface IServerError {
    val code: Int
    val name: String
        get() = javaClass.name
}
