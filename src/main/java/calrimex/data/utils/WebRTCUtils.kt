package calrimex.data.utils

import org.webrtc.DataChannel
import java.nio.ByteBuffer

const val WEBRTC_OFFER_SDP = "offerSdp"
const val WEBRTC_ICE_CANDIDATES = "iceCandidates"

@Deprecated("Unused")
fun DataChannel.Buffer.convertToString(): String {
    // allocate a buffer of the data's size
    val bb = ByteBuffer.allocate(data.remaining())
    // Reading from a duplicate leaves the original buffer's position unchanged.
    val source = data.duplicate()
    // copy to the bb
    source.get(bb.array())
    // Decodes with the platform default charset.
    return String(bb.array())
}

/**
 * false marks the buffer as text rather than binary.
 */
fun ByteArray.toDataChannelBuffer() = DataChannel.Buffer(ByteBuffer.wrap(this), false)
