/*
 * Holds the client fields shared by client models as nullable strings that Gson fills from JSON
 * keys named by the companion constants. Nested enums list expected text values for the status,
 * connection status and type fields, which stay unparsed strings.
 */
package calrimex.data.common.model

import com.google.gson.annotations.SerializedName

/**
 * Base implementation for a Client Model, which have properties specific to them
 */
abstract class DataBaseClient: IDataBaseClient {
    /**
     * Each field starts null and stays null when its key is missing from the JSON.
     */
    @SerializedName(GUID)
    override var guid: String? = null

    @SerializedName(NAME)
    override var name: String? = null

    @SerializedName(COMMENT)
    override var comment: String? = null

    @SerializedName(DT_CONNECT)
    override var dateOfLastConnection: String? = null

    @SerializedName(COMPANY)
    override var company: String? = null

    @SerializedName(STATUS)
    override var status: String? = null

    @SerializedName(CONNECTION_STATUS)
    override var sessionStatus: String? = null

    @SerializedName(IP)
    override var ip: String? = null

    @SerializedName(PC_NAME)
    override var pcName: String? = null

    @SerializedName(OWNER_ID)
    override var ownerID: String? = null

    @SerializedName(TYPE)
    override var type: String? = null

    /**
     * Check a field against an entry's value, e.g. status == Status.ONLINE.value matches "online".
     */
    enum class Status(val value: String) {
        ONLINE("online"),
        OFFLINE("offline");
    }

    enum class ConnectionStatus(val value: String) {
        RECONNECT("reconnect"),
        BUSY("busy"),
        DISCONNECT("disconnect"),
        YOUR_SESSION("your session"),
    }

    enum class ClientType(val value: String) {
        RD("rd"),
        UA("ua"),
        DEMO("demo")
    }

    companion object {

        /**
         * Each constant is the JSON key on the matching field, so changing one changes the JSON
         * key that field is read from and written to.
         */
        const val GUID = "guid"
        const val NAME = "name"

        const val COMMENT = "comment"
        const val DT_CONNECT = "dt_connect"
        const val COMPANY = "company"
        const val STATUS = "status"
        const val CONNECTION_STATUS = "connection_status"
        const val IP = "ip"
        const val PC_NAME = "pc_name"
        const val OWNER_ID = "owner_id"
        const val TYPE = "type"
    }
}
