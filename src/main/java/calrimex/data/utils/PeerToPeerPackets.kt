/*
 * Builds raw JSON strings for WebRTC peer messages, each tagged "et":10 and told apart by "type":
 * 1 answer SDP, 2 ICE candidate, 5 ping, 6 block confirmation.
 */
package calrimex.data.utils

import calrimex.util.logger.DLoggerWrapper
import calrimex.util.toJsonString
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

object PeerToPeerPackets : DLoggerWrapper {
    fun onPingEvent(index: Int, date: String) = webRtcPingPacket(index, date)

    fun answerSdp(sdp: SessionDescription) =
        "{\"answerSdp\":{\"type\":\"${sdp.type.name.lowercase()}\",\"sdp\":${sdp.description.toJsonString()}},\"type\":1,\"et\":10}"

    fun iceCandidate(iceCandidate: IceCandidate) =
        "{\"et\":10,\"type\":2,\"iceCandidate\":{\"sdpMLineIndex\":\"${iceCandidate.sdpMLineIndex.toJsonString()}\",\"sdpMid\":${iceCandidate.sdpMid.toJsonString()},\"candidate\":${iceCandidate.sdp.toJsonString()}}}"

    fun webRtcPingPacket(index: Int, date: String) =
        "{\"et\":10,\"type\":5,\"index\":${index},\"ts\":\"$date\"}"

    /**
     * The "m" field is added only when missed is not blank, and it is inserted verbatim, so it
     * must already be valid JSON.
     */
    fun receivedBlockConfirmationPacket(
        frameNumber: Int,
        blockNumber: Int,
        missed: String
    ): String =
        "{\"et\":10,\"type\":6,\"f\":$frameNumber,\"b\":$blockNumber${if (missed.isNotBlank()) ",\"m\":${missed}" else ""}}"
}
