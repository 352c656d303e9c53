/*
 * Shows a list of remote entries (RD clients, or computers when built with ClientType.UA) and
 * turns user actions on that list into connect, edit, remove and refresh calls. viewShown
 * subscribes to the list stream for the chosen type, reshapes each emission into sorted item
 * models and pushes them to the View. viewHidden cancels every launched coroutine and disposes the
 * subscriptions. Actions run in GlobalScope coroutines tracked by jobs, and edits go through an Rx
 * chain that compares the edited model with the current list entry before calling the DataManager.
 * Each operation maps its result enum onto a dialog, a snackbar, a refresh or the invalid-state
 * handler.
 */
package calrimex.presentation.presenters

import calrimex.R
import calrimex.domain.managers.DataManager
import calrimex.domain.managers.DeviceManager
import calrimex.domain.managers.PreferencesManager
import calrimex.domain.managers.ProfileManager
import calrimex.domain.managers.ViewportManager
import calrimex.domain.model.DomainBaseClient.ClientStatus
import calrimex.domain.model.DomainBaseClient.ClientType
import calrimex.domain.model.DomainBaseClient.SessionStatus
import calrimex.domain.model.IDomainBaseClient
import calrimex.domain.model.IUnsafeDomainRdClient
import calrimex.presentation.items.MenuItem
import calrimex.presentation.managers.FirebaseManager
import calrimex.presentation.managers.KeyboardManager
import calrimex.presentation.managers.OptionsMenuManager
import calrimex.presentation.model.ClientModel
import calrimex.presentation.model.ComputerModel
import calrimex.presentation.renderers.BaseItemModel
import calrimex.util.coroutines.CompositeJob
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date

/**
 * clientType is fixed per instance and picks the list stream, the analytics event, the type passed
 * to every DataManager and ViewportManager call, and whether rows become ComputerModel or
 * ClientModel.
 */
