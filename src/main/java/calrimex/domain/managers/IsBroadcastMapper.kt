/*
 * Maps a manager State to true only for RUNNING, and to false for every other state.
 */
package calrimex.domain.managers

import calrimex.domain.managers.ViewportManager.State

import io.reactivex.functions.Function

internal object IsBroadcastMapper : Function<State, Boolean> {
    override fun apply(state: State): Boolean = state == State.RUNNING
}
