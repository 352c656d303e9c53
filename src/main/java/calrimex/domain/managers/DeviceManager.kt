/*
 * Reports device facts from android.os.Build and keeps a random UUID in preferences under the key
 * "UUID". Every uuid read queries preferences. When the stored value is empty, the read generates,
 * saves and returns a new UUID, and later reads return the saved value.
 */
package calrimex.domain.managers

import android.os.Build
import calrimex.util.logger.DLoggerWrapper
import java.util.UUID

class DeviceManager(preferencesManager: PreferencesManager) : DLoggerWrapper {

    private val preferences: PreferencesManager = preferencesManager
    private val sdkVersion: Int
    val osVersion: String? = Build.VERSION.RELEASE
    val deviceModel: String = "${Build.MANUFACTURER} ${Build.MODEL}"
    val apiVersion: Int get() = sdkVersion
    val uuid : String get() = (loadOrCreateUuid())


    init {
        sdkVersion = Build.VERSION.SDK_INT
    }

    fun apiVersionLessOrEqualsThan(version: Int): Boolean = Build.VERSION.SDK_INT <= version

    private fun generateUuid(): String {
        val uuid = UUID.randomUUID().toString()

        preferences.save("UUID", uuid)
        return uuid
    }

    private fun loadOrCreateUuid(): String = preferences.get("UUID", "").let{
        if (it.isEmpty())
            return generateUuid()

        return it
    }
}
