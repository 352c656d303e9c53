/*
 * Contract for a frame: its fragment number and its blocks.
 */
package calrimex.domain.viewport.p2p.helper

import java.util.concurrent.ConcurrentHashMap

interface IFrame {
    val fragmentNumber: Int
    val blocks: ConcurrentHashMap<Int, IBlock>
}
