/*
 * Turns raw touch events into left and right down/up, move, scroll, scale and double-tap callbacks
 * on Listener. onTouch feeds each event first to a ScaleGestureDetector and a GestureDetector,
 * whose listeners set the shared isInScale and isScrolling flags. While either flag is set,
 * onTouch swallows the rest of the gesture. Single-finger events then run a small state machine
 * over the down point, the moving, down-sent, long-press and double-tap flags, and a coroutine
 * timer for long press. Flags are cleared on ACTION_UP, except isScrolling, which its own timer
 * clears.
 */
package calrimex.presentation.views

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import calrimex.util.logger.DLoggerWrapper

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs

class GestureHandler(context: Context, private val delegate: Delegate, private val listener: Listener) :
    DLoggerWrapper {
    private var isDown = false
    private var isMoving = false
    private var isLongPress = false
    /**
     * Set once a left or right down has gone out for the current gesture, so onLeftDown is sent at
     * most once per gesture.
     */
    private var isDownSent = false
    private var isInScale = false
    private var downX = 0f
    private var downY = 0f
    private var isScrolling = false
    private var isDoubleTapped = false
    /**
     * Pending long-press timer started on ACTION_DOWN and cancelled by a drag past the slop, by
     * ACTION_UP, or by a two-finger event the gesture detector accepts.
     */
    private var longPressJob: Job? = null

    /**
     * Drag threshold in pixels, where dpi / 40 is integer division: dpi 320 with scaleFactor 2
     * gives 8 * 2 = 16, and dpi 100 gives 2, not 2.5.
     */
    private val touchSlop: Float
        get() = ((delegate.dpi / 40) * delegate.scaleFactor)

    private val scaleDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetector

    private val scaleListener: ScaleGestureDetector.OnScaleGestureListener =
        object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                // A begun scale holds back clicks and moves until the last finger lifts.
                return listener.onScaleBegin(detector).also { if (it) isInScale = true }
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                return listener.onScale(detector)
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                listener.onScaleEnd(detector)
            }
        }

    private val gestureListener: GestureDetector.OnGestureListener =
        object : GestureDetector.SimpleOnGestureListener() {

            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            override fun onScroll(e1: MotionEvent?,
                                  e2: MotionEvent,
                                  distanceX: Float,
                                  distanceY: Float): Boolean {
                // Only two-finger drags scroll, because one-finger drags are handled in onTouch as
                // moves.
                if (e2.pointerCount != 2) return true
                // Ignored during a pinch or once a single-finger drag has started.
                if (isInScale || isMoving) return true
                isScrolling = true

                listener.scrollBy(distanceX.toInt(), distanceY.toInt())

                // Each call starts its own timer that clears isScrolling 500 ms later, and the
                // ACTION_UP reset in onTouch leaves this flag alone.
                GlobalScope.launch {
                    delay(500)
                    isScrolling = false
                }
                return true
            }

            // GestureDetector calls this for each event of the second tap, but only the first call
            // fires onDoubleTap; the flag then makes ACTION_UP skip the left click, and a drag
            // past the slop clears it.
            override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                val result = !isDoubleTapped
                if (result) {
                    isDoubleTapped = true

                    listener.onDoubleTap(e.x, e.y)
                }
                return result
            }
        }

    init {
        scaleDetector = ScaleGestureDetector(context, scaleListener)
        gestureDetector = GestureDetector(context, gestureListener)
    }

    fun onTouch(event: MotionEvent) {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // The detector gets this event a second time, and a true result for a two-finger event
        // cancels any pending long press.
        if (event.pointerCount == 2) {
            if (gestureDetector.onTouchEvent(event)) longPressJob?.cancel()
        }

        // While pinching or scrolling, the single-finger logic is bypassed, and ACTION_UP resets
        // the gesture flags so the next touch starts fresh.
        if (isInScale || isScrolling) {
            if (event.action == MotionEvent.ACTION_UP) {
                isInScale = false
                isDown = false
                isMoving = false
                isDownSent = false
                isLongPress = false
                isDoubleTapped = false
            }

            return
        }

        if (event.pointerCount != 1) return

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDown = true
                downX = event.x
                downY = event.y

                longPressJob?.cancel()
                // After longPressTimeout ms, a finger that is still down and is not dragging,
                // scrolling or scaling fires a right down and up at the down point; isDownSent
                // then blocks a later left down.
                longPressJob = GlobalScope.launch {
                    delay(delegate.longPressTimeout)
                    if (isDown && !isMoving && !isScrolling && !isInScale) {
                        isLongPress = true
                        listener.onRightDown(downX, downY)
                        isDownSent = true
                        listener.onRightUp(downX, downY)
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = abs(event.x - downX)
                val dy = abs(event.y - downY)
                val touchSlop = touchSlop
                // Either axis past the slop makes this a drag: the long press is dropped, and a
                // left down is sent once at the original point before onMove.
                if (dx > touchSlop || dy > touchSlop) {
                    longPressJob?.cancel()
                    isMoving = true
                    isDoubleTapped = false
                    if (!isDownSent && !isLongPress) {
                        isDownSent = true
                        listener.onLeftDown(downX, downY)
                    }
                    listener.onMove(event.x, event.y)
                }
            }
            MotionEvent.ACTION_UP -> {
                isDown = false
                longPressJob?.cancel()

                // The second tap of a double tap ends here without a left click.
                if (isDoubleTapped) {
                    isMoving = false
                    isDownSent = false
                    isLongPress = false
                    isDoubleTapped = false
                    longPressJob = null
                    return
                }

                // Sends the left down here if neither a drag nor a long press already did.
                if (!isDownSent && !isLongPress) {
                    isDownSent = true
                    if (isMoving) {
                        listener.onLeftDown(event.x, event.y)
                    } else {
                        listener.onLeftDown(downX, downY)
                    }
                }

                // The up goes to the lift point after a drag; otherwise, including after a long
                // press, it goes to the down point.
                if (isMoving && !isLongPress) {
                    listener.onLeftUp(event.x, event.y)
                } else {
                    listener.onLeftUp(downX, downY)
                }

                isMoving = false
                isDownSent = false
                isLongPress = false
                isDoubleTapped = false
                longPressJob = null
            }
        }
    }

    interface Listener {
        fun onMove(x: Float, y: Float)
        fun onScaleBegin(detector: ScaleGestureDetector): Boolean
        fun onScale(detector: ScaleGestureDetector): Boolean
        fun onScaleEnd(detector: ScaleGestureDetector)
        fun scrollBy(x: Int, y: Int)
        fun onLeftDown(x: Float, y: Float)
        fun onLeftUp(x: Float, y: Float)
        fun onRightDown(x: Float, y: Float)
        fun onRightUp(x: Float, y: Float)
        fun onDoubleTap(x: Float, y: Float)
    }

    /**
     * Supplies the long-press delay in milliseconds, as passed to delay, and the dpi and
     * scaleFactor behind touchSlop.
     */
    interface Delegate {
        val longPressTimeout: Long
        val scaleFactor: Float
        val dpi: Int
    }

    companion object
}
