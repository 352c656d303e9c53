/*
 * Pairs a calls list with a flag that is false for the PAUSE, DISCONNECT and FAILED states and
 * true for every other state.
 */
package calrimex.domain.managers

import io.reactivex.functions.BiFunction

import kotlin.Pair

internal object CallsWithStateMapper : BiFunction<List<String>, ViewportManager.State, Pair<List<String>, Boolean>> {
    override fun apply(calls: List<String>, state: ViewportManager.State): Pair<List<String>, Boolean> {
        return Pair(
            calls,
            state != ViewportManager.State.PAUSE && state != ViewportManager.State.DISCONNECT &&
                state != ViewportManager.State.FAILED
        )
    }
}
