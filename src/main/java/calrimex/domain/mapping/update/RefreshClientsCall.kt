package calrimex.domain.mapping.update

import calrimex.domain.model.DomainBaseClient
import calrimex.domain.model.IDomainBaseClient

/**
 * Items may be empty; the call still names the type it refreshes.
 */
data class RefreshClientsCall<T: IDomainBaseClient>(
    val type: DomainBaseClient.ClientType,
    val items: List<T>
)
