/*
 * Zip function that joins a special-key list and a feature list into a single pair for combining
 * two RxJava streams.
 */
package calrimex.presentation.presenters

import calrimex.domain.viewport.dataobject.SpecialKey
import calrimex.util.viewport.ViewportFeatures

import io.reactivex.functions.BiFunction

object FeaturesKeysZipper : BiFunction<List<SpecialKey>, List<ViewportFeatures.Features>, Pair<List<ViewportFeatures.Features>, List<SpecialKey>>> {
    /**
     * The inputs arrive as (keys, features), but the pair puts features first because
     * HasSpecialKeysPredicate reads that element.
     */
    override fun apply(
        keys: List<SpecialKey>,
        features: List<ViewportFeatures.Features>
    ): Pair<List<ViewportFeatures.Features>, List<SpecialKey>> = Pair(features, keys)
}
