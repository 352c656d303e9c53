package calrimex.domain.managers

import calrimex.domain.managers.ViewportManager.State

import io.reactivex.functions.Predicate

object IsNotPausedOrBroadcast : Predicate<State> {

    override fun test(state: State): Boolean {
        // Passes every state except PAUSE and RUNNING, FAILED included.
        return state != State.PAUSE && state != State.RUNNING
    }
}
