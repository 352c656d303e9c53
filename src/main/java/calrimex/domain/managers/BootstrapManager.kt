/*
 * Seeds two replaying subjects with default URL and timeout sets, so a new urlsObservable
 * subscriber immediately gets the current URLs.
 */
package calrimex.domain.managers

import calrimex.domain.common.bootstrap.BootstrapTimeouts
import calrimex.domain.common.bootstrap.BootstrapUrls
import io.reactivex.subjects.BehaviorSubject

class BootstrapManager {
    private val urlsSubject = BehaviorSubject.create<BootstrapUrls>()
    private val timeoutsSubject = BehaviorSubject.create<BootstrapTimeouts>()
    /**
     * Callers can also push new URL sets.
     */
    val urlsObservable: BehaviorSubject<BootstrapUrls> get() = urlsSubject

    init {
        urlsSubject.onNext(BootstrapUrls())
        timeoutsSubject.onNext(BootstrapTimeouts())
    }
}
