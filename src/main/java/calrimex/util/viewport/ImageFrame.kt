/*
 * Carries one received image, as raw bytes or a string, with its position, a delta and its sizes
 * kept as strings.
 */
package calrimex.util.viewport

data class ImageFrame(
    var imageBinaryData: ByteArray? = null,
    var imageString: String? = null,
    var x: Int = 0,
    var y: Int = 0,
    var delta: Int = 0,
    var width: String = "",
    var height: String = "",
    var realWidth: String = "",
    var realHeight: String = ""
)
