/*
 * Routes the app's JSON-RPC calls and server push updates through one transceiver, which sits on a
 * WebSocket channel and an HTTP client whose addresses depend on the server type (DEV, STAGE,
 * PROD) and on the latest bootstrap URLs. Construction first settles the server type. It then
 * builds the channel, HTTP client, keeper and transceiver in dependency order, and wraps the
 * transceiver's update stream in three mappers whose observables this class exposes to data,
 * session and profile listeners. Each request method maps the domain client type to its database
 * value, builds a call with JsonRpcBuilder and awaits transceiver.send. Reconnecting or changing
 * the server type stops the keeper's observer first and restarts it once the channel has been
 * reconnected or replaced.
 */
package calrimex.domain.managers

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import calrimex.CalriMexApplication
import calrimex.data.common.TransceiverFacade
import calrimex.data.common.model.DataBaseClient
import calrimex.data.common.model.ViewportConnectionInfo
import calrimex.data.common.response.AsyncResponse
import calrimex.data.common.response.IAsyncResponse
import calrimex.data.http.HTTPClient
import calrimex.data.jsonrpc.handlers.BaseErrorHandler
import calrimex.data.jsonrpc.handlers.JsonRPCHandler
import calrimex.data.jsonrpc.handlers.NetworkExceptionsHandler
import calrimex.data.jsonrpc.mappers.DataManagerUpdateMapper
import calrimex.data.jsonrpc.mappers.ProfileManagerUpdateMapper
import calrimex.data.jsonrpc.mappers.SessionManagerUpdateMapper
import calrimex.data.jsonrpc.utils.JsonRpcBuilder
import calrimex.data.utils.WebSocketChannelBuilder
import calrimex.data.websocket.IWebSocketChannel
import calrimex.data.websocket.WebSocketKeeper
import calrimex.domain.common.bootstrap.BootstrapUrls
import calrimex.domain.mapping.DataManagerUpdateObservable
import calrimex.domain.mapping.ProfileManagerUpdateObservable
import calrimex.domain.mapping.SessionManagerUpdateObservable
import calrimex.domain.model.DomainBaseClient.ClientType
import calrimex.domain.model.IDomainBaseClient
import calrimex.domain.model.IUnsafeMutableDomainBaseClient
import calrimex.util.LoginPass
import calrimex.util.isNotNull
import calrimex.util.toJsonString
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.logger.dLog

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.internal.http2.Header

