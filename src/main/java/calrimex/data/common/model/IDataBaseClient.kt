/*
 * Read-only view of the client fields shared by client models; every value is a nullable string,
 * and it also extends DLoggerWrapper.
 */
package calrimex.data.common.model

import calrimex.util.logger.DLoggerWrapper

/**
 * Base interface for a Client Model
 */
interface IDataBaseClient: DLoggerWrapper {
    val guid: String?
    val name: String?

    val type: String?
    val status: String?
    val sessionStatus: String?

    val ownerID: String?

    val dateOfLastConnection: String?
    val comment: String?
    val company: String?
    val ip: String?
    val pcName: String?
}
