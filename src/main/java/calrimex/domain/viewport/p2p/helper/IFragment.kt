/*
 * Contract for a fragment, exposing packet maps, numbering, headers and status flags.
 */
package calrimex.domain.viewport.p2p.helper

import java.util.concurrent.ConcurrentHashMap

interface IFragment {
    val packets: ConcurrentHashMap<Int, ByteArray>
    val base64Packets: ConcurrentHashMap<Int, String>
    val fragmentNumber: Int
    val blockNumber: Int
    val frameNumber: Int
    val isLastFrame: Boolean
    val data: ByteArray?
    val header: String
    /**
     * It is read-only here; Fragment declares it var, so only Fragment-typed code can set it.
     */
    val pngHeader: String
    val sw: Int?
    val sh: Int?
    val srw: Int?
    val srh: Int?
    val totalPackageCount: Int?
    val x: Int?
    val y: Int?
    var isBinary: Boolean
    val isMissed: Boolean
}
