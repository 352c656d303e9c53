package calrimex.domain.mapping.update

import calrimex.domain.model.DomainBaseClient

/**
 * Changes only the session status of the client with this type and guid.
 */
data class UpdateClientStatus(
    val type: DomainBaseClient.ClientType,
    val guid: Int,
    val sessionStatus: DomainBaseClient.SessionStatus
)
