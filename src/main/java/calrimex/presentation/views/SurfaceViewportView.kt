/*
 * Draws caller-supplied bitmaps onto this SurfaceView's surface through an RxJava pipeline.
 * drawBitmap and restoreImage push frames into frameSubject, and combineLatest lets them through
 * only while surfaceSubject (driven by the holder callback) and resizeStateSubject (toggled by
 * resize) are both true. On the main thread, a frame whose bitmap size differs from the stored
 * resolution either reports an oversized width through openGLTextureSizeSubject or resizes the
 * buffer and layout and then closes the pipeline. The pipeline is built lazily by
 * ensureFrameSubscription and removed by onClose, so the next draw call or restore tick builds it
 * again. Frames are drawn on a single-thread executor.
 */
package calrimex.presentation.views

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.resolution
import calrimex.util.viewport.IViewport
import calrimex.util.viewport.ViewportFrame
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function3
import io.reactivex.internal.schedulers.ExecutorScheduler
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.zipWith
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext

class SurfaceViewportView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : SurfaceView(context, attributeSet),
        IViewport,
        DLoggerWrapper {

    /* ************************************************************
     *                    [Public classes]
     ************************************************************ */

    data class Resolution(val width: Int, val height: Int)

    /* ************************************************************
     *                        [Fields]
     ************************************************************ */

    private lateinit var layout: ViewportLayout
    /**
     * One thread, so canvas locking and posting for successive frames never overlap and stay in
     * arrival order.
     */
    private val executor = Executors.newFixedThreadPool(1)
    private val scheduler = ExecutorScheduler(executor, false)
    /**
     * A PublishSubject, so a newly built pipeline only sees frames pushed after it subscribes.
     */
    private val frameSubject = PublishSubject.create<ViewportFrame>()
    /**
     * False until surfaceCreated fires, so frames pushed before the surface exists are held back.
     */
    private val surfaceSubject = BehaviorSubject.createDefault(false)
    /**
     * False only for the span of a resize call.
     */
    private val resizeStateSubject = BehaviorSubject.createDefault(true)
    /**
     * Starts at 1x1, so init and onAttachedToWindow size the buffer to 1x1 until a frame of
     * another size arrives.
     */
    private var resolutionSubject = BehaviorSubject.createDefault(Resolution(1, 1))
    /**
     * Emits false when a frame is wider than maximumTextureSize; nothing here emits true.
     */
    private val openGLTextureSizeSubject = PublishSubject.create<Boolean>()
    private val restoreIterations = 10
    /**
     * Set after the first successful post and cleared by onClose; restoreImage stops pushing once
     * it is true.
     */
    private var firstFrameDrawn = false
    /**
     * Null means no pipeline exists; ensureFrameSubscription checks it.
     */
    private var subscription: Disposable? = null
    private var timerDisposable: Disposable? = null

    /* ************************************************************
     *                        [Properties]
     ************************************************************ */

    override val openGLTextureSizeObserver: Observable<Boolean>
        get() = openGLTextureSizeSubject

    /**
     * The subject always holds a value, so take(1) completes at once and blockingGet does not
     * wait.
     */
    override val resolution: Resolution
        get() = resolutionSubject.take(1).singleElement().blockingGet()

    /**
     * The largest EGL_MAX_PBUFFER_WIDTH over all configs of the default display, or 0 if none are
     * reported; each read initializes and then terminates EGL.
     */
    private val maximumTextureSize: Int
        get() {
            val egl = EGLContext.getEGL() as EGL10
            val display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            egl.eglInitialize(display, version)
            val totalConfigurations = IntArray(1)
            // With a null array this call only writes the config count.
            egl.eglGetConfigs(display, null, 0, totalConfigurations)
            val configurationsList = arrayOfNulls<EGLConfig>(totalConfigurations[0])
            egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations)
            val textureSize = IntArray(1)
            var maximumTextureSize = 0

            // Keeps the maximum, e.g. configs reporting 2048, 8192 and 4096 give 8192.
            for (configurationIndex in 0 until totalConfigurations[0]) {
                egl.eglGetConfigAttrib(display, configurationsList[configurationIndex], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize)
                if (maximumTextureSize < textureSize[0]) {
                    maximumTextureSize = textureSize[0]
                }
            }

            egl.eglTerminate(display)
            return maximumTextureSize
        }

    /* ************************************************************
     *                        [Listeners]
     ************************************************************ */

    private val surfaceCallback = object : SurfaceHolder.Callback {

        // Only logs; the buffer size is set through resize instead.
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            logger { d("surface changed") }
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            logger { d("surface created. thread: ${Thread.currentThread()}") }
            // Lets combineLatest pass frames again, and re-emits the latest one if a frame has
            // already arrived.
            surfaceSubject.onNext(true)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            logger { d("surface destroyed") }
            // Blocks frames so no draw tries to lock a canvas on a missing surface.
            surfaceSubject.onNext(false)
        }
    }


    /* ************************************************************
     *                     [Initializing]
     ************************************************************ */

    init {
        // Registered first so surfaceSubject follows the surface from its creation.
        holder.addCallback(surfaceCallback)
        resize(resolution.width, resolution.height)
    }

    // The main thread and the restore timer's thread both call this; one at a time subscribe once.
    @Synchronized
    private fun ensureFrameSubscription() {
        if (subscription == null) subscribeFrames()
    }

    private fun subscribeFrames() {
        logger { d("subscribe frames") }

        // A frame passes only while the surface exists and no resize is in progress
        val frames = Observable.combineLatest(
                        frameSubject,
                        surfaceSubject,
                        resizeStateSubject,
                        Function3<ViewportFrame, Boolean, Boolean, Pair<Boolean, ViewportFrame>> { bitmap, visible, resized ->
                            (resized && visible) to bitmap
                        })
                .filter { it.first }
                .map { it.second }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { frame ->
                    val frameResolution = frame.bitmap.resolution

                    // Data-class equality, e.g. a 640x480 bitmap against the initial 1x1 triggers
                    // a resize.
                    if (frameResolution != resolution) {
                        // The frame is not resized here but still continues to the drawing step.
                        if (maximumTextureSize < frameResolution.width) {
                            logger { d("bitmap width ${frameResolution.width} is larger then openGL texture size") }
                            openGLTextureSizeSubject.onNext(false)
                        } else {
                            // Updated before resize so the resolution property already returns the
                            // new size below.
                            resolutionSubject.onNext(frameResolution)
                            resize(frameResolution.width, frameResolution.height)
                            // Needs setLayout to have been called before the first frame of a new
                            // size.
                            layout.resetScaling(1f, 1f, 1f)

                            // Sizes the view itself to the buffer when the measured size differs,
                            // e.g. a 640x480 buffer in a 1080x720 view.
                            if ((resolution.width != width) || (resolution.height != height)) {
                                val layoutParams = layoutParams
                                layoutParams.width = resolution.width
                                layoutParams.height = resolution.height
                                setLayoutParams(layoutParams)
                            }

                            // Disposes this pipeline and clears firstFrameDrawn; the next draw
                            // call or restore tick builds a new one at the new size.
                            onClose()
                        }
                    }
                }
                .observeOn(scheduler)
                .toFlowable(BackpressureStrategy.DROP)


        // Errors are only logged.
        subscription = frames.subscribeBy(
                onError = {
                    logger { d("error occurred while surface subscription") }
                    it.printStackTrace()
                },
                onNext = { frame ->
                    val bitmap = Bitmap.createBitmap(frame.bitmap)

                    try {
                        // If the surface goes away after gating, the failure lands in the catch
                        // below and the frame is skipped.
                        val canvas = holder.lockCanvas()
                        canvas.drawBitmap(bitmap, frame.x, frame.y, null)
                        holder.unlockCanvasAndPost(canvas)
                        // Ends restoreImage's repeated pushes.
                        if (!firstFrameDrawn) firstFrameDrawn = true
                    } catch (e: Exception) {
                        logger { d("oops..Can not lock canvas ;-( . Boo - oo.") }
                    }
                }
        )
    }

    /* ************************************************************
     *                      [Public methods]
     ************************************************************ */

    override fun drawBitmap(bitmap: Bitmap) {
        // Builds the pipeline on first use or after onClose.
        ensureFrameSubscription()
        // Whole bitmap drawn at the canvas origin.
        frameSubject.onNext(ViewportFrame(bitmap, 0f, 0f))
    }

    override fun drawBitmap(viewportFrame: ViewportFrame) {
        ensureFrameSubscription()
        frameSubject.onNext(viewportFrame)
    }

    /* ************************************************************
     *                     [Overriding methods]
     ************************************************************ */

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-applies the stored resolution when the view is attached.
        resize(resolution.width, resolution.height)
    }

    override fun onClose() {
        // Also called from the pipeline after a resize.
        subscription?.dispose()
        subscription = null
        firstFrameDrawn = false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only logs; orientation changes do not resize anything here.
        when (newConfig.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> logger { d("portrait") }

            Configuration.ORIENTATION_LANDSCAPE -> logger { d("landscape") }
        }
    }

    /* ************************************************************
     *                        [Layout]
     ************************************************************ */

    fun setLayout(viewportLayout: ViewportLayout) {
        // Held for resetScaling when a frame of a new size arrives.
        layout = viewportLayout
    }

    /* ************************************************************
     *                        [Scaling]
     ************************************************************ */

    override fun resize(width: Int, height: Int) {
        // Closes the gate so combineLatest drops frames while the fixed size changes.
        resizeStateSubject.onNext(false)
        logger { d("resize to $width x $height") }
        holder.setFixedSize(width, height)
        // Reopening makes combineLatest re-emit the latest frame, so the last bitmap is drawn
        // again at the new size.
        resizeStateSubject.onNext(true)
    }

    /**
     * Buffer width over view width, e.g. 1280 over 640 gives 2.0; before layout the view width is
     * 0 and the float division gives Infinity.
     */
    val scaleFactor: Float
        get() = resolution.width.toFloat() / width

    /* ************************************************************
     *                   [Restoring Image]
     ************************************************************ */

    override fun restoreImage(bitmap: Bitmap) {

        // Ticks every 100 ms for at most 10 ticks. Ticks 1 to 9 push the bitmap until a frame is
        // drawn, and tick 10 disposes the timer. An earlier restore's timer is disposed first, so
        // its last tick cannot dispose this one.
        timerDisposable?.dispose()
        // interval runs on a background scheduler, which is why ensureFrameSubscription is
        // synchronized.
        timerDisposable = Observable.interval(100, TimeUnit.MILLISECONDS)
                .zipWith(Observable.range(1, restoreIterations))
                .subscribe { (_, counter) ->
                    if (counter < restoreIterations && !firstFrameDrawn) {
                        ensureFrameSubscription()
                        // Pushes the same bitmap on each tick; the gates may still hold it until
                        // the surface exists.
                        frameSubject.onNext(ViewportFrame(bitmap, 0f, 0f))
                    } else timerDisposable!!.dispose()
                }
    }

    /* ************************************************************
     *                        [Colors]
     ************************************************************ */

    override fun setUnpauseColor(color: Int) {
        // Unpause and pause both only set the background color.
        setBackgroundColor(color)
    }

    override fun setPauseColor(color: Int) {
        setBackgroundColor(color)
    }
}