class NetworkManager(bootstrapManager: BootstrapManager,
                              val networkConnectivityManager: NetworkConnectivityManager,
                              private val deviceManager: DeviceManager,
                              private val applicationManager: ApplicationManager,
                              private val appCloseObservable: Observable<Boolean>,
                              private val preferencesManager: PreferencesManager,
                              private val cookieManager: CookieManager,
                              private val isReleaseServer: Boolean,
                              private val serverTypeName: String) : DataManagerUpdateObservable,
    SessionManagerUpdateObservable,
    ProfileManagerUpdateObservable,
    DLoggerWrapper {
    /**
     * Preferences key under which saveServerType stores the server type as a JSON string; init
     * reads it back only when isReleaseServer is false.
     */
    private val serverTypeKey: String = "SERVER_TYPE"

    private lateinit var httpClient: HTTPClient
    /**
     * Set in init before any URL getter or builder reads it, and changed afterwards only by
     * setServerType.
     */
    private var serverType: ServerType

    /**
     * Seeded with a default BootstrapUrls, so the take(1).singleOrError().blockingGet() reads in
     * the URL getters get the latest value at once instead of waiting; setBootstrapUrls pushes
     * each later set.
     */
    private val bootstrapUrlsSubject: BehaviorSubject<BootstrapUrls> =
        BehaviorSubject.createDefault(BootstrapUrls())

    /**
     * Holds only the app-close subscription; setServerType clears it before subscribing again.
     */
    private val disposables = CompositeDisposable()

    /**
     * "stage" gives STAGE and "prod" gives PROD; any other name, such as "qa", falls through to
     * DEV.
     */
    private val initialServerType = when(serverTypeName) {
        "stage" -> ServerType.STAGE
        "prod" -> ServerType.PROD
        else -> ServerType.DEV
    }

    /**
     * The default url is parsed from calriMexApiHTTP at call time, so it follows the current
     * server type; an empty cookie list is never passed to the cookie manager.
     */
    fun setCookie(url: HttpUrl = HttpUrl.parse(calriMexApiHTTP)!!,
                  cookie: List<Cookie>) {
        if (cookie.isNotEmpty()) cookieManager.saveFromResponse(url, cookie)
    }

    /**
     * The base URL is read from calriMexApiHTTP when the client is built, so an existing client
     * keeps its address until setServerType builds a new one.
     */
    private fun createHttpClient() = HTTPClient(
        HttpUrl.parse(calriMexApiHTTP)!!, cookieManager, listOf(
            Header("Sec-WebSocket-Protocol", platform),
            Header("Device", deviceManager.deviceModel),
            Header("User-Agent", applicationManager.appInfo)
        )
    )


    /**
     * Must stay declared above the init block: Kotlin runs property initializers in declaration
     * order, and init reads this value through createHttpClient and createWebSocketChannel, as
     * both the Sec-WebSocket-Protocol header and the WebSocket subprotocol.
     */
    private val platform = "mobile"

    /**
     * The keeper, the transceiver and the app-close handler all use this channel, so setServerType
     * rebuilds them after replacing it.
     */
    private lateinit var webSocketChannel: IWebSocketChannel

    private lateinit var webSocketKeeper: WebSocketKeeper

    /**
     * Created once and handed to every transceiver this class builds, including those created by
     * setServerType.
     */
    private val jsonRpcHandler = JsonRPCHandler()
    /**
     * Every request method sends through whichever transceiver is current at the time of the call.
     */
    private lateinit var transceiver: TransceiverFacade
    /**
     * These three mappers are created once in init from the first transceiver's update observable;
     * setServerType does not rebuild them.
     */
    private val dataManagerUpdateMapper: DataManagerUpdateMapper
    private val sessionManagerUpdateMapper: SessionManagerUpdateMapper
    private val profileManagerUpdateMapper: ProfileManagerUpdateMapper

    suspend fun addUA(password: String): IAsyncResponse<out IDomainBaseClient> {
        val request = JsonRpcBuilder.createAddUACall(password)
        return transceiver.send(request)
    }

    suspend fun auth(loginPass: LoginPass): IAsyncResponse<out AuthorizationReturnCodes> {
        val call = JsonRpcBuilder.createAuthRequest(loginPass)
        return transceiver.send(call)
    }


    /**
     * Needs webSocketChannel and httpClient already assigned, so callers create both first; a new
     * NetworkExceptionsHandler is made for each transceiver.
     */
    private fun createTransceiver(): TransceiverFacade {
        return TransceiverFacade(this, webSocketChannel, httpClient,
            jsonRpcHandler, NetworkExceptionsHandler())
    }

    /**
     * Secure mode is on for STAGE and PROD and off for DEV; the URI comes from webSocketUrl, so
     * serverType must be set before this runs.
     */
    private fun createWebSocketChannel(): IWebSocketChannel =
        WebSocketChannelBuilder().withUri(webSocketUrl)
            .withSecure(serverType != ServerType.DEV)
            .withSubProtocol(platform)
            .withCookieJar(cookieManager)
            .withUserAgent(applicationManager.appInfo)
            .withHeader("Device", deviceManager.deviceModel)
            .build()

    /**
     * RD, UA and DEMO each map to the value of the matching DataBaseClient type; the same
     * exhaustive when appears in each request method, so a new domain type must be added to every
     * copy.
     */
    suspend fun connect(guid: Int, clientType: ClientType): IAsyncResponse<ViewportConnectionInfo> {
        val type = when (clientType) {
            ClientType.RD -> DataBaseClient.ClientType.RD.value
            ClientType.UA -> DataBaseClient.ClientType.UA.value
            ClientType.DEMO -> DataBaseClient.ClientType.DEMO.value
        }
        val request = JsonRpcBuilder.createConnectRequest(guid, type)
        return transceiver.send(request)
    }

    suspend fun connectToDemo(): IAsyncResponse<ViewportConnectionInfo> {
        val request = JsonRpcBuilder.createConnectToDemo()
        return transceiver.send(request)
    }

    suspend fun connectWithPassword(password: String, clientType: ClientType) : IAsyncResponse<ViewportConnectionInfo> {
        val type = when (clientType) {
            ClientType.RD -> DataBaseClient.ClientType.RD.value
            ClientType.UA -> DataBaseClient.ClientType.UA.value
            ClientType.DEMO -> DataBaseClient.ClientType.DEMO.value
        }
        val request = JsonRpcBuilder.createConnectWithPasswordRequest(password, type)
        return transceiver.send(request)
    }

    /**
     * Built from the channel's connection-state observable and the network connectivity stream,
     * with reconnect as its callback; it must be created after webSocketChannel, whose observable
     * it captures.
     */
    private fun createWebSocketKeeper() =
        WebSocketKeeper(webSocketChannel.connectionStateObservable,
            isConnectionObservable()
        ) { reconnect() }

    /**
     * Evaluated on every read: takes the current bootstrap URLs and picks the WebSocket address
     * for serverType, e.g. STAGE yields that object's CALRIMEX_API_WS_STAGE.
     */
    private val webSocketUrl: String
        get() = with(bootstrapUrlsSubject.take(1).singleOrError().blockingGet()) {
            when (serverType) {
                ServerType.DEV -> CALRIMEX_API_WS_DEV
                ServerType.STAGE -> CALRIMEX_API_WS_STAGE
                ServerType.PROD -> CALRIMEX_API_WS_PROD
            }
        }

    /**
     * baseURL is a getter, so every read parses calriMexApiHTTP again and follows later changes to
     * the server type or bootstrap URLs.
     */
    private fun createSessionManagerDelegate() = object : SessionManagerUpdateMapper.Delegate {
        override val baseURL: HttpUrl
            get() = HttpUrl.parse(calriMexApiHTTP)!!
    }

    enum class ServerType { DEV, STAGE, PROD }

    // Once logged in and connected, logs in again and refreshes the RD and UA client lists.
    private val startObserverAction: () -> Unit = {
        Observable.combineLatest(
            CalriMexApplication.calriMexManager.sessionManager.loginObservable.map {
                // Only LOGIN counts as logged in; every other login state maps to false.
                return@map it == SessionManager.LoginState.LOGIN
            }, isConnectionObservable().distinctUntilChanged(),
            BiFunction<Boolean, Boolean, Unit> { loggedIn: Boolean, connectionStatus: Boolean ->
                when (loggedIn && connectionStatus) {
                    // Reached at most once per subscription: combineLatest emits only after both
                    // sources have emitted, and take(1) keeps that first pair, so a first pair
                    // other than (true, true) runs nothing and ends the subscription.
                    true -> {
                        with(
                            CalriMexApplication.calriMexManager) {
                            GlobalScope.launch {
                                // tryLogin suspends, hence the coroutine; RD and then UA are
                                // refreshed only when it returns LOGIN_SUCCESSFUL.
                                if (sessionManager.tryLogin(false) == SessionManager.LoginResult.LOGIN_SUCCESSFUL) {
                                    dataManager.refresh(ClientType.RD)
                                    dataManager.refresh(ClientType.UA)
                                }
                            }
                        }
                    }
                    else -> {
                    }
                }
            }).take(1).subscribe()
    }

    init {
        serverType = initialServerType

        // The stored value is read only when isReleaseServer is false. When it is true,
        // initialServerType is kept as is. A blank stored value gives DEV, not initialServerType.
        if (!isReleaseServer) {
            val restoredServerType = preferencesManager.get(serverTypeKey, "")
            if (!restoredServerType.isBlank()) {
                // Lenient Gson parses the JSON string that saveServerType wrote back into the
                // enum, using the TypeToken for ServerType.
                val gson = GsonBuilder().setLenient().create()
                serverType = gson.fromJson(restoredServerType, object: TypeToken<ServerType>(){}.type)
            } else {
                serverType = ServerType.DEV
            }
        }

        // Order matters: the channel and HTTP client read URLs through serverType, the keeper
        // captures the channel, and the transceiver needs both the channel and the HTTP client.
        webSocketChannel = createWebSocketChannel()
        httpClient = createHttpClient()
        webSocketKeeper = createWebSocketKeeper()
        transceiver = createTransceiver()

        dataManagerUpdateMapper = DataManagerUpdateMapper(transceiver.getUpdateObservable())
        sessionManagerUpdateMapper = SessionManagerUpdateMapper(transceiver.getUpdateObservable(), createSessionManagerDelegate())
        profileManagerUpdateMapper = ProfileManagerUpdateMapper(transceiver.getUpdateObservable())

        // Writes the resolved type back, so a restored or default value is stored again on every
        // construction.
        saveServerType()

        // Each bootstrap emission only changes what later URL reads return; channels and clients
        // already built are not recreated here.
        bootstrapManager.urlsObservable.subscribe {
            setBootstrapUrls(it)
        }
        subscribeAppClose()
        // Starts the observer in a coroutine after a 1000 ms delay, so construction returns
        // without waiting for it.
        GlobalScope.launch {
            delay(1000)
            startWebSocketObserver()
        }
    }

    override val addClientObservable get() =  dataManagerUpdateMapper.addClientObservable

    suspend fun getAutoLoginToken(): IAsyncResponse<Boolean> =
        transceiver.send(JsonRpcBuilder.createGetAutoLoginTokenRequest())

    val authorizationTokenObservable get() = transceiver.getAuthorizationTokenObservable()

    override val cookieObservable get() = sessionManagerUpdateMapper.cookieObservable

    override val dateOfExpireObservable get() = profileManagerUpdateMapper.dateOfExpireObservable


    /**
     * Picks the HTTP API address for serverType from the current bootstrap URLs on every read;
     * setCookie, createHttpClient and the session delegate all depend on it.
     */
    val calriMexApiHTTP: String
        get() = with(bootstrapUrlsSubject.take(1).singleOrError().blockingGet()) {
            when (serverType) {
                ServerType.DEV -> CALRIMEX_API_HTTP_DEV
                ServerType.STAGE -> CALRIMEX_API_HTTP_STAGE
                ServerType.PROD -> CALRIMEX_API_HTTP_PROD
            }
        }

    /**
     * Same lookup as calriMexApiHTTP but for the site address, e.g. PROD yields CALRIMEX_PROD.
     */
    fun getCalriMexURL(): String = with(bootstrapUrlsSubject.take(1).singleOrError().blockingGet()) {
        when (serverType) {
            ServerType.DEV -> CALRIMEX_DEV
            ServerType.STAGE -> CALRIMEX_STAGE
            ServerType.PROD -> CALRIMEX_PROD
        }
    }

    override val displayNameObservable get() =  profileManagerUpdateMapper.displayNameObservable

    override val emailObservable get() = profileManagerUpdateMapper.emailObservable

    override val googleAPITokenObservable get() =sessionManagerUpdateMapper.googleAPITokenObservable

    override val licenseObservable get() =  profileManagerUpdateMapper.licenseObservable

    /**
     * T is not checked here; the element type the caller expects passes straight through to
     * transceiver.send.
     */
    suspend fun <T> getList(clientType: ClientType): IAsyncResponse<out List<T>> {
        val type = when (clientType) {
            ClientType.RD -> DataBaseClient.ClientType.RD.value
            ClientType.UA -> DataBaseClient.ClientType.UA.value
            ClientType.DEMO -> DataBaseClient.ClientType.DEMO.value
        }
        val call = JsonRpcBuilder.createGetListRequest(type)
        return transceiver.send(call)
    }

    override val logoutByServerObservable get() =  sessionManagerUpdateMapper.logoutByServerObservable

    override val masterObservable get() = profileManagerUpdateMapper.masterObservable

    override val refreshClientsObservable get() =   dataManagerUpdateMapper.refreshClientsObservable

    override val removeClientObservable get() =   dataManagerUpdateMapper.removeClientObservable

    override val sessionStatusObservable get() =   dataManagerUpdateMapper.sessionStatusObservable

    override val statusObservable get() =  profileManagerUpdateMapper.statusObservable

    override val updateClientsObservable get() =   dataManagerUpdateMapper.updateClientsObservable

    suspend fun getUserInfo(): IAsyncResponse<AuthorizationReturnCodes> {
        val call = JsonRpcBuilder.getUserInfo()
        return transceiver.send(call)
    }

    /**
     * The preferences write runs in a coroutine and reads serverType when it executes, so callers
     * never wait for it.
     */
    private fun saveServerType() {
        GlobalScope.launch {
            preferencesManager.save(
                serverTypeKey,
                serverType.toJsonString()
            )
        }
    }

    private fun setBootstrapUrls(urls: BootstrapUrls) = bootstrapUrlsSubject.onNext(urls)

    /**
     * The handler reads webSocketChannel when the close signal arrives, disconnects it and saves
     * cookies. Because setServerType clears disposables before calling this again, only one such
     * subscription is held at a time.
     */
    private fun subscribeAppClose() {
        disposables.addAll(appCloseObservable.subscribe {
            webSocketChannel.disconnect()
            cookieManager.save()
        })
    }

    fun isConnectionObservable(): Observable<Boolean> = networkConnectivityManager.isConnectionObservable()

    /**
     * All three keeper callbacks get the same action, so any of those events starts a new
     * login-and-refresh check.
     */
    private fun startWebSocketObserver() =
                    webSocketKeeper.startObserver(
                        startObserverAction, startObserverAction, startObserverAction)

    private fun stopWebSocketObserver() = webSocketKeeper.stopObserver()

    suspend fun loginFacebook(token: String): IAsyncResponse<AuthorizationReturnCodes> {
        val request = JsonRpcBuilder.createAuthFacebook(token)
        return transceiver.send(request)
    }

    suspend fun logout(): IAsyncResponse<Boolean> {
        val call = JsonRpcBuilder.createLogoutCall()
        // Cookies are erased and the connection is rebuilt whatever the response holds; the
        // response is returned only after both steps.
        val response = transceiver.send<Boolean>(call, 5000)
        cookieManager.eraseCookie()
        reconnect()
        return response
    }

    /**
     * The observer is stopped before the channel reconnects and started again afterwards, so it
     * watches the reconnected channel from the start.
     */
    fun reconnect() {
        stopWebSocketObserver()
        webSocketChannel.reconnect()
        startWebSocketObserver()
    }

    suspend fun registration(loginPass: LoginPass): IAsyncResponse<out AuthorizationReturnCodes> {
        val call = JsonRpcBuilder.createRegisterRequest(loginPass.login, loginPass.pass)
        dLog {
            debug("[!!!]registration login :${loginPass.login}")
            debug("[!!!]registration JsonRpcBuilder.createRegisterRequest")
        }
        return transceiver.send(call)
    }

    suspend fun removeClient(guid: Int, clientType: ClientType): IAsyncResponse<JsonObject> {
        val type = when (clientType) {
            ClientType.RD -> DataBaseClient.ClientType.RD.value
            ClientType.UA -> DataBaseClient.ClientType.UA.value
            ClientType.DEMO -> DataBaseClient.ClientType.DEMO.value
        }
        val call = JsonRpcBuilder.createRemoveCall(guid, type)
        return transceiver.send(call)
    }

    fun rxLoginFacebook(token: String): Single<IAsyncResponse<AuthorizationReturnCodes>> {
        val  request = JsonRpcBuilder.createAuthFacebook(token)
        return transceiver.rxSend(request)
    }

    object ResponseKeys {
        const val ACTION = "action"
        const val STATUS = "status"
        const val EMAIL = "email"
        const val MASTER = "master"
        const val TOKEN = "token"
        const val GOOGLE_API_TOKEN = "g_api_token"
        const val LICENSE = "license"
        const val DISPLAY_NAME = "display_name"
        const val UA_LIST = "ua_list"
        const val RD_LIST = "rd_list"
        const val PRO_SECONDS = "pro_seconds"
        const val DATE_PRO = "date_pro"
        const val NEED_CAPTCHA = "need_captcha"
        const val CLIENT = "client"
        const val CHANGED_FIELDS = "changed_fields"
        const val LOGOUT = "logout"
        const val NEED_2FA = "2fa"
    }

    enum class AuthorizationReturnCodes(val code: Int) {
        LOGIN_SUCCESSFUL(0),
        LOGIN_FAILED(-1),
        NEED_TWO_FACTORS_AUTH(5),
        TWO_FACTORS_AUTH_CANCELED(6),
        NEED_CAPTCHA(7)
    }

    fun getServerType(): ServerType = serverType

    /**
     * Tears down in order: save the type, drop the app-close subscription, stop the observer,
     * disconnect the old channel and erase cookies. It then rebuilds the HTTP client, channel,
     * transceiver and keeper in dependency order, resubscribes to app close and restarts the
     * observer.
     */
    fun setServerType(value: ServerType) {
        serverType = value
        saveServerType()
        disposables.clear()
        stopWebSocketObserver()
        webSocketChannel.disconnect()
        cookieManager.eraseCookie()
        httpClient = createHttpClient()
        webSocketChannel = createWebSocketChannel()
        transceiver = createTransceiver()
        webSocketKeeper = createWebSocketKeeper()
        subscribeAppClose()
        startWebSocketObserver()
    }

    suspend fun successCaptcha(tokenResult: String, loginPass: LoginPass): IAsyncResponse<out AuthorizationReturnCodes> {
        val call = JsonRpcBuilder.createCaptchaResult(loginPass.login, loginPass.pass, tokenResult)
        dLog {
            debug("[!!!]successCaptcha login :${loginPass.login}")
            debug("[!!!]successCaptcha JsonRpcBuilder.createRegisterRequest")
        }
        return transceiver.send(call)
    }

    /**
     * DEMO throws before any field is read. Only non-null name, comment and company are sent: e.g.
     * name "Office" with null comment and company gives params {"name":"Office"}, while all three
     * null returns a badParams error without sending a request.
     */
    suspend fun <T: IUnsafeMutableDomainBaseClient> updateClient(guid: Int, clientType: ClientType, changedFields: T)
            : IAsyncResponse<out JsonObject> {
        val params = JsonObject()
        if (clientType == ClientType.DEMO) {
            throw UnsupportedOperationException("Unsupported operation for DEMO")
        }
        changedFields.let {
            if (isNotNull(it.name)) params.addProperty("name", it.name)
            if (isNotNull(it.comment)) params.addProperty("comment", it.comment)
            if (isNotNull(it.company)) params.addProperty("company", it.company)
        }
        if (params. keySet().isEmpty()) {
            return AsyncResponse(error = BaseErrorHandler.baseErrors.badParams)
        }
        val type = when (clientType) {
            ClientType.RD -> DataBaseClient.ClientType.RD.value
            ClientType.UA -> DataBaseClient.ClientType.UA.value
            ClientType.DEMO -> DataBaseClient.ClientType.DEMO.value
        }
        return transceiver.send(JsonRpcBuilder.createUpdateCall(guid, type, params))
    }

    suspend fun verifyThroughGoogleAuth(code: String): IAsyncResponse<out AuthorizationReturnCodes> {
        val call = JsonRpcBuilder.create2FAAuthRequest(code)
        return transceiver.send(call)
    }

    /**
     * Runs after the first init block and every property initializer, since Kotlin runs them in
     * declaration order.
     */
    init {
        dLog {
            warn("[!!!]initialServerType")
        }
    }

}
