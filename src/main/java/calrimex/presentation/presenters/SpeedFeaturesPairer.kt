/*
 * Combines a speed value with a feature list into a features-first pair, the shape
 * SpeedFeatureFilter tests for the SPEED feature.
 */
package calrimex.presentation.presenters

import calrimex.domain.managers.ViewportManager
import calrimex.util.viewport.ViewportFeatures
import io.reactivex.functions.BiFunction

object SpeedFeaturesPairer: BiFunction<ViewportManager.Speed, List<ViewportFeatures.Features>, Pair<List<ViewportFeatures.Features>, ViewportManager.Speed>> {

    override fun apply(speed: ViewportManager.Speed, features: List<ViewportFeatures.Features>): Pair<List<ViewportFeatures.Features>, ViewportManager.Speed> {
        return Pair(features, speed)
    }
}
