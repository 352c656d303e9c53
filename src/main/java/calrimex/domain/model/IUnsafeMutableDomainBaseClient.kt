/*
 * Declares a client whose properties may all be null, with default state checks that
 * IDomainBaseClient replaces. The dateOfLastConnection getter is declared to throw ParseException.
 */
package calrimex.domain.model

import java.text.ParseException
import java.util.Date

interface IUnsafeMutableDomainBaseClient {
    val guid: Int?
    val type: DomainBaseClient.ClientType?
    val name: String?

    val comment: String?
    @get:Throws(ParseException::class)
    val dateOfLastConnection: Date?

    val company: String?
    val status: DomainBaseClient.ClientStatus?

    val sessionStatus: DomainBaseClient.SessionStatus?

    val ip: String?
    val pcName: String?
    val ownerID: Int?


    fun isBusy() = sessionStatus == DomainBaseClient.SessionStatus.BUSY

    fun isDemo() = guid == -1

    fun isDisconnect() = isOnline() && sessionStatus == DomainBaseClient.SessionStatus.DISCONNECT

    /**
     * A null or non-DISCONNECT sessionStatus counts as online, so OFFLINE with BUSY is online here
     * but not in IDomainBaseClient.
     */
    fun isOnline() = status == DomainBaseClient.ClientStatus.ONLINE || sessionStatus != DomainBaseClient.SessionStatus.DISCONNECT

    /**
     * Needs status ONLINE, because DISCONNECT fails the session branch, so YOUR_SESSION is never
     * ready here.
     */
    fun isReady() = isOnline() && sessionStatus == DomainBaseClient.SessionStatus.DISCONNECT

    fun isReconnect() = isOnline() && sessionStatus == DomainBaseClient.SessionStatus.RECONNECT

    fun isYourSession() = isOnline() && sessionStatus == DomainBaseClient.SessionStatus.YOUR_SESSION

}
