/*
 * Passes every argument unchanged to DomainBaseClient and marks the result as an IDomainRdClient;
 * the caller still chooses type.
 */
package calrimex.domain.model

import java.util.Date

/**
 * Only sessionStatus has a default, DISCONNECT, so every other field must be given.
 */
class DomainRdClient(
    guid: Int,
    type: DomainBaseClient.ClientType,
    name: String,
    comment: String,
    dateOfLastConnection: Date,
    company: String,
    status: DomainBaseClient.ClientStatus,
    sessionStatus: DomainBaseClient.SessionStatus = DomainBaseClient.SessionStatus.DISCONNECT,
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
), IDomainRdClient
