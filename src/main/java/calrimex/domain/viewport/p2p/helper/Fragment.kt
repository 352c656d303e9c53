/*
 * Record for one fragment of a block, holding raw and Base64 packets in concurrent maps keyed by
 * Int, plus header text and position fields.
 */
package calrimex.domain.viewport.p2p.helper

import java.util.concurrent.ConcurrentHashMap

/**
 * Defaults mark a new fragment as binary, missed, with one package and no data; equals compares
 * data by array reference, not contents.
 */
data class Fragment(
    override val fragmentNumber: Int,
    override val blockNumber: Int,
    override val frameNumber: Int,
    override val isLastFrame: Boolean = false,
    override var isBinary: Boolean = true,
    override val totalPackageCount: Int? = 1,
    override val data: ByteArray? = null,
    override val header: String = "",
    override val isMissed: Boolean = true,
    override var pngHeader: String = "",
    override val packets: ConcurrentHashMap<Int, ByteArray> = ConcurrentHashMap(),
    override val base64Packets: ConcurrentHashMap<Int, String> = ConcurrentHashMap(),
    override var x: Int = 0,
    override var y: Int = 0,
    override var sw: Int? = null,
    override var sh: Int? = null,
    override var srw: Int? = null,
    override var srh: Int? = null
) : IFragment
