/*
 * Predicate passing only the SUSPEND and RESUMED states; every other state is filtered out.
 */
package calrimex.domain.managers

import calrimex.domain.managers.ViewportManager.State

import io.reactivex.functions.Predicate

internal object IsSuspendedOrResumed : Predicate<State> {
    override fun test(state: State): Boolean = state == State.SUSPEND || state == State.RESUMED
}
