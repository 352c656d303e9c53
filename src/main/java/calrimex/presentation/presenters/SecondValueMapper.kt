/*
 * Extracts the Boolean from a features-and-flag pair, such as those built by
 * BooleanFeaturesPairer, discarding the feature list.
 */
package calrimex.presentation.presenters

import calrimex.util.viewport.ViewportFeatures
import io.reactivex.functions.Function

object SecondValueMapper: Function<Pair<List<ViewportFeatures.Features>, Boolean>, Boolean> {

    override fun apply(t: Pair<List<ViewportFeatures.Features>, Boolean>): Boolean {
        return t.second
    }
}
