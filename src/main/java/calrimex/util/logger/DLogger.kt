package calrimex.util.logger

import android.util.Log

import calrimex.util.getHashCode

/**
 * Writes to android.util.Log with the tag it is given. It checks no debug flag itself: callers
 * gate it with isDebugEnabled where they want to.
 */
object DLogger {
    private const val TAG = "DLogger"

    fun d(tag: String, message: Any?) {
        Log.d(tag, message.toString())
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun debug(tag: String, body: () -> String) {
        Log.d(tag, body())
    }

    fun errorDebug(tag: String, body: () -> String) {
        Log.e(tag, body())
    }
}

/**
 * Logs under the owner's loggerTag. Debug and verbose lines are written only when the owner's
 * isDebugEnabled is true, info and warnings always.
 */
class Logger(private val owner: DLoggerWrapper) {

    operator fun invoke(block: Logger.() -> Unit) {
        block()
    }

    fun v(body: Logger.() -> String) {
        if (owner.isDebugEnabled) Log.v(owner.loggerTag, body())
    }

    fun d(body: Logger.() -> String) {
        if (owner.isDebugEnabled) Log.d(owner.loggerTag, body())
    }

    fun i(body: Logger.() -> String) {
        Log.i(owner.loggerTag, body())
    }

    fun d(message: String) {
        if (owner.isDebugEnabled) Log.d(owner.loggerTag, message)
    }

    fun debug(message: String) {
        d(message)
    }

    fun warn(message: String) {
        Log.w(owner.loggerTag, message)
    }

    /**
     * Logs under the given wrapper's tag and debug flag instead of the owner's.
     */
    fun debug(wrapper: DLoggerWrapper, body: () -> String) {
        if (wrapper.isDebugEnabled) Log.d(wrapper.loggerTag, body())
    }

    fun verbose(wrapper: DLoggerWrapper, body: () -> String) {
        if (wrapper.isDebugEnabled) Log.v(wrapper.loggerTag, body())
    }

    /**
     * "name@hashCode arg1, arg2": the owner's hash code tells instances apart.
     */
    fun hashCodeWithTag(tag: String, vararg args: Any?): String {
        return "$tag@${owner.getHashCode()} ${args.joinToString()}"
    }
}

/**
 * The name of the method that called into the logger, for log lines given no text. A class that
 * implements DLoggerWrapper adds frames of the same names that forward to the interface's
 * default bodies; those frames are skipped too.
 */
internal fun callerName(): String {
    val frames = Throwable().stackTrace
    val inner = frames.filter { it.className.startsWith("calrimex.util.logger.") }
        .map { it.methodName }
    return frames.firstOrNull {
        !it.className.startsWith("calrimex.util.logger.") && it.methodName !in inner
    }?.methodName ?: ""
}

fun DLoggerWrapper.d(body: () -> String) {
    if (isDebugEnabled) Log.d(loggerTag, body())
}

fun DLoggerWrapper.debug(body: () -> String) {
    if (isDebugEnabled) Log.d(loggerTag, body())
}

fun DLoggerWrapper.log(body: () -> String) {
    if (isDebugEnabled) Log.d(loggerTag, body())
}

/**
 * Runs the block only when isDebugEnabled is true.
 */
fun DLoggerWrapper.dLog(block: Logger.() -> Unit) {
    if (isDebugEnabled) logger.block()
}

/**
 * Without a body it logs the name of the calling method.
 */
fun DLoggerWrapper.logI(body: () -> String = { callerName() }) {
    Log.i(loggerTag, body())
}

fun DLoggerWrapper.tv(message: String) {
    if (isDebugEnabled) Log.v(loggerTag, message)
}

/**
 * The logX functions log under loggerTag and return the message. An empty message logs the name
 * of the calling method instead.
 */
fun DLoggerWrapper.logDebug(message: String = ""): String {
    if (isDebugEnabled) Log.d(loggerTag, message.ifEmpty { callerName() })
    return message
}

fun DLoggerWrapper.logVerbose(message: String = ""): String {
    if (isDebugEnabled) Log.v(loggerTag, message.ifEmpty { callerName() })
    return message
}

fun DLoggerWrapper.logInfo(message: String = ""): String {
    Log.i(loggerTag, message.ifEmpty { callerName() })
    return message
}

fun DLoggerWrapper.logError(message: String = ""): String {
    Log.e(loggerTag, message.ifEmpty { callerName() })
    return message
}

/**
 * The receiver is the tag. A Throwable given as data is logged with its stack trace.
 */
fun String.logE(data: Any?, message: String? = null) {
    Log.e(this, if (message == null) "$data" else "$message: $data", data as? Throwable)
}

fun String.logW(data: Any?, message: String? = null) {
    Log.w(this, if (message == null) "$data" else "$message: $data", data as? Throwable)
}

fun buildText(block: StringBuilder.() -> Unit): String {
    return StringBuilder().apply(block).toString()
}

/**
 * Event names WebSocketChannel puts between its tag and the message.
 */
object MyLogTag {
    const val CONNECTION_EVENT = " [connection event] "
    const val MESSAGE_RECEIVED = " [message received] "
    const val BINARY_MESSAGE_RECEIVED = " [binary message received] "
    const val CONSTRUCTOR = " [constructor] "
    const val CONSTRUCTOR_EVENT = " [constructor event] "
    const val CONNECTING = " [connecting] "
    const val RECONNECTING = " [reconnecting] "
    const val DISCONNECTING = " [disconnecting] "
    const val OBSERVABLE_OBTAINED_BY_SUBSCRIBER = " [observable obtained by subscriber] "
    const val SUCCESS_EMITTED = " [success emitted] "
    const val SENT_TEXT_MESSAGE = " [sent text message] "
    const val TRYING_SEND = " [trying to send] "
    const val SET_STATE_OPEN = " [state OPEN] "
    const val SET_STATE_IN_CONNECTION = " [state IN_CONNECTION] "
    const val SET_STATE_CLOSE = " [state CLOSE] "
    const val SET_STATE_FAILED = " [state FAILED] "
}
