/*
 * Composes a remote viewport into one mutable bitmap from two sources: frames decoded by the P2P
 * parser and image frames pushed through onImageFrame. Byte streams from setBytesObservable reach
 * the parser on one single-thread scheduler; parser output is merged with pushed frames, drawn in
 * order on a second single-thread scheduler, and emitted by getOutput as the shared bitmap. The
 * ignoreWebSocketImage flag decides whether pushed frames are used, and it turns on once any P2P
 * frame arrives. reset() discards bitmap, subscriptions and parser state.
 */
package calrimex.presentation.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import com.google.gson.JsonObject

import calrimex.domain.viewport.p2p.helper.IP2PParserV2
import calrimex.domain.viewport.p2p.helper.P2PFrame
import calrimex.util.toNullableBitmap
import calrimex.util.logger.DLogger
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.viewport.Display
import calrimex.util.viewport.ImageFrame
import calrimex.util.viewport.ViewportFrame

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.internal.schedulers.ExecutorScheduler
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.Executors

class ViewportRender(private val p2PParserV2: IP2PParserV2<P2PFrame>) : IRender, DLoggerWrapper {
    /**
     * Single thread on which incoming byte streams are observed before reaching the parser,
     * keeping their chunks in order.
     */
    private val executor = Executors.newFixedThreadPool(1)
    private val scheduler = ExecutorScheduler(executor, false)

    /**
     * Single thread for all canvas drawing, so frames from both sources are drawn one at a time in
     * arrival order.
     */
    private val drawExecutor = Executors.newFixedThreadPool(1)
    private val drawScheduler = ExecutorScheduler(drawExecutor, false)

    private val bytesSubject = PublishSubject.create<ByteArray>()
    /**
     * BehaviorSubject replays the latest pushed frame to a new getOutput subscriber; it is
     * replaced on reset() because a completed subject cannot emit again.
     */
    private var viewportFrameSubject = BehaviorSubject.create<ViewportFrame>()

    override fun getCurrentBitmap(): Bitmap = bitmap

    /**
     * When true, onImageFrame still resizes but no longer forwards image data.
     */
    private var ignoreWebSocketImage = false
    /**
     * Holds the subscriptions made by setBytesObservable so reset() can end them all at once.
     */
    private var disposables = CompositeDisposable()

    /**
     * Starts at 1x1 so getCurrentBitmap and drawing have a valid target before the first resize.
     */
    private var bitmap = createBitmap(1, 1)

    /**
     * Must be rebuilt whenever bitmap is replaced, otherwise drawing would go to the old bitmap.
     */
    private var canvas = Canvas(bitmap)

    private fun createBitmap(
        width: Int,
        height: Int,
        config: Bitmap.Config = Bitmap.Config.ARGB_8888
    ): Bitmap = Bitmap.createBitmap(width, height, config)

    /**
     * The bitmap is supplied as a lambda and called once while the frame is built.
     */
    private fun viewportFrame(x: Float, y: Float, bitmap: () -> Bitmap): ViewportFrame {
        return ViewportFrame(
            bitmap = bitmap(),
            x = x,
            y = y
        )
    }

    override fun cleanViewport() {
        bitmap.eraseColor(Color.BLACK)
        canvas.drawColor(Color.BLACK)
    }

    /**
     * The pipeline first marks P2P as active, then resizes the viewport to a frame's declared
     * width and height when its own bitmap differs from them, merges the pushed websocket frames,
     * and draws each frame onto the shared canvas at its x and y. Every emission is the current
     * bitmap object itself, not a copy, and errors from the parser and the subject trigger
     * resubscription. Disposing the subscription resets the parser. The subject is read when this
     * method is called, so a pipeline built before reset() keeps the old, completed subject.
     */
    override fun getOutput(): Observable<Bitmap>? =
        p2PParserV2.output
            .retry()
            .doOnNext { frame ->
                ignoreWebSocketImage = true
                val frameWidth = frame.width
                val frameHeight = frame.height
                // Frames without a declared size are still drawn; they just never cause a resize.
                if (frameHeight == null || frameWidth == null) {
                    return@doOnNext
                }
                if (frame.bitmap.width != frameWidth || frame.bitmap.height != frameHeight) {
                    resize(frameWidth, frameHeight)
                }
            }
            .map { ViewportFrame(it.bitmap, it.x.toFloat(), it.y.toFloat()) }
            .mergeWith(viewportFrameSubject.retry())
            .observeOn(drawScheduler, true)
            .map { frame ->
                canvas.drawBitmap(frame.bitmap, frame.x, frame.y, null)
            }
            .map { ViewportFrame(bitmap, 0f, 0f) }
            .doOnDispose { p2PParserV2.reset() }
            .map { bitmap }

