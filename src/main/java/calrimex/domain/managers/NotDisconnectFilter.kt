/*
 * Passes every viewport state except DISCONNECT; PAUSE and FAILED still get through.
 */
package calrimex.domain.managers

import io.reactivex.functions.Predicate

internal object NotDisconnectFilter : Predicate<ViewportManager.State> {
    override fun test(state: ViewportManager.State) = state != ViewportManager.State.DISCONNECT
}
