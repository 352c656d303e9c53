package calrimex.domain.mapping

import calrimex.domain.managers.ProfileManager
import io.reactivex.Observable

/**
 * Each profile field has its own stream, so subscribers take only the fields they need.
 */
interface ProfileManagerUpdateObservable {
    val statusObservable: Observable<ProfileManager.Status>
    val licenseObservable: Observable<ProfileManager.License>
    val dateOfExpireObservable: Observable<Long>
    val emailObservable: Observable<String>
    val masterObservable: Observable<String>
    val displayNameObservable: Observable<String>
}
