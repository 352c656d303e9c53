/*
 * Screen orientations produced from Android configuration values.
 */
package calrimex.presentation.util

enum class Orientation {
    PORTRAIT,
    LANDSCAPE
}
