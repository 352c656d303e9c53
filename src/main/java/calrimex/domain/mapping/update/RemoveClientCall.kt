package calrimex.domain.mapping.update

import calrimex.domain.model.DomainBaseClient

/**
 * A client is named only by type and guid; no client object is sent.
 */
data class RemoveClientCall(
    val type: DomainBaseClient.ClientType,
    val guid: Int
)
