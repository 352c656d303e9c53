/*
 * Passes a features-and-speed pair only when the feature list contains SPEED; the speed value
 * itself is not checked.
 */
package calrimex.presentation.presenters

import calrimex.domain.managers.ViewportManager
import calrimex.util.viewport.ViewportFeatures
import io.reactivex.functions.Predicate

object SpeedFeatureFilter: Predicate<Pair<List<ViewportFeatures.Features>, ViewportManager.Speed>> {

    override fun test(t: Pair<List<ViewportFeatures.Features>, ViewportManager.Speed>): Boolean {
        return t.first.contains(ViewportFeatures.Features.SPEED)
    }
}
