/*
 * Zip function that joins a client type and a feature list into a single pair, so two RxJava
 * streams can be combined.
 */
package calrimex.presentation.presenters

import calrimex.domain.model.DomainBaseClient
import calrimex.util.viewport.ViewportFeatures

import io.reactivex.functions.BiFunction

object ClientTypeFeaturesZipper : BiFunction<DomainBaseClient.ClientType, List<ViewportFeatures.Features>, Pair<List<ViewportFeatures.Features>, DomainBaseClient.ClientType>> {
    /**
     * The inputs arrive as (type, features), but the pair puts features first because
     * HasRemoteRebootPredicate reads that element.
     */
    override fun apply(
        type: DomainBaseClient.ClientType,
        features: List<ViewportFeatures.Features>
    ): Pair<List<ViewportFeatures.Features>, DomainBaseClient.ClientType> = Pair(features, type)
}
