package calrimex.presentation.presenters

import calrimex.domain.managers.ViewportManager

import io.reactivex.functions.Function

/**
 * True only for RUNNING, the broadcasting state; every other state maps to false.
 */
object IsBroadcastState : Function<ViewportManager.State, Boolean> {
    override fun apply(t: ViewportManager.State): Boolean =
        t == ViewportManager.State.RUNNING
}
