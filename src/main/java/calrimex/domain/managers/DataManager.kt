/*
 * Keeps the RD client list and the UA computer list in two BehaviorSubjects, which callers read
 * through rdObservable and uaObservable. The public calls go through NetworkManager, map each
 * error code to a small result enum and, on success, make the same local edit a server
 * notification would. The notification streams wired in subscribeToUpdates feed those same private
 * edit methods. Every edit emits a new list while holding the lock on this object. setItems and
 * clear put the demo computer back at the end of a list.
 */
package calrimex.domain.managers

import calrimex.data.jsonrpc.handlers.AddUAErrorHandler
import calrimex.data.jsonrpc.handlers.ChangedClientErrorHandler
import calrimex.data.jsonrpc.handlers.DeleteClientErrorHandler
import calrimex.data.jsonrpc.handlers.GetClientsListErrorHandler
import calrimex.domain.mapping.DataManagerUpdateObservable
import calrimex.domain.model.DomainBaseClient.ClientStatus
import calrimex.domain.model.DomainBaseClient.ClientType
import calrimex.domain.model.DomainBaseClient.SessionStatus
import calrimex.domain.model.DomainDemoComputer
import calrimex.domain.model.DomainRdClient
import calrimex.domain.model.DomainUaClient
import calrimex.domain.model.IDomainBaseClient
import calrimex.domain.model.IDomainRdClient
import calrimex.domain.model.IDomainUaClient
import calrimex.domain.model.IUnsafeMutableDomainBaseClient
import calrimex.util.logger.DLoggerWrapper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Date

/**
 * Holds the account's RD client and UA computer lists. They are loaded with getClientList, changed
 * through linkUA, clientDelete and clientChange, and kept current by the server's list
 * notifications.
 */
