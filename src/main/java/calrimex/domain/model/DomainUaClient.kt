/*
 * Passes every argument unchanged to DomainBaseClient and marks the result as an IDomainUaClient;
 * the caller still chooses type.
 */
package calrimex.domain.model

import java.util.Date

/**
 * Unlike DomainRdClient, comment defaults to empty and sessionStatus must be given.
 */
class DomainUaClient(
    guid: Int,
    type: DomainBaseClient.ClientType,
    name: String,
    comment: String = "",
    dateOfLastConnection: Date,
    company: String,
    status: DomainBaseClient.ClientStatus,
    sessionStatus: DomainBaseClient.SessionStatus,
    ip: String,
    pcName: String,
    ownerID: Int
): DomainBaseClient(
    guid = guid,
    type = type,
    name = name,
    comment = comment,
    dateOfLastConnection = dateOfLastConnection,
    company = company,
    status = status,
    sessionStatus = sessionStatus,
    ip = ip,
    pcName = pcName,
    ownerID = ownerID
), IDomainUaClient
