/*
 * Passes a features-and-flag pair only when the list contains START_AS_ADMIN; the flag is not
 * checked here.
 */
package calrimex.presentation.presenters

import calrimex.util.viewport.ViewportFeatures
import io.reactivex.functions.Predicate

object StartAsAdminFeatureFilter: Predicate<Pair<List<ViewportFeatures.Features>, Boolean>> {

    override fun test(t: Pair<List<ViewportFeatures.Features>, Boolean>): Boolean {
        return t.first.contains(ViewportFeatures.Features.START_AS_ADMIN)
    }
}
