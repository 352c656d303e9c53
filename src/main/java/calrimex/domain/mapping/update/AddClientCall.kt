package calrimex.domain.mapping.update

import calrimex.domain.model.DomainBaseClient
import calrimex.domain.model.IDomainBaseClient

/**
 * The client type travels beside the client, and T keeps its concrete subtype.
 */
data class AddClientCall<T: IDomainBaseClient>(
    val type: DomainBaseClient.ClientType,
    val client: T
)
