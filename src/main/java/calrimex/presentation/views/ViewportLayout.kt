/*
 * Hosts a zoomable, scrollable viewport inside a horizontal and a vertical scroll view, and turns
 * raw touches into viewport coordinates for a Listener. onTouchEvent moves two tap marker views,
 * then passes each event to GestureHandler. The GestureHandler callbacks subtract the viewport's
 * offset inside this layout and multiply by the viewport's scaleFactor. They forward only points
 * that fall strictly inside the scaled viewport. Pinch callbacks update the shared scaleFactor and
 * prevScaleFactor, and scaleView, actualSize, fitToWindow and resetScaling resize the viewport to
 * resolution times that factor on the main thread. scaleView reads both factors when its coroutine
 * runs, so they must be set before it is launched.
 */
package calrimex.presentation.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import calrimex.CalriMexApplication
import calrimex.R
import calrimex.util.logger.DLogger
import calrimex.util.logger.DLoggerWrapper
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Children are looked up by id in init, so the inflated layout must contain the horizontal,
 * vertical and viewport views of these types.
 */
class ViewportLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), DLoggerWrapper {

    /**
     * Receives every touch event from onTouchEvent and calls back into the anonymous listener
     * built in init.
     */
    private val gestureHandler: GestureHandler
    /**
     * Null until setListener runs; while null, the pointer callbacks still compute coordinates but
     * deliver nothing.
     */
    private var listener: Listener? = null

    /**
     * Set by the first onScale step that gets past the span threshold and cleared in onScaleEnd;
     * while set, small span changes are no longer ignored.
     */
    private var isScaling = false
    /**
     * True only while the scrollBy callback runs; scale callbacks return false during that window.
     */
    private var isScrolling = false

    /**
     * Upper bound for scaleFactor; an onScale step whose product would exceed it is refused, e.g.
     * 2.8 × 1.1 = 3.08 leaves the factor at 2.8.
     */
    private val maxScale = 3
    /**
     * Zoom relative to the viewport's resolution; scaleView sizes the viewport to resolution times
     * this value, and GestureHandler reads it live through the delegate.
     */
    private var scaleFactor = 1F
    /**
     * Factor before the latest change; scaleView compares against it to detect a shrink and
     * restores it when that shrink is refused.
     */
    private var prevScaleFactor = 1F
    /**
     * One marker slot per tracked pointer, filled by setTapPointView; pointers beyond the second
     * get no marker.
     */
    private val tapPointViews = arrayOfNulls<View>(2)
    private val touchEvents = BehaviorSubject.create<MotionEvent>()
    /**
     * Also read by every coordinate callback for its location, size and own scaleFactor.
     */
    internal var viewport: SurfaceViewportView

    private var verticalScroll: VerticalScroll
    private var horizontalScroll: HorizontalScroll
    /**
     * Read on every access, so it follows the current display metrics after rotation.
     */
    private val displayWidth
        get() = resources.displayMetrics.widthPixels

