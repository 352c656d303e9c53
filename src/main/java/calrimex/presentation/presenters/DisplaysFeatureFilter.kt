/*
 * Passes a features-and-displays pair only when the feature list contains DISPLAYS; the display
 * list is not inspected.
 */
package calrimex.presentation.presenters

import calrimex.util.viewport.Display
import calrimex.util.viewport.ViewportFeatures
import io.reactivex.functions.Predicate

object DisplaysFeatureFilter: Predicate<Pair<List<ViewportFeatures.Features>, List<Display>>> {

    override fun test(t: Pair<List<ViewportFeatures.Features>, List<Display>>): Boolean {
        return t.first.contains(ViewportFeatures.Features.DISPLAYS)
    }
}
