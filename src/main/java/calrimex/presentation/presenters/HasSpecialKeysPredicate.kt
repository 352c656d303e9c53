/*
 * Filter for a features-and-keys pair. It passes the pair only when the feature list contains
 * SPECIAL_KEYS.
 */
package calrimex.presentation.presenters

import calrimex.domain.viewport.dataobject.SpecialKey
import calrimex.util.viewport.ViewportFeatures

import io.reactivex.functions.Predicate

object HasSpecialKeysPredicate : Predicate<Pair<List<ViewportFeatures.Features>, List<SpecialKey>>> {
    /**
     * The key list is never examined, and an empty feature list yields false.
     */
    override fun test(value: Pair<List<ViewportFeatures.Features>, List<SpecialKey>>): Boolean =
        value.first.contains(ViewportFeatures.Features.SPECIAL_KEYS)
}
