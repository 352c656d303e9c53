/*
 * Splits one shared stream of server notifications into five typed update streams, consumed
 * through the DataManagerUpdateObservable interface. Each getter keeps the notifications of one
 * server method and, for "update", one action value. It then runs a reader that returns a call
 * object or null, and null drops that notification. Full clients go through Gson into DataUAClient
 * and are then built as DomainRdClient or DomainUaClient, with defaults for missing fields.
 * Partial changes become an IUnsafeMutableDomainBaseClient whose absent fields stay null, so the
 * receiver keeps its stored values for them. The class keeps no state besides the source stream.
 */
package calrimex.data.jsonrpc.mappers

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import calrimex.data.common.model.DataBaseClient
import calrimex.data.common.model.DataUAClient
import calrimex.data.jsonrpc.objects.JsonNotification
import calrimex.data.utils.Methods.RequestMethodsFromServer
import calrimex.domain.managers.NetworkManager.ResponseKeys
import calrimex.domain.mapping.DataManagerUpdateObservable
import calrimex.domain.mapping.update.AddClientCall
import calrimex.domain.mapping.update.RefreshClientsCall
import calrimex.domain.mapping.update.RemoveClientCall
import calrimex.domain.mapping.update.UpdateClientCall
import calrimex.domain.mapping.update.UpdateClientStatus
import calrimex.domain.model.DomainBaseClient
import calrimex.domain.model.DomainBaseClient.ClientStatus
import calrimex.domain.model.DomainBaseClient.ClientType
import calrimex.domain.model.DomainBaseClient.SessionStatus
import calrimex.domain.model.DomainRdClient
import calrimex.domain.model.DomainUaClient
import calrimex.domain.model.IDomainBaseClient
import calrimex.domain.model.IUnsafeMutableDomainBaseClient
import calrimex.util.toDate
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.logger.logW

import io.reactivex.Observable

import java.util.Date

/**
 * Turns the server's client list notifications into the DataManager update calls:
 * "update" {"action":"add"|"remove"|"change","type","guid","client"|"changed_fields"},
 * "updateDataset" {"rd_list"|"ua_list": a client array} and
 * "sessionChange" {"type","guid","connection_status"}. Clients are read the way JsonRPCHandler
 * reads them in the getClientList and linkUA replies.
 */
