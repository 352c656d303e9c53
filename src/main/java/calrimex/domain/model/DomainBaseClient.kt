package calrimex.domain.model

import java.util.Date

abstract class DomainBaseClient(
    override val guid: Int,
    override val type: ClientType,
    override val name: String,

    override val comment: String = "",

    override val dateOfLastConnection: Date = Date(0),

    override val company: String = "",
    override val status: ClientStatus = ClientStatus.OFFLINE,

    override val sessionStatus: SessionStatus = SessionStatus.DISCONNECT,

    override val ip: String = "",
    override val pcName: String = "",
    override val ownerID: Int = -1
): IDomainBaseClient {
    enum class ClientStatus {
        ONLINE,
        OFFLINE
    }

    enum class ClientType {
        RD,
        UA,
        DEMO
    }

    enum class SessionStatus {
        RECONNECT,
        BUSY,
        DISCONNECT,
        YOUR_SESSION
    }

    /**
     * This class override wins over the interface defaults: ONLINE status, or the user's own
     * session whatever the status, counts as online, and isReady and the other checks built on
     * isOnline follow it.
     */
    override fun isOnline() = status == ClientStatus.ONLINE || sessionStatus == SessionStatus.YOUR_SESSION
}
