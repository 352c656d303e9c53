package calrimex.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import androidx.fragment.app.Fragment

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import calrimex.presentation.views.SurfaceViewportView
import calrimex.util.logger.DLogger
import calrimex.util.logger.DLoggerWrapper

import io.reactivex.functions.Consumer

import java.net.URLDecoder
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import okhttp3.Cookie
import okhttp3.Headers
import okhttp3.WebSocket

/**
 * A new instance per call, because SimpleDateFormat is not thread-safe. Locale.US keeps the
 * pattern's digits independent of the device locale.
 */
fun createDateFormat(): SimpleDateFormat {
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
}

fun Fragment.getSimpleTag() = getSimpleName()

fun Any.getSimpleName(): String = javaClass.simpleName

/**
 * parse throws when the text does not match the pattern. A null zone keeps the formatter's
 * default.
 */
fun String.toDate(timeZone: TimeZone? = null): Date {
    return createDateFormat()
        .also { dateFormat -> timeZone?.also { t -> dateFormat.timeZone = t } }
        .parse(this)
}

fun Date.toFormatString(simpleDateFormat: SimpleDateFormat): String {
    return simpleDateFormat.format(this)
}

fun Any.toJsonString(): String {
    return GsonBuilder().create().toJson(this)
}

/**
 * T is erased here, so Gson cannot convert elements to T. Objects come back as Gson's default map
 * types. Any failure is logged and yields an empty list.
 */
fun <T> JsonElement.toTypedList(): List<T> {
    return try {
        GsonBuilder().create().fromJson(
            this,
            object : TypeToken<ArrayList<T>>() {}.type
        )
    } catch (th: Throwable) {
        DLogger.debug(javaClass.name) { "${th.message}" }
        listOf()
    }
}

inline fun <reified T> JsonElement.toTypedObject(): T {
    return GsonBuilder().create().fromJson(
        this,
        object : TypeToken<T>() {}.type
    )
}

/**
 * Nested objects or arrays make asString throw, which aborts the whole conversion.
 */
fun JsonObject.toMap(): Map<String, String> {
    return hashMapOf<String, String>().apply {
        keySet().forEach { k ->
            this@toMap.get(k)?.asString?.also {
                put(k, it)
            }
        }
    }
}

inline fun <reified T> String.toTypedObject(): T {
    return GsonBuilder().setLenient().create().fromJson(
        this,
        object : TypeToken<T>() {}.type
    )
}

fun WebSocket.getUrl() = request().url()

fun Cookie.print(tag: String = getSimpleName()) {
    DLogger.debug("===========${tag}===========") { "$this" }
}

fun WebSocket.getRequestHeaders(): Headers = request().headers() ?: Headers.Builder().build()

val Bitmap.resolution get() = SurfaceViewportView.Resolution(width, height)

fun String.toNullableBitmap(): Bitmap? {
    // Bad Base64 throws, while bytes that are not an image give null.
    val array = Base64.decode(this.toByteArray(), Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(array, 0, array.size)
}

fun ByteArray.toNullableBitmap(): Bitmap? = BitmapFactory.decodeByteArray(this, 0, this.size)

/**
 * Only Exception is caught, so Errors still propagate.
 */
inline fun <T> tryOrNull(throwableBlock: () -> T): T? = try {
    throwableBlock()
} catch (e: Exception) {
    e.printStackTrace()
    null
}

/**
 * '+' becomes a space and %XX escapes are decoded. A malformed escape throws.
 */
fun String.replaceSpecialChars(charset: Charset = Charsets.UTF_8): String {
    return URLDecoder.decode(this, convertCharsetToEnc(charset))
}

/**
 * body runs only when debug is enabled, so building the message costs nothing otherwise.
 */
fun DLoggerWrapper.debug(tag: String = this.loggerTag, body: () -> String) {
    if (isDebugEnabled) {
        DLogger.debug(tag, body)
    }
}

/**
 * Returns the receiver unchanged so it can sit inside a call chain.
 */
fun <T, R : DLoggerWrapper> T.debug(
    loggerContext: R,
    tag: String = loggerContext.loggerTag,
    body: (T) -> String = { it.toString() }
): T {
    if (loggerContext.isDebugEnabled) {
        DLogger.debug(tag) { body(this) }
    }
    return this
}

/**
 * Not gated by isDebugEnabled.
 */
fun DLoggerWrapper.errorDebug(tag: String = this.loggerTag, body: () -> String) {
    DLogger.errorDebug(tag, body)
}

fun Any.getHashCode() = hashCode()

fun Any?.isNull() = this == null

fun isNotNull(value: Any?) = !value.isNull()

// Unknown charsets fall back to the UTF-8 encoding name
fun convertCharsetToEnc(charset: Charset): String = when (charset) {
    Charsets.UTF_8 -> {
        "UTF8"
    }
    Charsets.US_ASCII -> {
        "ASCII"
    }
    Charsets.UTF_16 -> {
        "UTF16"
    }
    else -> {
        convertCharsetToEnc(Charsets.UTF_8)
    }
}

fun errorHandler(block: (Throwable) -> Unit) = Consumer<Throwable> {
    it.printStackTrace()
    block(it)
}
