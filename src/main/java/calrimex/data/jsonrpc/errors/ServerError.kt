package calrimex.data.jsonrpc.errors

import calrimex.data.jsonrpc.errors.interfaces.IServerError

/**
 * Equal to any IServerError with the same code, whatever its class or name.
 */
data class ServerError(override val code: Int) : IServerError {
    override fun equals(other: Any?): Boolean {
        if (other is IServerError) {
            return code == other.code
        }
        return false
    }

    // Equal errors may differ in class, so the hash does not depend on the code
    override fun hashCode(): Int = ServerError::class.java.hashCode()
}
