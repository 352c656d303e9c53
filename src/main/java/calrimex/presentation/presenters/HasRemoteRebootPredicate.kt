/*
 * Filter for a features-and-client-type pair. It passes the pair only when the feature list
 * contains REMOTE_REBOOT.
 */
package calrimex.presentation.presenters

import calrimex.domain.model.DomainBaseClient
import calrimex.util.viewport.ViewportFeatures

import io.reactivex.functions.Predicate

object HasRemoteRebootPredicate :
    Predicate<Pair<List<ViewportFeatures.Features>, DomainBaseClient.ClientType>> {
    /**
     * The client type is never examined, and an empty feature list yields false.
     */
    override fun test(value: Pair<List<ViewportFeatures.Features>, DomainBaseClient.ClientType>): Boolean =
        value.first.contains(ViewportFeatures.Features.REMOTE_REBOOT)
}
