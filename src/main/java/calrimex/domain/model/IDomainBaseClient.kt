/*
 * Narrows every nullable property of IUnsafeMutableDomainBaseClient to a non-null type and
 * replaces its default state checks. All checks here except isBusy and isDemo require isOnline.
 */
package calrimex.domain.model

import calrimex.domain.model.DomainBaseClient.ClientStatus
import calrimex.domain.model.DomainBaseClient.ClientType
import calrimex.domain.model.DomainBaseClient.SessionStatus
import java.util.Date

interface IDomainBaseClient: IUnsafeMutableDomainBaseClient {
    override val guid: Int
    override val type: ClientType
    override val name: String

    override val comment: String
    override val dateOfLastConnection: Date

    override val company: String
    override val status: ClientStatus

    override val sessionStatus: SessionStatus

    override val ip: String
    override val pcName: String

    override val ownerID: Int

    /**
     * Not gated by isOnline, so OFFLINE with BUSY still returns true.
     */
    override fun isBusy() = sessionStatus == SessionStatus.BUSY

    // A guid of -1 marks the demo computer
    override fun isDemo() = guid == -1

    /**
     * OFFLINE with DISCONNECT gives false, since only ONLINE status can make a DISCONNECT client
     * online.
     */
    override fun isDisconnect() = isOnline() && sessionStatus == SessionStatus.DISCONNECT

    /**
     * YOUR_SESSION counts as online even with OFFLINE status; DomainBaseClient keeps this rule.
     */
    override fun isOnline() = status == ClientStatus.ONLINE || sessionStatus == SessionStatus.YOUR_SESSION

    /**
     * For example, OFFLINE with YOUR_SESSION is ready, while ONLINE with BUSY or RECONNECT is not.
     */
    override fun isReady() = isOnline() && (isDisconnect() || isYourSession())

    override fun isReconnect() = isOnline() && sessionStatus == SessionStatus.RECONNECT

    override fun isYourSession() = isOnline() && sessionStatus == SessionStatus.YOUR_SESSION

}
