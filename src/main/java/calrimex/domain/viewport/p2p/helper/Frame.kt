/*
 * Groups blocks by Int key under one fragment number.
 */
package calrimex.domain.viewport.p2p.helper

import java.util.concurrent.ConcurrentHashMap

data class Frame(
    override val fragmentNumber: Int,
) : IFrame {
    /**
     * It is declared in the body, so equals and copy ignore it.
     */
    override val blocks: ConcurrentHashMap<Int, IBlock> = ConcurrentHashMap()
}
