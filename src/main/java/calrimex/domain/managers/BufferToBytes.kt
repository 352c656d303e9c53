/*
 * Copies the bytes between a ByteBuffer's position and limit into a new array, leaving the
 * position at the limit.
 */
package calrimex.domain.managers

import io.reactivex.functions.Function

import java.nio.ByteBuffer

internal object BufferToBytes : Function<ByteBuffer, ByteArray> {
    override fun apply(buffer: ByteBuffer): ByteArray {
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        return bytes
    }
}
