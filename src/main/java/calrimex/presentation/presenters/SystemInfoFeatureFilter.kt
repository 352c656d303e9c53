/*
 * Passes a feature list only when it contains SYSTEM_INFO; other lists are dropped.
 */
package calrimex.presentation.presenters

import calrimex.util.viewport.ViewportFeatures
import io.reactivex.functions.Predicate

object SystemInfoFeatureFilter: Predicate<List<ViewportFeatures.Features>> {

    override fun test(t: List<ViewportFeatures.Features>): Boolean {
        return t.contains(ViewportFeatures.Features.SYSTEM_INFO)
    }
}
