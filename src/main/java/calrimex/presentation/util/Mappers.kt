/*
 * Converts an Android configuration orientation constant to Orientation, throwing
 * IllegalArgumentException for anything else, such as undefined.
 */
package calrimex.presentation.util

import android.content.res.Configuration

fun getOrientation(orientation: Int) = when (orientation) {
    Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
    Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
    else -> throw IllegalArgumentException("Wrong value of orientation ($orientation)")
}
