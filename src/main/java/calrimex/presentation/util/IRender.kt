/*
 * Contract for a viewport renderer that takes image frames, raw bytes and JSON updates, draws them
 * into one bitmap, and exposes that bitmap both on demand and as a stream.
 */
package calrimex.presentation.util

import android.graphics.Bitmap

import com.google.gson.JsonObject

import calrimex.util.viewport.ImageFrame

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

interface IRender {
    fun onImageFrame(imageFrame: ImageFrame)
    fun getCurrentBitmap(): Bitmap
    fun cleanViewport()
    fun getOutput(): Observable<Bitmap>?
    fun onBytes(bytes: ByteArray)
    fun onChangeP2PStatus(ignoreWebSocketImage: Boolean)
    fun onJson(jsonObject: JsonObject)
    fun reset()
    fun resize(width: Int, height: Int)
    fun setBytesObservable(observable: Observable<ByteArray>): Disposable
}
