/*
 * Holds mouse button codes: left is 1 and right is 3.
 */
package calrimex.util.viewport

object MouseButton {
    const val LEFT_BUTTON = 1
    const val RIGHT_BUTTON = 3
}
