/*
 * Reads and writes string values in the app's private preferences file, named after the package.
 * The file is fetched from the delegate's context on each call. get falls back to the default for
 * a missing key, and save writes asynchronously through apply.
 */
package calrimex.domain.managers

import android.content.Context
import android.content.SharedPreferences

/**
 * Manager class for accessing SharedPreferences
 */
class PreferencesManager(private val delegate: Delegate)
{
    interface Delegate
    {
        val context: Context
    }

    private fun sharedPreferences() : SharedPreferences
    {
        return delegate.context.getSharedPreferences("${delegate.context.packageName}_preferences",
                Context.MODE_PRIVATE)
    }

    operator fun get(key: String, defaultValue: String = ""): String
    {
        // The elvis operator covers the nullable return type of getString, so callers always get a
        // non-null String.
        return sharedPreferences().getString(key, defaultValue) ?: defaultValue
    }

    fun save(key: String, value: String)
    {
        sharedPreferences().edit().putString(key, value).apply()
    }
}
