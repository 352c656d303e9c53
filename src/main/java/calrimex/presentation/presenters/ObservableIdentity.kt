/*
 * Returns the given Boolean observable unchanged, for places that require a stream transformation.
 */
package calrimex.presentation.presenters

import io.reactivex.Observable

object ObservableIdentity : (Observable<Boolean>) -> Observable<Boolean> {
    override fun invoke(receiver: Observable<Boolean>): Observable<Boolean> = receiver
}
