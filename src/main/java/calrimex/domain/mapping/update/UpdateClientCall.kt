package calrimex.domain.mapping.update

import calrimex.domain.model.DomainBaseClient
import calrimex.domain.model.IUnsafeMutableDomainBaseClient

/**
 * Carries the changes as a mutable client object keyed by type and guid.
 */
data class UpdateClientCall (
    val type:     DomainBaseClient.ClientType,
    val guid:      Int,
    val differenceObject: IUnsafeMutableDomainBaseClient
)
