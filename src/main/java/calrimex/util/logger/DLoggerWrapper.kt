package calrimex.util.logger

import calrimex.util.getHashCode
import calrimex.util.getSimpleName

interface DLoggerWrapper {
    fun getLoggerContext(): DLoggerWrapper {
        return this
    }

    /**
     * Returns the simple name, followed by "@" and the hash code when isHashCodePrint returns
     * true.
     */
    fun getLoggerTag(): String {
        if (isHashCodePrint()) {
            return getSimpleName(this) + "@" + getHashCode(this)
        }
        return getSimpleName(this)
    }

    fun isDebugEnabled(): Boolean {
        return false
    }

    fun isHashCodePrint(): Boolean {
        return false
    }
}