    override fun onBytes(bytes: ByteArray) {
        bytesSubject.onNext(bytes)
    }

    override fun onChangeP2PStatus(ignoreWebSocketImage: Boolean) {
        this.ignoreWebSocketImage = ignoreWebSocketImage
    }

    override fun onImageFrame(imageFrame: ImageFrame) {
        try {
            // A resize happens only when both width and height strings are non-blank; an
            // IllegalStateException raised here or while decoding is printed and the frame is
            // dropped.
            val resolution = Display.Resolution(imageFrame.width, imageFrame.height)
            if (!imageFrame.width.isBlank() && !imageFrame.height.isBlank()) {
                resize(
                    resolution.widthInt,
                    resolution.heightInt
                )
            }
            if (!ignoreWebSocketImage) {
                val imageString = imageFrame.imageString
                // The image string takes priority; binary data is used only when the string is
                // null or blank, and a frame that decodes to null is skipped.
                if (!imageString.isNullOrBlank()) {
                    imageString.toNullableBitmap()?.let {
                        val frame = viewportFrame(imageFrame.x.toFloat(), imageFrame.y.toFloat()) { it }
                        viewportFrameSubject.onNext(frame)
                    }
                } else {
                    imageFrame.imageBinaryData?.toNullableBitmap()?.let {
                        val frame = viewportFrame(imageFrame.x.toFloat(), imageFrame.y.toFloat()) { it }
                        viewportFrameSubject.onNext(frame)
                    }
                }
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * JSON updates go to the parser unchanged.
     */
    override fun onJson(jsonObject: JsonObject) {
        p2PParserV2.onUpdate(jsonObject)
    }

    override fun reset() {
        // Completing the subject first ends the websocket source in any live getOutput pipeline
        // before the state behind it is replaced.
        viewportFrameSubject.onComplete()
        bitmap = createBitmap(1, 1)
        canvas = Canvas(bitmap)
        disposables.dispose()
        disposables = CompositeDisposable()
        p2PParserV2.reset()
        viewportFrameSubject = BehaviorSubject.create()
    }

    override fun resize(width: Int, height: Int) {
        // Rejects non-positive sizes and any area whose product would overflow an Int, since that
        // product sizes the pixel buffer below.
        if (width <= 0 || height <= 0 || width.toLong() * height > Int.MAX_VALUE) {
            return
        }
        if (bitmap.width != width || bitmap.height != height) {
            synchronized(this) {
                val bufferInt = IntArray(width * height)
                // Only the overlapping top-left region is kept, for example going from 800x600 to
                // 1024x500 copies an 800x500 block using a row stride of 800.
                val widthTemp = if (bitmap.width <= width) bitmap.width else width
                val heightTemp = if (bitmap.height <= height) bitmap.height else height
                bitmap.getPixels(bufferInt, 0, widthTemp, 0, 0, widthTemp, heightTemp)
                bitmap = createBitmap(width, height)
                bitmap.setPixels(bufferInt, 0, widthTemp, 0, 0, widthTemp, heightTemp)
                // Later draws target the new bitmap, while earlier getOutput emissions still
                // reference the old one.
                canvas = Canvas(bitmap)
            }
        }
    }

    /**
     * The returned disposable is also kept in disposables, so either the caller or reset() can end
     * it.
     */
    override fun setBytesObservable(observable: Observable<ByteArray>): Disposable = observable
        .doOnSubscribe {
            if (isDebugEnabled) {
                DLogger
            }
        }
        .observeOn(scheduler, true)
        .retry()
        .let { p2pInput -> p2PParserV2.registerObservable(p2pInput) }
        .apply {
            disposables.add(this)
        }
}
