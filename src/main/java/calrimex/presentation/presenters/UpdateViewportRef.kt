/*
 * Forwards each bitmap it receives to the view's updateViewport, one call per bitmap.
 */
package calrimex.presentation.presenters

import android.graphics.Bitmap

class UpdateViewportRef(private val view: ViewportPresenter.View) : (Bitmap) -> Unit {
    override fun invoke(it: Bitmap) {
        view.updateViewport(it)
    }
}
