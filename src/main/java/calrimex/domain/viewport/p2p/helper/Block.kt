/*
 * Record for one block of a frame, holding its numbering, optional counts, status flags, palette
 * and its fragments in a concurrent map.
 */
package calrimex.domain.viewport.p2p.helper

import java.util.concurrent.ConcurrentHashMap

/**
 * As a data class, equals and hashCode cover the mutable flags and the fragments map, so a Block's
 * hash changes as it fills.
 */
data class Block(
    override val frameNumber: Int,
    override val blockNumber: Int,
    override var totalImages: Int? = null,
    override val packet: Int? = null,
    override val datagram: Int? = null,
    override var nextReceived: Boolean = false,
    override var confirmed: Boolean = false,
    override var palette: String? = null,
    override val fragments: ConcurrentHashMap<Int, IFragment> = ConcurrentHashMap(),
) : IBlock
