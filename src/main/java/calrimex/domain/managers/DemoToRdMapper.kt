/*
 * Treats DEMO clients as RD by rewriting only that type: DEMO becomes RD, while UA or RD is
 * returned unchanged.
 */
package calrimex.domain.managers

import calrimex.domain.model.DomainBaseClient

import io.reactivex.functions.Function

internal object DemoToRdMapper : Function<DomainBaseClient.ClientType, DomainBaseClient.ClientType> {
    override fun apply(type: DomainBaseClient.ClientType) = when (type) {
        DomainBaseClient.ClientType.DEMO -> DomainBaseClient.ClientType.RD
        else -> type
    }
}
