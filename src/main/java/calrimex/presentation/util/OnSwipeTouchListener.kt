/*
 * Touch listener that feeds every touch event to a GestureDetector and turns flings into swipe
 * callbacks. The inner listener compares the horizontal and vertical travel between the fling's
 * start and end events, picks the larger axis, and calls the matching hook only when both distance
 * and velocity pass 100. Only the left and right hooks are open for subclasses to override.
 */
package calrimex.presentation.util

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import kotlin.math.abs

open class OnSwipeTouchListener(val context: Context) : View.OnTouchListener {

    private val gestureDetector: GestureDetector = GestureDetector(context, GestureListener())

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // The detector's answer becomes the listener's answer, which decides whether the view
        // keeps getting the rest of the gesture.
        return gestureDetector.onTouchEvent(event)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Distance is compared in the MotionEvent coordinate units and velocity in the units
         * GestureDetector reports; both limits must be strictly exceeded.
         */
        private val swipeThreshold = 100
        private val swipeVelocityThreshold = 100

        /**
         * Returning true here claims the down event, without which the detector would see no fling
         * for this gesture.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            var result = false
            try {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                // The dominant axis wins, for example diffX 150 and diffY -40 with velocityX 300
                // gives a right swipe, while diffX -80 on that axis gives nothing because 80 is
                // under the threshold.
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > swipeThreshold && abs(velocityX) > swipeVelocityThreshold) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (abs(diffY) > swipeThreshold && abs(velocityY) > swipeVelocityThreshold) {
                        if (diffY > 0) {
                            onSwipeBottom();
                        } else {
                            onSwipeTop();
                        }
                    }
                }
                // The fling counts as handled even when it was too short or slow to trigger a
                // hook; only an exception leaves the result false.
                result = true;
            } catch (e: Exception) {
                e.printStackTrace()
            };

            return result;
        }
    }

    open fun onSwipeRight() {

    }

    open fun onSwipeLeft() {}

    fun onSwipeTop() {}

    fun onSwipeBottom() {}
}
