/*
 * Combines a display list with a feature list into a features-first pair, the shape
 * DisplaysFeatureFilter tests for the DISPLAYS feature.
 */
package calrimex.presentation.presenters

import calrimex.util.viewport.Display
import calrimex.util.viewport.ViewportFeatures
import io.reactivex.functions.BiFunction

object DisplaysFeaturesPairer: BiFunction<List<Display>, List<ViewportFeatures.Features>, Pair<List<ViewportFeatures.Features>, List<Display>>> {

    override fun apply(displays: List<Display>, features: List<ViewportFeatures.Features>): Pair<List<ViewportFeatures.Features>, List<Display>> {
        return Pair(features, displays)
    }
}
