package calrimex.util.viewport

import android.graphics.Bitmap

/**
 * A bitmap together with the viewport position (x, y) at which it is drawn.
 */
data class ViewportFrame(
        var bitmap: Bitmap,
        val x: Float,
        val y: Float)
