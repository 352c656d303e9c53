/*
 * Unwraps a calls-with-state pair, keeping only its list of call strings and dropping the flag.
 */
package calrimex.domain.managers

import io.reactivex.functions.Function

import kotlin.Pair

internal object CallsExtractor : Function<Pair<List<String>, Boolean>, List<String>> {
    override fun apply(callsWithState: Pair<List<String>, Boolean>) = callsWithState.first
}
