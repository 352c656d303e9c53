/*
 * Declares a drawing surface that takes frames or bitmaps, can be resized, restored and closed,
 * sets pause colors and exposes an Observable of Boolean about the OpenGL texture size.
 */
package calrimex.util.viewport

import android.graphics.Bitmap
import calrimex.presentation.views.SurfaceViewportView
import io.reactivex.Observable

interface IViewport {
    val resolution: SurfaceViewportView.Resolution
    val openGLTextureSizeObserver: Observable<Boolean>
    fun drawBitmap(viewportFrame: ViewportFrame)
    fun drawBitmap(image: Bitmap)
    fun resize(newWidth: Int, newHeight: Int)
    fun restoreImage(bitmap: Bitmap)
    fun onClose()
    fun setPauseColor(color: Int)
    fun setUnpauseColor(color: Int)
}
