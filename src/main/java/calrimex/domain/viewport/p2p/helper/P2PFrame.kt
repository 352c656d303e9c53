/*
 * A bitmap placed at x, y, with optional width and height that default to null.
 */
package calrimex.domain.viewport.p2p.helper

import android.graphics.Bitmap

data class P2PFrame(val bitmap: Bitmap,
                    val x: Int,
                    val y: Int,
                    val width: Int? = null,
                    val height: Int? = null

)
