/*
 * Profile summary record whose expiry is computed from remainingDays rather than stored.
 */
package calrimex.presentation.model

import calrimex.domain.managers.ProfileManager

@Deprecated("Unused")
data class ProfileInfo(
    val email: String,
    val displayName: String,
    val remainingDays: Int,
    val isTrial: Boolean = false,
    val license: ProfileManager.License,
    val status: ProfileManager.Status
) {
    val isExpired: Boolean
    get() {
        // Zero days still counts as active; only -1 or lower reports expired.
        return remainingDays < 0
    }
}