class DataManagerUpdateMapper(
    private val updateObservable: Observable<JsonNotification>
) : DataManagerUpdateObservable, DLoggerWrapper {

    /**
     * Like the SessionManagerUpdateMapper getters, each read builds a new chain.
     */
    override val addClientObservable: Observable<AddClientCall<IDomainBaseClient>>
        get() = paramsObservable(RequestMethodsFromServer.UPDATE, ACTION_ADD) { params ->
            toDomainClient(params[ResponseKeys.CLIENT])?.let { AddClientCall(it.type, it) }
        }

    /**
     * The type string is checked first; an unknown type returns null, and the notification is
     * dropped without reading the guid.
     */
    override val removeClientObservable: Observable<RemoveClientCall>
        get() = paramsObservable(RequestMethodsFromServer.UPDATE, ACTION_REMOVE) { params ->
            toClientType(params[DataBaseClient.TYPE].asString)?.let { RemoveClientCall(it, guidOf(params)) }
        }

    /**
     * An unknown type drops the notification before changed_fields is read.
     */
    override val updateClientsObservable: Observable<UpdateClientCall>
        get() = paramsObservable(RequestMethodsFromServer.UPDATE, ACTION_CHANGE) { params ->
            toClientType(params[DataBaseClient.TYPE].asString)?.let {
                // changed_fields is parsed as a partial client; for example {"name":"Lab"} gives a
                // change with only name set.
                UpdateClientCall(it, guidOf(params), toChanges(params[ResponseKeys.CHANGED_FIELDS].asJsonObject))
            }
        }

    /**
     * "rd_list" is read before "ua_list", as in the getClientList reply; entries of an unsupported
     * type are dropped.
     */
    override val refreshClientsObservable: Observable<RefreshClientsCall<IDomainBaseClient>>
        get() = paramsObservable(RequestMethodsFromServer.UPDATE_DATA_SET) { params ->
            when {
                // The list type comes from the key, but each entry is still built by its own type
                // field; DataManager.setItems then keeps only the entries with the RD interface.
                params.has(ResponseKeys.RD_LIST) -> RefreshClientsCall(ClientType.RD,
                    params[ResponseKeys.RD_LIST].asJsonArray.mapNotNull { toDomainClient(it) })
                // This branch is reached only when rd_list is absent; with neither key the reader
                // returns null and nothing is emitted.
                params.has(ResponseKeys.UA_LIST) -> RefreshClientsCall(ClientType.UA,
                    params[ResponseKeys.UA_LIST].asJsonArray.mapNotNull { toDomainClient(it) })
                else -> null
            }
        }

    /**
     * A missing connection_status reads as null through ?. and becomes DISCONNECT in
     * toSessionStatus.
     */
    override val sessionStatusObservable: Observable<UpdateClientStatus>
        get() = paramsObservable(RequestMethodsFromServer.CHANGE_SESSION) { params ->
            toClientType(params[DataBaseClient.TYPE].asString)?.let {
                UpdateClientStatus(it, guidOf(params),
                    toSessionStatus(params[DataBaseClient.CONNECTION_STATUS]?.asString))
            }
        }

    /**
     * Emits what read gives for each notification of this method (and this action, when one is
     * named); null emits nothing.
     */
    private fun <T> paramsObservable(
        method: RequestMethodsFromServer,
        action: String? = null,
        read: (JsonObject) -> T?
    ): Observable<T> = updateObservable
        .filter { it.method == method.method }
        .flatMap { notification ->
            val result = if (action == null || notification.params[ResponseKeys.ACTION]?.asString == action) {
                // read may still return null, for instance for an unknown client type, and that
                // also emits nothing.
                read(notification.params)
            } else null
            // flatMap with an empty Observable lets one notification give zero or one item, which
            // a plain map could not.
            result?.let { Observable.just(it) } ?: Observable.empty()
        }

    /**
     * The guid is read as text and parsed, so "42" gives 42.
     */
    private fun guidOf(params: JsonObject): Int = params[DataBaseClient.GUID].asString.toInt()

    /**
     * Only the three known type strings map; anything else, null included, gives null, which the
     * callers use to drop the notification.
     */
    private fun toClientType(type: String?): ClientType? = when (type) {
        DataBaseClient.ClientType.RD.value -> ClientType.RD
        DataBaseClient.ClientType.UA.value -> ClientType.UA
        DataBaseClient.ClientType.DEMO.value -> ClientType.DEMO
        else -> null
    }

    /**
     * Any value other than the online string, null included, counts as OFFLINE.
     */
    private fun toClientStatus(status: String?): ClientStatus =
        if (status == DataBaseClient.Status.ONLINE.value) ClientStatus.ONLINE else ClientStatus.OFFLINE

    /**
     * Unknown or missing values fall back to DISCONNECT.
     */
    private fun toSessionStatus(sessionStatus: String?): SessionStatus = when (sessionStatus) {
        DataBaseClient.ConnectionStatus.YOUR_SESSION.value -> SessionStatus.YOUR_SESSION
        DataBaseClient.ConnectionStatus.BUSY.value -> SessionStatus.BUSY
        DataBaseClient.ConnectionStatus.RECONNECT.value -> SessionStatus.RECONNECT
        else -> SessionStatus.DISCONNECT
    }

    /**
     * Every entry is parsed as DataUAClient whatever its type, so RD and UA share one field set;
     * the type field picks the domain class afterwards.
     */
    private fun toDataClient(json: JsonElement): DataUAClient =
        GsonBuilder().create().fromJson(json, object : TypeToken<DataUAClient>() {}.type)

    /**
     * An RD or UA client, or null for one without its guid or (logged) of any other type.
     */
    private fun toDomainClient(json: JsonElement?): DomainBaseClient? {
        return toDataClient(json ?: return null).let { if (it.guid == null) null else when (it.type) {
            // Missing strings become "", a missing date becomes Date(0), and an ownerID that is
            // not a whole number becomes -1.
            DataBaseClient.ClientType.RD.value -> DomainRdClient(
                guid = it.guid!!.toInt(),
                type = ClientType.RD,
                name = it.name ?: "",
                comment = it.comment ?: "",
                dateOfLastConnection = it.dateOfLastConnection?.toDate() ?: Date(0),
                company = it.company ?: "",
                status = toClientStatus(it.status),
                sessionStatus = toSessionStatus(it.sessionStatus),
                ip = it.ip ?: "",
                pcName = it.pcName ?: "",
                ownerID = it.ownerID?.toIntOrNull() ?: -1
            )
            // The defaults are the same as in the RD branch; only the class and the type differ.
            DataBaseClient.ClientType.UA.value -> DomainUaClient(
                guid = it.guid!!.toInt(),
                type = ClientType.UA,
                name = it.name ?: "",
                comment = it.comment ?: "",
                dateOfLastConnection = it.dateOfLastConnection?.toDate() ?: Date(0),
                company = it.company ?: "",
                status = toClientStatus(it.status),
                sessionStatus = toSessionStatus(it.sessionStatus),
                ip = it.ip ?: "",
                pcName = it.pcName ?: "",
                ownerID = it.ownerID?.toIntOrNull() ?: -1
            )
            else -> {
                it.loggerTag.logW(it, "$it\nUnsupported dataClient")
                // Returning null makes mapNotNull drop the entry in a refresh and makes an add
                // emit nothing.
                null
            }
        } }
    }

    /**
     * Only the fields present in changed_fields are set; every other field stays null.
     */
    private fun toChanges(changedFields: JsonObject): IUnsafeMutableDomainBaseClient {
        // The partial object is parsed like a full client, so one set of field names serves both
        // paths.
        val data = toDataClient(changedFields)
        return object : IUnsafeMutableDomainBaseClient {
            override val guid: Int? = data.guid?.toInt()
            // An unknown type string gives null here rather than an error.
            override val type: ClientType? = toClientType(data.type)
            override val name: String? = data.name
            override val comment: String? = data.comment
            override val dateOfLastConnection: Date? = data.dateOfLastConnection?.toDate()
            override val company: String? = data.company
            // The let keeps an absent status null; calling toClientStatus on null would give
            // OFFLINE, and changeItem would then overwrite the stored status.
            override val status: ClientStatus? = data.status?.let { toClientStatus(it) }
            // For the same reason an absent session status stays null instead of becoming
            // DISCONNECT.
            override val sessionStatus: SessionStatus? = data.sessionStatus?.let { toSessionStatus(it) }
            override val ip: String? = data.ip
            override val pcName: String? = data.pcName
            override val ownerID: Int? = data.ownerID?.toIntOrNull()
        }
    }

    /**
     * These are the action values of update notifications; paramsObservable compares them with the
     * params' action string.
     */
    private companion object {
        const val ACTION_ADD = "add"
        const val ACTION_REMOVE = "remove"
        const val ACTION_CHANGE = "change"
    }
}