    init {
        // Attaches the inflated children to this layout, which the findViewById calls below rely
        // on.
        LayoutInflater.from(context).inflate(R.layout.surface_view_viewport, this, true)
        horizontalScroll = findViewById(R.id.horizontal)
        verticalScroll = findViewById(R.id.vertical)
        viewport = findViewById(R.id.viewport)

        viewport.setLayout(this)

        // The delegate's getters are evaluated on each access, so GestureHandler sees the current
        // density, timeout and zoom rather than values captured at construction.
        gestureHandler = GestureHandler(context, object : GestureHandler.Delegate {
            override val dpi: Int get() = resources.displayMetrics.densityDpi

            override val longPressTimeout: Long get() = ViewConfiguration.getLongPressTimeout().toLong()

            override val scaleFactor: Float get() = this@ViewportLayout.scaleFactor

        }, object : GestureHandler.Listener {
            // Pinch focus in scaled viewport coordinates and the scroll offset reached by the
            // previous pinch step, shared between onScaleBegin and onScale.
            var prevOffsetX: Float = 0F
            var prevOffsetY: Float = 0F
            var focusX: Float = 0F
            var focusY: Float = 0F

            // The difference of the two locations is the viewport's offset inside this layout; it
            // is removed and the rest scaled by the viewport's factor. Viewport at (40, 300),
            // layout at (0, 200), touch (140, 150) and factor 2 give (200, 100).
            override fun onLeftDown(x: Float, y: Float) {
                val viewportLocation = IntArray(2)
                for (i in viewportLocation.indices) {
                    viewportLocation[i] = 0
                }

                val parentLocation = IntArray(2)
                for (i in parentLocation.indices) {
                    parentLocation[i] = 0
                }

                // When apiVersionLessOrEqualsThan(O_MR1) holds, the viewport's window location is
                // used, otherwise its screen location; the parent is always measured on screen.
                if (CalriMexApplication.calriMexManager.deviceManager.apiVersionLessOrEqualsThan(Build.VERSION_CODES.O_MR1)) {
                    viewport.getLocationInWindow(viewportLocation)
                } else {
                    viewport.getLocationOnScreen(viewportLocation)
                }

                getLocationOnScreen(parentLocation)
                val correctedX = scalePoint(x - (viewportLocation[0] - parentLocation[0]))
                val correctedY = scalePoint(y - (viewportLocation[1] - parentLocation[1]))

                // Bounds are strict and scaled like the point, so points on the viewport's edges
                // or at zero are dropped rather than forwarded.
                if (correctedX > 0F
                        && correctedY > 0F
                        && correctedX < scalePoint(viewport.width.toFloat())
                        && correctedY < scalePoint(viewport.height.toFloat())) {
                    listener?.onLeftDown(correctedX, correctedY)
                }
            }

            // Same conversion and bounds check as onLeftDown, delivered as onRightUp.
            override fun onRightUp(x: Float, y: Float) {
                val viewportLocation = IntArray(2)
                for (i in viewportLocation.indices) {
                    viewportLocation[i] = 0
                }

                val parentLocation = IntArray(2)
                for (i in parentLocation.indices) {
                    parentLocation[i] = 0
                }

                if (CalriMexApplication.calriMexManager.deviceManager.apiVersionLessOrEqualsThan(Build.VERSION_CODES.O_MR1)) {
                    viewport.getLocationInWindow(viewportLocation)
                } else {
                    viewport.getLocationOnScreen(viewportLocation)
                }

                getLocationOnScreen(parentLocation)

                val correctedX = scalePoint(x - (viewportLocation[0] - parentLocation[0]))
                val correctedY = scalePoint(y - (viewportLocation[1] - parentLocation[1]))

                if (correctedX > 0F
                        && correctedY > 0F
                        && correctedX < scalePoint(viewport.width.toFloat())
                        && correctedY < scalePoint(viewport.height.toFloat())) {
                    listener?.onRightUp(correctedX, correctedY)
                }
            }

            // Same conversion and bounds check as onLeftDown, delivered as onRightDown.
            override fun onRightDown(x: Float, y: Float) {
                val viewportLocation = IntArray(2)
                for (i in viewportLocation.indices) {
                    viewportLocation[i] = 0
                }

                val parentLocation = IntArray(2)
                for (i in parentLocation.indices) {
                    parentLocation[i] = 0
                }

                if (CalriMexApplication.calriMexManager.deviceManager.apiVersionLessOrEqualsThan(Build.VERSION_CODES.O_MR1)) {
                    viewport.getLocationInWindow(viewportLocation)
                } else {
                    viewport.getLocationOnScreen(viewportLocation)
                }

                getLocationOnScreen(parentLocation)

                val correctedX = scalePoint(x - (viewportLocation[0] - parentLocation[0]))
                val correctedY = scalePoint(y - (viewportLocation[1] - parentLocation[1]))

                if (correctedX > 0F
                        && correctedY > 0F
                        && correctedX < scalePoint(viewport.width.toFloat())
                        && correctedY < scalePoint(viewport.height.toFloat())) {
                    listener?.onRightDown(correctedX, correctedY)
                }
            }

            // Same conversion and bounds check as onLeftDown, delivered as onLeftUp.
            override fun onLeftUp(x: Float, y: Float) {
                val viewportLocation = IntArray(2)
                for (i in viewportLocation.indices) {
                    viewportLocation[i] = 0
                }

                val parentLocation = IntArray(2)
                for (i in parentLocation.indices) {
                    parentLocation[i] = 0
                }

                if (CalriMexApplication.calriMexManager.deviceManager.apiVersionLessOrEqualsThan(Build.VERSION_CODES.O_MR1)) {
                    viewport.getLocationInWindow(viewportLocation)
                } else {
                    viewport.getLocationOnScreen(viewportLocation)
                }

                getLocationOnScreen(parentLocation)

                val correctedX = scalePoint(x - (viewportLocation[0] - parentLocation[0]))
                val correctedY = scalePoint(y - (viewportLocation[1] - parentLocation[1]))

                if (correctedX > 0F
                        && correctedY > 0F
                        && correctedX < scalePoint(viewport.width.toFloat())
                        && correctedY < scalePoint(viewport.height.toFloat())) {
                    listener?.onLeftUp(correctedX, correctedY)
                }
            }

            // Both scroll views receive the full (x, y) delta; isScrolling brackets the call so
            // scale callbacks made during it are refused.
            override fun scrollBy(x: Int, y: Int) {
                isScrolling = true
                verticalScroll.scrollBy(x, y)
                horizontalScroll.scrollBy(x, y)
                isScrolling = false
            }

            // Same conversion and bounds check as onLeftDown, delivered as onMove.
            override fun onMove(x: Float, y: Float) {
                val viewportLocation = IntArray(2)
                for (i in viewportLocation.indices) {
                    viewportLocation[i] = 0
                }

                val parentLocation = IntArray(2)
                for (i in parentLocation.indices) {
                    parentLocation[i] = 0
                }

                if (CalriMexApplication.calriMexManager.deviceManager.apiVersionLessOrEqualsThan(Build.VERSION_CODES.O_MR1)) {
                    viewport.getLocationInWindow(viewportLocation)
                } else {
                    viewport.getLocationOnScreen(viewportLocation)
                }

                getLocationOnScreen(parentLocation)

                val correctedX = scalePoint(x - (viewportLocation[0] - parentLocation[0]))
                val correctedY = scalePoint(y - (viewportLocation[1] - parentLocation[1]))

                if (correctedX > 0F
                        && correctedY > 0F
                        && correctedX < scalePoint(viewport.width.toFloat())
                        && correctedY < scalePoint(viewport.height.toFloat())) {
                    listener?.onMove(correctedX, correctedY)
                }
            }

            // Same conversion and bounds check as onLeftDown, delivered as onDoubleTap.
            override fun onDoubleTap(x: Float, y: Float) {
                val viewportLocation = IntArray(2)
                for (i in viewportLocation.indices) {
                    viewportLocation[i] = 0
                }

                val parentLocation = IntArray(2)
                for (i in parentLocation.indices) {
                    parentLocation[i] = 0
                }

                if (CalriMexApplication.calriMexManager.deviceManager.apiVersionLessOrEqualsThan(Build.VERSION_CODES.O_MR1)) {
                    viewport.getLocationInWindow(viewportLocation)
                } else {
                    viewport.getLocationOnScreen(viewportLocation)
                }

                getLocationOnScreen(parentLocation)

                val correctedX = scalePoint(x - (viewportLocation[0] - parentLocation[0]))
                val correctedY = scalePoint(y - (viewportLocation[1] - parentLocation[1]))

                if (correctedX > 0F
                        && correctedY > 0F
                        && correctedX < scalePoint(viewport.width.toFloat())
                        && correctedY < scalePoint(viewport.height.toFloat())) {
                    listener?.onDoubleTap(correctedX, correctedY)
                }
            }

            // Fixes the pinch focus for the whole gesture; the detector's focus goes through the
            // same conversion as taps.
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                if (isScrolling) {
                    return false
                }

                val screenX = detector.focusX
                val screenY = detector.focusY

                val viewportLocation = IntArray(2)
                for (i in viewportLocation.indices) {
                    viewportLocation[i] = 0
                }

                val parentLocation = IntArray(2)
                for (i in parentLocation.indices) {
                    parentLocation[i] = 0
                }

                if (CalriMexApplication.calriMexManager.deviceManager.apiVersionLessOrEqualsThan(Build.VERSION_CODES.O_MR1)) {
                    viewport.getLocationInWindow(viewportLocation)
                } else {
                    viewport.getLocationOnScreen(viewportLocation)
                }

                getLocationOnScreen(parentLocation)
                val correctedX = scalePoint(screenX - (viewportLocation[0] - parentLocation[0]))
                val correctedY = scalePoint(screenY - (viewportLocation[1] - parentLocation[1]))

                // If the focus falls outside the viewport, the focus from the previous gesture is
                // kept.
                if (correctedX > 0F
                        && correctedY > 0F
                        && correctedX < scalePoint(viewport.width.toFloat())
                        && correctedY < scalePoint(viewport.height.toFloat())) {
                    focusX = correctedX
                    focusY = correctedY
                }
                // The offset the current zoom already has at this focus, so the first step scrolls
                // only by its own change.
                prevOffsetX = (focusX * scaleFactor) - focusX
                prevOffsetY = (focusY * scaleFactor) - focusY

                val tag = loggerTag
                if (isDebugEnabled) {
                    DLogger.debug(tag, "focusX=$focusX focusY=$focusY")
                }

                return true
            }

            // Each accepted step scrolls by the change in focus offset. With focusX 100 and
            // scaleFactor going 1, 1.2, 1.32, offsets are 0, 20 and 32, so scaleView is asked to
            // scroll 20 and then 12.
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Small span changes do not start a scale gesture
                if (detector.currentSpan - detector.previousSpan < 20
                        && detector.currentSpan - detector.previousSpan > -20
                        && !isScaling) {
                    return false
                }

                if (isScrolling) {
                    return false
                }

                // Set before the maxScale check, so even a refused step ends the small-span
                // filtering until onScaleEnd.
                isScaling = true

                val currentZoomLevel = scaleFactor * detector.scaleFactor
                if (currentZoomLevel > maxScale) {
                    return false
                }

                // Saved before the update so scaleView can tell a shrink from a growth and can
                // undo a refused shrink.
                prevScaleFactor = scaleFactor
                scaleFactor = currentZoomLevel

                val offsetX = (focusX * scaleFactor) - focusX
                val offsetY = (focusY * scaleFactor) - focusY

                // Scroll deltas are the change since the last step, not the total offset.
                scaleView(offsetX - prevOffsetX, offsetY - prevOffsetY)
                prevOffsetX = offsetX
                prevOffsetY = offsetY
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                val tag = loggerTag
                if (isDebugEnabled) {
                    DLogger.debug(tag, "onScaleEnd")
                }

                val scaleTag = loggerTag
                if (isDebugEnabled) {
                    DLogger.debug(scaleTag, "scaleFactor=$scaleFactor")
                }

                // The next gesture starts with small span changes filtered again.
                isScaling = false
            }
        })
    }

    /**
     * Uses the viewport's own scaleFactor, not this layout's; the bounds checks compare against
     * sizes scaled the same way.
     */
    fun scalePoint(point: Float): Float = (viewport.scaleFactor * point)

    /**
     * Resets the zoom to 1 immediately, while the resize itself runs later on the main thread.
     */
    fun actualSize() {
        scaleFactor = 1F
        // As in resetScaling, so that scaleView does not take this for a refused shrink.
        prevScaleFactor = 1F
        GlobalScope.launch(Dispatchers.Main) {
            viewport.apply {
                layoutParams.width = resolution.width
                layoutParams.height = resolution.height
                requestLayout()
                // scaleView repeats the sizing from resolution × 1 and scrolls one pixel on each
                // axis, since 1F rounds to 1.
                scaleView(1F, 1F)
            }
        }
    }

    /**
     * Fits the viewport to the layout: by height in landscape, by width in portrait, unchanged
     * otherwise. In portrait with layout width 1080 and viewport 720 × 400, the factor 1.5 gives
     * 1080 × 600.
     */
    fun fitToWindow() {
        GlobalScope.launch(Dispatchers.Main) {
            val scaleFactorX: Float = when (resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> height.toFloat() / viewport.height
                Configuration.ORIENTATION_PORTRAIT -> width.toFloat() / viewport.width
                else -> 1F
            }

            viewport.apply {
                // Inside apply, width and height are the viewport's current size, while the
                // numerators of the factor above are this layout's.
                layoutParams.width = (width * scaleFactorX).roundToInt()
                layoutParams.height = (height * scaleFactorX).roundToInt()
                requestLayout()

                // Re-expresses the fitted size relative to resolution, e.g. 1080 / 1440 = 0.75;
                // prevScaleFactor is set equal so scaleView does not see a shrink and refuse it.
                this@ViewportLayout.scaleFactor = layoutParams.width.toFloat() / resolution.width
                prevScaleFactor = this@ViewportLayout.scaleFactor
            }

            // Resizes again from resolution × scaleFactor, which matches the fitted width up to
            // rounding.
            scaleView(1F, 1F)
        }
    }

    /**
     * Only logs the new orientation; sizes are not recomputed here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                val tag = loggerTag
                if (isDebugEnabled) {
                    DLogger.debug(tag, "ORIENTATION_LANDSCAPE")
                }
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                val tag = loggerTag
                if (isDebugEnabled) {
                    DLogger.debug(tag, "ORIENTATION_PORTRAIT")
                }
            }
        }
    }

    /**
     * Always returns true, so this layout keeps receiving the whole touch stream. setTapPointView
     * must run first, because on DOWN or MOVE the marker slots are dereferenced with !!.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            for (i in 0 until it.pointerCount) {
                if (i == tapPointViews.size) break

                // Only DOWN and MOVE reposition markers, so a second pointer's marker first
                // appears on a MOVE.
                if (it.actionMasked == MotionEvent.ACTION_DOWN || it.actionMasked == MotionEvent.ACTION_MOVE) {
                    val pointerCoords = MotionEvent.PointerCoords()
                    it.getPointerCoords(i, pointerCoords)
                    // Shifts the marker by half its width so it sits around the pointer.
                    tapPointViews[i]!!.x = pointerCoords.x - (tapPointViews[i]!!.width / 2)
                    tapPointViews[i]!!.y = pointerCoords.y - (tapPointViews[i]!!.width / 2)

                    // A marker is hidden when its top-left corner lies past the viewport's width
                    // or height.
                    if (tapPointViews[i]!!.x <= viewport.width
                            && tapPointViews[i]!!.y <= viewport.height) {
                        tapPointViews[i]!!.visibility = View.VISIBLE
                    } else {
                        tapPointViews[i]!!.visibility = View.GONE
                    }
                }
            }

            // ACTION_UP ends the gesture, so both markers hide, including one still shown for a
            // second pointer.
            if (it.actionMasked == MotionEvent.ACTION_UP) {
                for (view in tapPointViews) {
                    view?.visibility = View.GONE
                }
            }

            // GestureHandler gets the event after the markers update; its callbacks run the
            // coordinate conversion set up in init.
            gestureHandler.onTouch(it)
            touchEvents.onNext(event)
        }

        return true
    }

    /**
     * Sets the zoom directly, without the maxScale or shrink checks, and scrolls by the given
     * amounts. Both factors are set equal, so a later scaleView does not count this as a shrink.
     */
    fun resetScaling(factor: Float, focusX: Float, focusY: Float) {
        scaleFactor = factor
        prevScaleFactor = factor

        GlobalScope.launch(Dispatchers.Main) {
            viewport.apply {
                val newWidth = resolution.width * factor
                val newHeight = resolution.height * factor

                layoutParams.apply {
                    width = newWidth.roundToInt()
                    height = newHeight.roundToInt()
                }

                // Reassigning layoutParams makes the view apply the new size and request a layout.
                layoutParams = layoutParams

                // Each scroll view gets only its own axis here, unlike the scrollBy callback.
                horizontalScroll.scrollBy(focusX.roundToInt(), 0)
                verticalScroll.scrollBy(0, focusY.roundToInt())
            }
        }
    }

    /**
     * Resizes the viewport to resolution × scaleFactor and scrolls by the two arguments, rounded
     * to whole pixels. It runs later on the main thread and reads scaleFactor and prevScaleFactor
     * at that time.
     */
    fun scaleView(focusX: Float, focusY: Float) {
        GlobalScope.launch(Dispatchers.Main) {
            viewport.apply {
                val newWidth = resolution.width * this@ViewportLayout.scaleFactor
                val newHeight = resolution.height * this@ViewportLayout.scaleFactor

                // A shrink that would make the viewport narrower than the display, in landscape or
                // portrait, is undone: scaleFactor returns to prevScaleFactor and nothing is
                // resized or scrolled. With resolution width 1280 and display 1080, going from 0.9
                // to 0.8 gives 1024 and is refused.
                if (this@ViewportLayout.scaleFactor - prevScaleFactor < 0) {
                    when (resources.configuration.orientation) {
                        Configuration.ORIENTATION_LANDSCAPE -> {

                            if (newWidth < displayWidth) {
                                this@ViewportLayout.scaleFactor = prevScaleFactor
                                return@launch
                            }
                        }

                        Configuration.ORIENTATION_PORTRAIT -> {

                            if (newWidth < displayWidth) {
                                this@ViewportLayout.scaleFactor = prevScaleFactor
                                return@launch
                            }
                        }
                    }
                }

                layoutParams.apply {
                    width = newWidth.roundToInt()
                    height = newHeight.roundToInt()
                }

                layoutParams = layoutParams

                horizontalScroll.scrollBy(focusX.roundToInt(), 0)
                verticalScroll.scrollBy(0, focusY.roundToInt())

                requestLayout()
            }
        }
    }

    /**
     * The lambda is called once here and its result kept; a null result leaves all pointer
     * callbacks undelivered.
     */
    internal fun setListener(listener: () -> Listener?) {
        this.listener = listener()
    }

    /**
     * Receives points already in scaled viewport coordinates, and only when they lie strictly
     * inside the viewport.
     */
    interface Listener {
        fun onLeftDown(correctedX: Float, correctedY: Float)

        fun onLeftUp(correctedX: Float, correctedY: Float)

        fun onRightDown(correctedX: Float, correctedY: Float)

        fun onRightUp(correctedX: Float, correctedY: Float)

        fun onDoubleTap(correctedX: Float, correctedY: Float)

        fun onMove(correctedX: Float, correctedY: Float)

    }

    /**
     * Must be called before the first touch; the two views become the markers for the first and
     * second pointer.
     */
    fun setTapPointView(first: View, second: View) {
        tapPointViews[0] = first
        tapPointViews[1] = second
    }
}