class DataManager(
    private val networkManager: NetworkManager,
    sessionManager: SessionManager
) : DLoggerWrapper {

    /**
     * These are the subscriptions to the server's list notifications, made once in init.
     */
    private val updateDisposables = CompositeDisposable()
    /**
     * This holds only the login-state subscription, kept apart so it can be dropped without
     * touching the notification subscriptions.
     */
    private val loginDisposables = CompositeDisposable()

    /**
     * The demo computer counts as both kinds, so it stands last in each list; the server's lists
     * never hold it.
     */
    private val demo = DomainDemoComputer()

    /**
     * Both lists start with the demo computer alone, so a first read never waits for the server.
     */
    private val rdSubject: BehaviorSubject<List<IDomainRdClient>> = BehaviorSubject.createDefault(listOf(demo))
    private val uaSubject: BehaviorSubject<List<IDomainUaClient>> = BehaviorSubject.createDefault(listOf(demo))

    /**
     * The subject is exposed as Observable so callers cannot push into it; a new subscriber gets
     * the latest list at once.
     */
    val rdObservable: Observable<List<IDomainRdClient>>
        get() = rdSubject
    val uaObservable: Observable<List<IDomainUaClient>>
        get() = uaSubject

    init {
        // The NetworkManager is passed as the DataManagerUpdateObservable whose streams carry the
        // list notifications; this runs once per DataManager.
        subscribeToUpdates(networkManager)
    }

    /**
     * Loads the list of this type from the server and replaces the held one. DEMO holds no list.
     */
    suspend fun refresh(type: ClientType): GetInfoResult {
        val response = networkManager.getList<IDomainBaseClient>(type)
        // Each server error maps to a GetInfoResult, for example serverIsUnavailable gives
        // SOCKET_EXCEPTION; unlisted codes give INTERNAL_ERROR and leave the list untouched.
        if (response.hasError) {
            return with(GetClientsListErrorHandler.getClientsListErrors) {
                when (response.error) {
                    invalidState, userIsNotSet -> GetInfoResult.INVALID_STATE
                    networkIsDisabledByUser -> GetInfoResult.NETWORK_DISABLED
                    socketException, serverIsUnavailable -> GetInfoResult.SOCKET_EXCEPTION
                    externalDbError, externalError, externalUnknownError -> GetInfoResult.EXTERNAL_ERROR
                    else -> GetInfoResult.INTERNAL_ERROR
                }
            }
        }
        // A success with no result counts as EXTERNAL_ERROR and changes nothing; otherwise
        // setItems replaces the whole list.
        setItems(type, response.result ?: return GetInfoResult.EXTERNAL_ERROR)
        return GetInfoResult.OK
    }

    /**
     * Refreshes on its own coroutine; the result only shows in the lists.
     */
    fun hardRefresh(type: ClientType) {
        // The GetInfoResult is dropped, so a failed load leaves the old list in place.
        GlobalScope.launch { refresh(type) }
    }

    /**
     * Serves the computers page too, through type.
     */
    suspend fun removeRD(guid: Int, type: ClientType = ClientType.RD): RemovingResult {
        // Called with type UA, this removes from the UA list; the local removal runs only after
        // the server has accepted it.
        val response = networkManager.removeClient(guid, type)
        if (response.hasError) {
            return with(DeleteClientErrorHandler.deleteClientsErrors) {
                when (response.error) {
                    unsupportedOperation -> RemovingResult.UNSUPPORTED_OPERATION
                    userIsNotActivated -> RemovingResult.USER_IS_NOT_ACTIVATED
                    invalidState, userIsNotSet -> RemovingResult.INVALID_STATE
                    networkIsDisabledByUser -> RemovingResult.NETWORK_DISABLED
                    socketException, serverIsUnavailable -> RemovingResult.SOCKET_EXCEPTION
                    else -> RemovingResult.FAILED
                }
            }
        }
        // The server's remove notification may arrive as well; removing a guid that is already
        // gone leaves the list unchanged.
        removeItem(type, guid)
        return RemovingResult.OK
    }

    /**
     * Sends the non-null name, comment and company of changeRequest for its guid; the computers
     * page passes ClientType.UA. NetworkManager answers a request with none of them with
     * badParams, which is FIELDS_NOT_CHANGED here.
     */
    suspend fun updateItemRD(changeRequest: IUnsafeMutableDomainBaseClient, type: ClientType = ClientType.RD): UpdateResult {
        // A request without a guid is rejected before any network call, with the same result as an
        // empty change.
        val guid = changeRequest.guid ?: return UpdateResult.FIELDS_NOT_CHANGED
        val response = networkManager.updateClient(guid, type, changeRequest)
        if (response.hasError) {
            return with(ChangedClientErrorHandler.changedConnectionErrors) {
                when (response.error) {
                    badParams -> UpdateResult.FIELDS_NOT_CHANGED
                    invalidState, userIsNotSet -> UpdateResult.INVALID_STATE
                    networkIsDisabledByUser -> UpdateResult.NETWORK_DISABLED
                    socketException, serverIsUnavailable -> UpdateResult.SOCKET_EXCEPTION
                    else -> UpdateResult.EXTERNAL_SERVER_ERROR
                }
            }
        }
        // The same change is applied locally; null fields in changeRequest keep the stored values,
        // as changeItem merges them.
        changeItem(type, guid, changeRequest)
        return UpdateResult.OK
    }

    /**
     * Links a computer by its six-character code and adds it to its list.
     */
    suspend fun addUA(password: String): AddUAResult {
        val response = networkManager.addUA(password)
        if (response.hasError) {
            return with(AddUAErrorHandler.addUAErrors) {
                when (response.error) {
                    // Both a wrong code and the server's add error reach the caller as
                    // CLIENT_NOT_FOUND.
                    wrongConnectionPassword, addUAError -> AddUAResult.CLIENT_NOT_FOUND
                    userIsNotActivated -> AddUAResult.USER_IS_NOT_ACTIVATED
                    invalidState, userIsNotSet -> AddUAResult.INVALID_STATE
                    networkIsDisabledByUser -> AddUAResult.NETWORK_DISABLED
                    socketException, serverIsUnavailable -> AddUAResult.SOCKET_EXCEPTION
                    else -> AddUAResult.EXTERNAL_SERVER_ERROR
                }
            }
        }
        // The linked client replaces any entry with the same guid, so a later add notification for
        // it does not duplicate it.
        addItem(response.result ?: return AddUAResult.EXTERNAL_SERVER_ERROR)
        return AddUAResult.OK
    }

    /**
     * Each LOGIN reloads both lists and each LOGOUT empties them. Pair with
     * unsubscribeOnLoginObservable, after which subscribing again works.
     */
    fun subscribeOnLoginState(sessionManager: SessionManager) {
        // Each call adds one more subscription, so two calls without unsubscribing reload twice on
        // every LOGIN.
        sessionManager.loginObservable
            .subscribe {
                when (it) {
                    SessionManager.LoginState.LOGIN -> {
                        // The two loads run on separate coroutines, so the lists may update in
                        // either order.
                        hardRefresh(ClientType.RD)
                        hardRefresh(ClientType.UA)
                    }
                    // After logout each list holds the demo computer alone.
                    SessionManager.LoginState.LOGOUT -> clear()
                    else -> {
                    }
                }
            }.addTo(loginDisposables)
    }

    fun unsubscribeOnLoginObservable() {
        // clear rather than dispose, so the container still accepts new subscriptions.
        loginDisposables.clear()
    }

    private fun subscribeToUpdates(observable: DataManagerUpdateObservable) {
        // Each notification calls the same edit method as the matching network call, so a local
        // change and its later notification end in the same list.
        updateDisposables.addAll(
            observable.addClientObservable.subscribe { addItem(it.client) },
            observable.removeClientObservable.subscribe { removeItem(it.type, it.guid) },
            observable.updateClientsObservable.subscribe { changeItem(it.type, it.guid, it.differenceObject) },
            observable.refreshClientsObservable.subscribe { setItems(it.type, it.items) },
            observable.sessionStatusObservable.subscribe {
                // A session change carries only the status; wrapping it lets changeItem's null
                // merge keep every other field.
                changeItem(it.type, it.guid, SessionStatusChange(it.sessionStatus))
            }
        )
    }

    private fun clear() {
        // Locking on this makes each read-modify-write of a subject atomic against the other edit
        // methods, so two edits cannot read the same old list and lose one update.
        synchronized(this) {
            rdSubject.onNext(listOf(demo))
            uaSubject.onNext(listOf(demo))
        }
    }

    /**
     * A client goes to each list whose interface it has; one with the same guid is replaced.
     */
    private fun addItem(client: IDomainBaseClient) {
        synchronized(this) {
            // value!! holds because both subjects start with a default. The old entry is filtered
            // out and the new one appended at the end, after the demo computer.
            if (client is IDomainRdClient) rdSubject.onNext(rdSubject.value!!.filter { it.guid != client.guid } + client)
            if (client is IDomainUaClient) uaSubject.onNext(uaSubject.value!!.filter { it.guid != client.guid } + client)
        }
    }

    private fun setItems(type: ClientType, items: List<IDomainBaseClient>) {
        synchronized(this) {
            when (type) {
                // filterIsInstance drops entries of the other kind; the demo computer is appended
                // because the server's lists never hold it.
                ClientType.RD -> rdSubject.onNext(items.filterIsInstance<IDomainRdClient>() + demo)
                ClientType.UA -> uaSubject.onNext(items.filterIsInstance<IDomainUaClient>() + demo)
                // DEMO has no list of its own, so nothing changes.
                ClientType.DEMO -> {
                }
            }
        }
    }

    private fun removeItem(type: ClientType, guid: Int) {
        synchronized(this) {
            when (type) {
                // Removing an unknown guid emits an unchanged copy of the list.
                ClientType.RD -> rdSubject.onNext(rdSubject.value!!.filter { it.guid != guid })
                ClientType.UA -> uaSubject.onNext(uaSubject.value!!.filter { it.guid != guid })
                ClientType.DEMO -> {
                }
            }
        }
    }

    /**
     * Replaces the client with this guid by a copy that takes every non-null field of change.
     */
    private fun changeItem(type: ClientType, guid: Int, change: IUnsafeMutableDomainBaseClient) {
        synchronized(this) {
            when (type) {
                // Example: with stored name "PC-1" and comment "old", a change holding only
                // comment "new" gives name "PC-1" and comment "new"; guid and type always come
                // from the stored entry.
                ClientType.RD -> rdSubject.onNext(rdSubject.value!!.map {
                    // A matched entry is rebuilt as a DomainRdClient whatever class it had before.
                    if (it.guid == guid) DomainRdClient(
                        guid = it.guid,
                        type = it.type,
                        name = change.name ?: it.name,
                        comment = change.comment ?: it.comment,
                        dateOfLastConnection = change.dateOfLastConnection ?: it.dateOfLastConnection,
                        company = change.company ?: it.company,
                        status = change.status ?: it.status,
                        sessionStatus = change.sessionStatus ?: it.sessionStatus,
                        ip = change.ip ?: it.ip,
                        pcName = change.pcName ?: it.pcName,
                        ownerID = change.ownerID ?: it.ownerID
                    ) else it
                })
                ClientType.UA -> uaSubject.onNext(uaSubject.value!!.map {
                    // A matched entry is rebuilt as a DomainUaClient; the same merge applies as
                    // for RD.
                    if (it.guid == guid) DomainUaClient(
                        guid = it.guid,
                        type = it.type,
                        name = change.name ?: it.name,
                        comment = change.comment ?: it.comment,
                        dateOfLastConnection = change.dateOfLastConnection ?: it.dateOfLastConnection,
                        company = change.company ?: it.company,
                        status = change.status ?: it.status,
                        sessionStatus = change.sessionStatus ?: it.sessionStatus,
                        ip = change.ip ?: it.ip,
                        pcName = change.pcName ?: it.pcName,
                        ownerID = change.ownerID ?: it.ownerID
                    ) else it
                })
                ClientType.DEMO -> {
                }
            }
        }
    }

    /**
     * A change of the session status alone, as sessionChange sends it.
     */
    private class SessionStatusChange(override val sessionStatus: SessionStatus) : IUnsafeMutableDomainBaseClient {
        /**
         * guid and type are null too; changeItem takes them from its arguments and from the stored
         * entry instead.
         */
        override val guid: Int? = null
        override val type: ClientType? = null
        override val name: String? = null
        override val comment: String? = null
        override val dateOfLastConnection: Date? = null
        override val company: String? = null
        override val status: ClientStatus? = null
        override val ip: String? = null
        override val pcName: String? = null
        override val ownerID: Int? = null
    }

    /**
     * EXTERNAL_SERVER_ERROR means any unlisted add error, or a success that returned no client.
     */
    enum class AddUAResult {
        OK,
        CLIENT_NOT_FOUND,
        USER_IS_NOT_ACTIVATED,
        SOCKET_EXCEPTION,
        EXTERNAL_SERVER_ERROR,
        INVALID_STATE,
        NETWORK_DISABLED
    }

    /**
     * FAILED covers every removal error that removeRD does not name.
     */
    enum class RemovingResult {
        OK,
        UNSUPPORTED_OPERATION,
        FAILED,
        INVALID_STATE,
        USER_IS_NOT_ACTIVATED,
        NETWORK_DISABLED,
        SOCKET_EXCEPTION
    }

    /**
     * EXTERNAL_SERVER_ERROR covers any update error that updateItemRD does not name.
     */
    enum class UpdateResult {
        OK,
        FIELDS_NOT_CHANGED,
        EXTERNAL_SERVER_ERROR,
        INVALID_STATE,
        NETWORK_DISABLED,
        SOCKET_EXCEPTION
    }

    /**
     * INTERNAL_ERROR means any unlisted refresh error; EXTERNAL_ERROR also covers a success that
     * returned no list.
     */
    enum class GetInfoResult {
        OK,
        INVALID_STATE,
        INTERNAL_ERROR,
        EXTERNAL_ERROR,
        SOCKET_EXCEPTION,
        NETWORK_DISABLED
    }
}
