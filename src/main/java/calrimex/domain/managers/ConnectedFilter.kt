/*
 * Lets through only pairs whose flag is true, which CallsWithStateMapper sets outside PAUSE,
 * DISCONNECT and FAILED.
 */
package calrimex.domain.managers

import io.reactivex.functions.Predicate

import kotlin.Pair

internal object ConnectedFilter : Predicate<Pair<List<String>, Boolean>> {
    override fun test(callsWithState: Pair<List<String>, Boolean>) = callsWithState.second
}
