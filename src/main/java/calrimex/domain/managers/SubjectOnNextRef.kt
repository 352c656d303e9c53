/*
 * Pushes each session description into a BehaviorSubject, which keeps it as the latest value
 * replayed to later subscribers.
 */
package calrimex.domain.managers

import calrimex.domain.viewport.dataobject.ViewportSessionDescription

import io.reactivex.subjects.BehaviorSubject

internal class SubjectOnNextRef(private val subject: BehaviorSubject<ViewportSessionDescription>) : (ViewportSessionDescription) -> Unit {
    override fun invoke(description: ViewportSessionDescription) = subject.onNext(description)
}
