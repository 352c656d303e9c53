/*
 * Contract for a block: numbering, optional counts, status flags, palette and fragments.
 */
package calrimex.domain.viewport.p2p.helper

import java.util.concurrent.ConcurrentHashMap

interface IBlock {
    val frameNumber: Int
    val blockNumber: Int
    var totalImages: Int?
    val packet: Int?
    val datagram: Int?
    var nextReceived: Boolean
    var confirmed: Boolean
    /**
     * It is read-only here, but Block declares it var.
     */
    val palette: String?
    val fragments: ConcurrentHashMap<Int, IFragment>

}