class ClientsListPresenter(
        val dataManager: DataManager,
        val viewportManager: ViewportManager,
        val optionsMenuManager: OptionsMenuManager,
        val deviceManager: DeviceManager,
        val firebaseManager: FirebaseManager,
        val preferencesManager: PreferencesManager,
        profileManager: ProfileManager,
        keyboardManager: KeyboardManager,
        delegate: ListBasePresenter.Delegate,
        override val view: View,
        private val clientType: ClientType = ClientType.RD
) : ListBasePresenter(keyboardManager, profileManager, delegate, view) {

    // The computers page (UA) goes through the same paths as the clients page (RD).
    private val clientsObservable: Observable<out List<IDomainBaseClient>>
        get() = if (clientType == ClientType.UA) dataManager.uaObservable else dataManager.rdObservable

    /**
     * A new one is created in each viewShown and disposed in viewHidden; updateClient adds to it,
     * so an edit before the first viewShown hits the uninitialized lateinit, and a chain added
     * after viewHidden is disposed at once by the disposed CompositeDisposable.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Collects every coroutine launched here so viewHidden can cancel them together.
     */
    private val jobs = CompositeJob()
    /**
     * Set to true by viewShown and to false only by setReadyState; onItemClick connects only while
     * it is false.
     */
    private var ready = true

    /**
     * Offline rows are ignored; for online ones the work runs in a tracked coroutine, so hiding
     * the view cancels a pending connection.
     */
    private fun connectToClient(model: BaseItemModel) {
        if(!model.isOnline) return
        val v = view
        // The analytics event is chosen by checking guid -1 first, then clientType.
        jobs.add(GlobalScope.launch {
            val guid = model.guid
            // A guid of -1 is the demo computer.
            if (guid == -1) {
                firebaseManager.addFirebaseEvent(FirebaseManager.Event.CONNECT_TO_DEMO)
            } else if (clientType == ClientType.UA) {
                firebaseManager.addFirebaseEvent(FirebaseManager.Event.CONNECT_TO_COMPUTER)
            } else {
                firebaseManager.addFirebaseEvent(FirebaseManager.Event.CONNECT_TO_CLIENT)
            }
            // Progress stays visible while connectToRD suspends and is hidden only after the
            // result has been dispatched.
            v.showProgressBar()
            val result = viewportManager.connectToRD(guid, clientType)

            handleConnectionResult(result)

            v.hideProgressBar()
        })
    }

    /**
     * Hard failures get a dialog and transient network problems a snackbar, while SUCCESSFUL opens
     * the viewport with the returned connection info; EXTERNAL_SERVER_ERROR shows a
     * session-expired dialog and then, like INVALID_STATE, calls onInvalidState.
     */
    private fun handleConnectionResult(result: ViewportManager.ConnectionResult) {
        val v = view
        val returnCode = result.returnCode
        when (returnCode) {
            ViewportManager.ConnectionResult.ReturnCode.SUCCESSFUL -> {
                v.showViewport(result.connectionInfo)
            }
            ViewportManager.ConnectionResult.ReturnCode.CLIENT_NOT_FOUND -> {
                v.showAlertDialog(v.getString(R.string.no_such_user_with_such_password))
            }
            ViewportManager.ConnectionResult.ReturnCode.USER_IS_NOT_ACTIVATED -> {
                v.showAlertDialog(v.getString(R.string.user_is_not_activated))
            }
            ViewportManager.ConnectionResult.ReturnCode.EXTERNAL_SERVER_ERROR -> {
                v.showAlertDialog(v.getString(R.string.session_has_expired))
                onInvalidState()
            }
            ViewportManager.ConnectionResult.ReturnCode.USER_IS_NOT_PRO -> {
                v.showAlertDialog(v.getString(R.string.user_is_not_pro))
            }
            ViewportManager.ConnectionResult.ReturnCode.UNKNOWN_RESPONSE -> {
                v.showSnackbar(v.getString(R.string.unknown_error))
            }
            ViewportManager.ConnectionResult.ReturnCode.DEMO_MACHINE_IS_BUSY -> {
                v.showAlertDialog(v.getString(R.string.demo_machine_is_busy))
            }
            ViewportManager.ConnectionResult.ReturnCode.UNSUPPORTED_OPERATION_FOR_THIS_USER -> {
                v.showAlertDialog(v.getString(R.string.not_supported_operation))
            }
            ViewportManager.ConnectionResult.ReturnCode.TIMEOUT -> {
                v.showSnackbar(v.getString(R.string.timeout))
            }
            ViewportManager.ConnectionResult.ReturnCode.SOCKET_EXCEPTION -> {
                v.showSnackbar(v.getString(R.string.can_not_connect_to_server))
            }
            ViewportManager.ConnectionResult.ReturnCode.INVALID_STATE -> {
                // No message is shown for this case; onInvalidState alone handles it.
                onInvalidState()
            }
            ViewportManager.ConnectionResult.ReturnCode.NETWORK_DISABLED -> {
                v.showSnackbar(v.getString(R.string.check_connection))
            }
            ViewportManager.ConnectionResult.ReturnCode.REMOTE_MACHINE_CONNECTION_ERROR -> {
                v.showSnackbar(v.getString(R.string.external_error))
            }
        }
    }

    /**
     * Builds a partial update that holds only the edited fields that differ from the list entry,
     * with guid always set to name the target and every other field null. The model's description
     * is compared with the entry's comment. Example: list name "Office", edited name "Office 2",
     * same company and comment gives name "Office 2", company null, comment null.
     */
    private fun createChangeRequest(clientFromXMPP: IDomainBaseClient, changeableItem: ClientModel): IUnsafeDomainRdClient {
        return object : IUnsafeDomainRdClient {
            override val company: String?
                get() = if (clientFromXMPP.company != changeableItem.company) changeableItem.company else null

            override val comment: String?
                get() = if (clientFromXMPP.comment != changeableItem.description) changeableItem.description else null

            /**
             * Fields the edit dialog cannot change are always sent as null.
             */
            override val dateOfLastConnection: Date?
                get() = null

            override val guid: Int?
                get() = clientFromXMPP.guid

            override val ip: String?
                get() = null

            override val name: String?
                get() = if (clientFromXMPP.name != changeableItem.name) changeableItem.name else null

            override val ownerID: Int?
                get() = null

            override val pcName: String?
                get() = null

            override val sessionStatus: SessionStatus?
                get() = null

            override val status: ClientStatus?
                get() = null

            override val type: ClientType?
                get() = null
        }
    }

    /**
     * Returns true at most once per minute, using the millis stored under "demoTimer" (default
     * "0", so the first call passes) and saving the current time on success. Example: stored
     * 1,000,000 and now 1,061,000 gives 1,060,000 < 1,061,000, so it stores 1,061,000 and returns
     * true; a call at 1,100,000 then returns false.
     */
    fun checkConnectionTimeout():Boolean {
        val timer = preferencesManager.get("demoTimer", "0").toLong()
        val curTime = Calendar.getInstance().timeInMillis
        if (timer + 1000 * 60 < curTime) {
            preferencesManager.save("demoTimer", "" + curTime)
            return true
        }
        return false
    }

    /**
     * Removes one entry by guid, reports the outcome, then always calls refresh, which launches
     * its own tracked coroutine to reload the list for clientType.
     */
    private fun removeClient(item: BaseItemModel) {
        jobs.add(GlobalScope.launch {
            view.showProgressBar()
            val removeResult = dataManager.removeRD(item.guid, clientType)
            view.hideProgressBar()
            when (removeResult) {
                // Success shows no message; the trailing refresh still runs.
                DataManager.RemovingResult.OK -> {
                }

                DataManager.RemovingResult.UNSUPPORTED_OPERATION -> {
                    view.showAlertDialog(view.getString(R.string.not_supported_operation))
                }
                DataManager.RemovingResult.FAILED -> {
                    view.showSnackbar(view.getString(R.string.external_error))
                }
                DataManager.RemovingResult.INVALID_STATE -> {
                    onInvalidState()
                }
                DataManager.RemovingResult.USER_IS_NOT_ACTIVATED -> {
                    view.showAlertDialog(view.getString(R.string.user_is_not_activated))
                }
                DataManager.RemovingResult.NETWORK_DISABLED -> {
                    view.showSnackbar(R.string.check_connection)
                }
                DataManager.RemovingResult.SOCKET_EXCEPTION -> {
                    view.showSnackbar(R.string.can_not_connect_to_server)
                }
            }
            refresh()
        })
    }

    /**
     * Sends an edit only when the entry still exists in the current list snapshot and at least one
     * of name, comment or company differs. In either empty case the progress bar is hidden and the
     * chain completes without calling the DataManager.
     */
    private fun updateClient(changeableItem: ClientModel) {
        view.showProgressBar()
        // Both take(1) calls make one edit act on a single list snapshot, so later list
        // emissions never send a second update.
        val disposable =
            clientsObservable
                .take(1)
                .flatMap { clientsFromXMPP: List<IDomainBaseClient> ->
                    Observable.create { emitter: ObservableEmitter<IDomainBaseClient> ->
                        val clientFromXMPP = clientsFromXMPP.firstOrNull{ changeableItem.guid == it.guid }

                        // A guid missing from the snapshot ends the chain with no update.
                        if (clientFromXMPP == null) {
                            view.hideProgressBar()
                            emitter.onComplete()
                        } else {
                            // This inner Observable never completes after onNext; the take(1) that
                            // follows ends it.
                            emitter.onNext(clientFromXMPP)
                        }
                    }
                }
                .take(1)
                .map {
                    createChangeRequest(it, changeableItem)
                }
                .flatMap { changeRequest ->
                    val hasChangings = changeRequest.name != null || changeRequest.comment != null || changeRequest.company != null
                    // hasChangings is false when createChangeRequest nulled all three fields, for
                    // example when OK was pressed without edits.
                    Observable.create { emitter: ObservableEmitter<IUnsafeDomainRdClient> ->
                        if (!hasChangings) {
                            view.hideProgressBar()
                            emitter.onComplete()
                        } else {
                            emitter.onNext(changeRequest)
                        }
                    }
                }
                .subscribe { changeRequest ->
                    jobs.add(GlobalScope.launch {
                        // The update runs in a tracked coroutine, so viewHidden cancels it even
                        // though the Rx chain has already delivered its value.
                        val updateResult = dataManager.updateItemRD(changeRequest, clientType)
                        view.hideProgressBar()
                        when (updateResult) {
                            // Only a successful update reloads the list; FIELDS_NOT_CHANGED and
                            // EXTERNAL_SERVER_ERROR only hide the progress bar.
                            DataManager.UpdateResult.OK -> {
                                refresh()
                            }
                            DataManager.UpdateResult.FIELDS_NOT_CHANGED -> {
                            }
                            DataManager.UpdateResult.EXTERNAL_SERVER_ERROR -> {
                            }
                            DataManager.UpdateResult.INVALID_STATE -> {
                                // Here an invalid state calls delegate.logout() instead of
                                // onInvalidState, unlike the other operations.
                                delegate.logout()
                            }
                            DataManager.UpdateResult.NETWORK_DISABLED -> {
                                view.showSnackbar(R.string.check_connection)
                            }
                            DataManager.UpdateResult.SOCKET_EXCEPTION -> {
                                view.showSnackbar(R.string.can_not_connect_to_server)
                            }
                        }
                    })
                }
        compositeDisposable.add(disposable)
    }

    fun onClickEditItem(model: BaseItemModel) {
        view.showEditDialog(model)
    }

    fun onClickRemoveItem(model: BaseItemModel) {
        // Removal starts only from the dialog callback, after the user confirms for this item's
        // name.
        view.showAlertDialog(view.getString(R.string.remove_confirmation, model.name), false) {
            removeClient(model)
        }
    }

    fun onFabClick() {
        view.openRDConnectionFragment()
    }

    fun onItemClick(model: BaseItemModel) {
        if (!ready) {
            // On API 19 and lower the user must accept the unsupported-device dialog before
            // connecting; newer devices connect directly.
            if (deviceManager.apiVersionLessOrEqualsThan(19)) {
                view.showAlertDialog(view.getString(R.string.unsupported_device), false) {
                    connectToClient(model)
                }
            } else {
                connectToClient(model)
            }
        }
    }

    fun onOkButtonClickInEditDialog(changeableItem: ClientModel) {
        updateClient(changeableItem)
    }

    /**
     * Reloads the list for clientType in a tracked coroutine; every non-OK result ends in
     * onInvalidState, most of them after a message.
     */
    fun refresh() {
        val v = view
        jobs.add(GlobalScope.launch {
            v.showRefreshProgress()
            val refreshResult = dataManager.refresh(clientType)
            view.hideRefreshProgress()
            when (refreshResult) {
                DataManager.GetInfoResult.OK -> {
                }

                DataManager.GetInfoResult.INVALID_STATE -> {
                    onInvalidState()
                }

                DataManager.GetInfoResult.INTERNAL_ERROR -> {
                    v.showSnackbar(v.getString(R.string.internal_error))
                    onInvalidState()
                }

                DataManager.GetInfoResult.EXTERNAL_ERROR -> {
                    v.showAlertDialog(v.getString(R.string.session_has_expired))
                    onInvalidState()
                }

                DataManager.GetInfoResult.SOCKET_EXCEPTION -> {
                    v.showSnackbar(v.getString(R.string.can_not_connect_to_server))
                    onInvalidState()
                }

                DataManager.GetInfoResult.NETWORK_DISABLED -> {
                    v.showSnackbar(R.string.check_connection)
                    onInvalidState()
                }
            }
            view.hideRefreshProgress()
        })
    }

    /**
     * Enables onItemClick until the next viewShown resets the flag.
     */
    fun setReadyState() {
        ready = false
    }

    /**
     * super runs first; then pending coroutines are cancelled and the list and menu subscriptions
     * disposed, which stops updates to the hidden view.
     */
    override fun viewHidden() {
        super.viewHidden()
        jobs.cancel()
        compositeDisposable.dispose()
    }

    override fun viewShown() {
        super.viewShown()
        ready = true
        // A new CompositeDisposable is needed because viewHidden disposed the previous one, and a
        // disposed one cannot be reused.
        compositeDisposable = CompositeDisposable().apply {
            addAll(
                clientsObservable
                    .map { clientsFromXMPP: List<IDomainBaseClient> ->
                        val clients =
                            clientsFromXMPP.map { clientFromXMPP: IDomainBaseClient ->
                                val type = clientFromXMPP.type
                                val guid = clientFromXMPP.guid
                                // Blank names fall back to pcName.
                                val name =
                                    if (clientFromXMPP.name.isNotBlank()) clientFromXMPP.name else clientFromXMPP.pcName
                                val status: String
                                // Any session state other than DISCONNECT shows its session text;
                                // only DISCONNECT shows online or offline from status.
                                status = when (clientFromXMPP.sessionStatus) {
                                    SessionStatus.RECONNECT -> view.getString(R.string.reconnect)
                                    SessionStatus.BUSY -> view.getString(R.string.busy)
                                    SessionStatus.YOUR_SESSION -> view.getString(R.string.your_session)
                                    SessionStatus.DISCONNECT -> when (clientFromXMPP.status) {
                                        ClientStatus.ONLINE -> view.getString(R.string.online)
                                        ClientStatus.OFFLINE -> view.getString(R.string.offline)
                                    }
                                }
                                val icon: Int
                                // The icon depends on the demo flag and online state, not on
                                // clientType: the demo entry gets the computer icons, all others
                                // the client icons.
                                icon = if (clientFromXMPP.isDemo()) {
                                    if (clientFromXMPP.isOnline()) {
                                        R.drawable.ic_comp_online
                                    } else {
                                        R.drawable.ic_comp_offline
                                    }
                                } else {
                                    if (clientFromXMPP.isOnline()) {
                                        R.drawable.ic_client_online
                                    } else {
                                        R.drawable.ic_client_offline
                                    }
                                }
                                val company = clientFromXMPP.company
                                val description = clientFromXMPP.comment
                                val isOnline = clientFromXMPP.isOnline()
                                val ready = clientFromXMPP.isReady()
                                val isDemo = clientFromXMPP.isDemo()
                                // Both models get the same values; only the class differs by
                                // clientType.
                                if (clientType == ClientType.UA) {
                                    ComputerModel(type, guid, name, status, icon, company, description, isOnline, ready, isDemo)
                                } else {
                                    ClientModel(type, guid, name, status, icon, company, description, isOnline, ready, isDemo)
                                }
                            }
                        // Rows are ordered as online non-demo entries by name, then offline
                        // non-demo entries by name, then the first demo entry last; any further
                        // demo entries are dropped. Example: Zed online, Amy offline, Bob online
                        // and Demo give Bob, Zed, Amy, Demo.
                        val onlineClients =
                            clients.filter { it.isOnline && !it.isDemo }.sortedBy { it.name }
                        val offlineClients =
                            clients.filter { !it.isOnline && !it.isDemo }.sortedBy { it.name }
                        val demoClient = clients.firstOrNull{ it.isDemo }
                        if (demoClient != null) {
                            onlineClients + offlineClients + demoClient
                        } else onlineClients + offlineClients
                    }
                    .subscribe(Consumer { clients -> view.updateView(clients) }),
                optionsMenuManager.observable.subscribe { menuItem ->
                    if (menuItem == MenuItem.REFRESH) {
                        // The menu refresh calls hardRefresh directly, without the progress
                        // indicator or result handling that refresh() adds.
                        dataManager.hardRefresh(clientType)
                    }
                }
            )
        }
    }

    /**
     * Several of these are called inside GlobalScope.launch without a dispatcher, which runs them
     * on Dispatchers.Default, and the list callback runs on whatever thread the stream emits on.
     */
    interface View : ListBasePresenter.View {

        fun showProgressBar()

        fun hideProgressBar()

        fun openRDConnectionFragment()

        fun setErrorInPasswordField(resID: Int)

        fun setErrorInPasswordField(message: String)

        /**
         * Receives the whole ordered list on every emission.
         */
        fun updateView(clients: List<BaseItemModel>)

        fun showEditDialog(model: BaseItemModel)

        fun showRefreshProgress()

        fun hideRefreshProgress()
    }
}
