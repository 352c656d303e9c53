/*
 * Flat user record that stores isExpired directly, next to remainingDays.
 */
package calrimex.presentation.model

@Deprecated("Unused")
data class UserModel(
    val email: String,
    val displayName: String,
    val isExpired: Boolean,
    val remainingDays: Int,
    val isTrial: Boolean = false
)
