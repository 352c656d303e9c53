/*
 * Forwards each received bitmap to the view's updateViewport.
 */
package calrimex.presentation.presenters

import android.graphics.Bitmap

class ViewportBitmapBinder(private val view: ViewportPresenter.View): (Bitmap)->Unit {

    override fun invoke(bitmap: Bitmap) {
        view.updateViewport(bitmap)
    }

}
