package calrimex.domain.managers

import io.reactivex.functions.Predicate

object NotFailedPredicate : Predicate<ViewportManager.State> {

    /**
     * Passes every state except FAILED, so filtering with it drops only failures.
     */
    override fun test(state: ViewportManager.State): Boolean = state != ViewportManager.State.FAILED

}
