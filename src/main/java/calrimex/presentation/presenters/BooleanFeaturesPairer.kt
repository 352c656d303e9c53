/*
 * Combines a flag with a feature list into a features-first pair, the shape
 * StartAsAdminFeatureFilter and SecondValueMapper accept.
 */
package calrimex.presentation.presenters

import calrimex.util.viewport.ViewportFeatures
import io.reactivex.functions.BiFunction

object BooleanFeaturesPairer: BiFunction<Boolean, List<ViewportFeatures.Features>, Pair<List<ViewportFeatures.Features>, Boolean>> {

    override fun apply(flag: Boolean, features: List<ViewportFeatures.Features>): Pair<List<ViewportFeatures.Features>, Boolean> {
        return Pair(features, flag)
    }
}
