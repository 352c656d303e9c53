/*
 * Holds one display's data as parsed by Gson under the JsonKeys names. Numbers such as sizes and
 * the current index are kept as strings and converted to Int only when read, so a non-numeric
 * value throws at that point. Resolutions can be joined with plus, and the current entry is chosen
 * by index from resolutions.
 */
package calrimex.util.viewport

import com.google.gson.annotations.SerializedName
import calrimex.util.logger.DLoggerWrapper

class Display : DLoggerWrapper {
    companion object JsonKeys {
        const val NAME = "name"
        const val DESCRIPTION = "description"
        const val CURRENT_RESOLUTION = "curRes"
        const val RESOLUTIONS = "resolutions"
        const val IS_CAPTURED = "isCaptured"
        const val ID = "id"
    }

    data class Resolution(
            @SerializedName("width") val width: String = "",
            @SerializedName("height") val height: String = "") {

        /**
         * toInt throws NumberFormatException on the default empty string or any non-numeric text.
         */
        val heightInt: Int get() = height.toInt()
        val widthInt: Int get() = width.toInt()

        /**
         * Joins two resolutions side by side by adding widths and keeping the taller height, e.g.
         * 1920x1080 + 1280x1024 gives 3200x1080.
         */
        operator fun plus(other: Resolution): Resolution {
            return Resolution(
                (widthInt + other.widthInt).toString(),
                maxOf(heightInt, other.heightInt).toString()
            )
        }

        override fun toString(): String {
            return "${width}x${height}"
        }
    }

    @SerializedName(CURRENT_RESOLUTION)
    var currentResolution: String = ""

    @SerializedName(DESCRIPTION)
    var description: String = ""

    @SerializedName(ID)
    var id: String = ""
        get() = field.replace("\\", "\\\\")

    @SerializedName(RESOLUTIONS)
    var resolutions: ArrayList<Resolution> = ArrayList()

    @SerializedName(IS_CAPTURED)
    var isCaptured: String = ""

    @SerializedName(NAME)
    var name: String = ""

    /**
     * Only "1" reads as enabled; setting false stores "2", and any other stored value also reads
     * as false.
     */
    var isEnable: Boolean
        get() = isCaptured == "1"
        set(value) {
            isCaptured = if (value) "1" else "2"
        }

    // currentResolution is a 1-based index into resolutions; falls back to the last entry when out of range
    fun getCurrentResolutionEntry(): Resolution {
        // A value of "0" gives index -1 and takes the fallback; a non-numeric value throws before
        // the check.
        return if (currentResolution.toInt() - 1 in resolutions.indices) {
            resolutions[currentResolution.toInt() - 1]
        } else {
            loggerTag.logw { "Broken server returned wrong resolution (the previous current resolution ${currentResolution.toInt() - 1}th is not in the resolutions list: $resolutions). Limiting." }
            // last() throws NoSuchElementException when resolutions is empty.
            resolutions.last()
        }
    }

}
