package calrimex.util.logger

import android.util.Log

import calrimex.util.getHashCode
import calrimex.util.getSimpleName

interface DLoggerWrapper {
    val loggerContext: DLoggerWrapper
        get() = this

    /**
     * Returns the simple name, followed by "@" and the hash code when isHashCodePrint returns
     * true.
     */
    val loggerTag: String
        get() {
            if (isHashCodePrint) {
                return getSimpleName() + "@" + getHashCode()
            }
            return getSimpleName()
        }

    val isDebugEnabled: Boolean
        get() = false

    val isHashCodePrint: Boolean
        get() = false

    /**
     * Logs through this wrapper: logger.d { ... }, or logger { d("...") } for several lines.
     */
    val logger: Logger
        get() = Logger(this)

    /**
     * The forms below log with the receiver string as the tag. Debug lines are written only when
     * isDebugEnabled is true (or the enabled argument is), warnings and errors always.
     */
    fun String.log(message: Any? = null) {
        if (isDebugEnabled) Log.d(this, message?.toString() ?: callerName())
    }

    fun String.d(message: String, enabled: Boolean = isDebugEnabled) {
        if (enabled) Log.d(this, message)
    }

    fun String.e(message: String) {
        Log.e(this, message)
    }

    fun String.e(throwable: Throwable, enabled: Boolean = true) {
        if (enabled) Log.e(this, throwable.message, throwable)
    }

    fun String.logw(body: () -> String) {
        Log.w(this, body())
    }

    fun String.logd(section: String, message: String) {
        if (isDebugEnabled) Log.d(this, "$section: $message")
    }

    /**
     * The receiver string is the message, written under loggerTag.
     */
    fun String.logD() {
        if (isDebugEnabled) Log.d(loggerTag, this)
    }

    fun logText(text: String) {
        if (isDebugEnabled) Log.d(loggerTag, text)
    }
}
