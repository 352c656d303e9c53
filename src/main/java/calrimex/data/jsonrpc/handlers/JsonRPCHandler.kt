/*
 * Routes incoming JSON-RPC messages to the coroutine or stream waiting for them. handle parses
 * each payload with Gson and sorts it by key. An "error" object goes to handleErrorResponse, a
 * "result" object goes to handleResponse, and a "method" object is pushed as a server notification
 * on updateObservable. Pending calls live in the requests map keyed by request id; addRequest must
 * store a call before its reply reaches handle, because a reply whose id is not stored invokes no
 * callback. Both reply paths look up the method the call was sent with, turn the reply into a
 * domain value or an IServerError, resume the stored continuation through its callback and then
 * remove the id, and some successful replies also publish derived notifications or tokens on the
 * shared subjects.
 */
package calrimex.data.jsonrpc.handlers

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import calrimex.data.common.model.DataBaseClient
import calrimex.data.common.model.DataBaseClient.ClientType
import calrimex.data.common.model.DataBaseClient.ConnectionStatus
import calrimex.data.common.model.DataBaseClient.Status
import calrimex.data.common.model.DataRDClient
import calrimex.data.common.model.DataUAClient
import calrimex.data.common.model.ViewportConnectionInfo
import calrimex.data.common.response.AsyncResponse
import calrimex.data.common.response.IAsyncResponse
import calrimex.data.jsonrpc.errors.interfaces.IServerError
import calrimex.data.jsonrpc.objects.JsonError
import calrimex.data.jsonrpc.objects.JsonNotification
import calrimex.data.jsonrpc.objects.JsonResponse
import calrimex.data.jsonrpc.objects.RPCRequest
import calrimex.data.utils.Methods
import calrimex.data.utils.jsonObjectOf
import calrimex.data.websocket.AsyncRequest
import calrimex.domain.managers.NetworkManager
import calrimex.domain.model.DomainBaseClient
import calrimex.domain.model.DomainBaseClient.ClientStatus
import calrimex.domain.model.DomainBaseClient.SessionStatus
import calrimex.domain.model.DomainRdClient
import calrimex.domain.model.DomainUaClient
import calrimex.util.toDate
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.logger.logE
import calrimex.util.logger.logW

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellableContinuation

/**
 * A single instance must both register calls through addRequest and receive their replies through
 * handle, since the pending map and both subjects belong to the instance.
 */
class JsonRPCHandler : DLoggerWrapper {

    /**
     * Each of these handlers turns a server error code into the IServerError for one request
     * family. handleErrorResponse picks among them by the method the failed call was sent with.
     */
    private val loginErrorHandler = LoginErrorHandler()
    private val registrationErrorHandler = RegistrationErrorHandler()
    private val connectionErrorHandler = ConnectionErrorHandler()
    private val twoFactorsAuthErrorHandler = TwoFactorsAuthErrorHandler()
    private val getUserInfoErrorHandler = GetUserInfoErrorHandler()
    private val deleteClientErrorHandler = DeleteClientErrorHandler()
    private val addUAErrorHandler = AddUAErrorHandler()
    private val changedClientErrorHandler = ChangedClientErrorHandler()
    private val getClientsListErrorHandler = GetClientsListErrorHandler()
    /**
     * LOGOUT errors go through this shared base handler rather than through a dedicated one.
     */
    private val baseErrorHandler = BaseErrorHandler.handler

    /**
     * Pending calls keyed by RPCRequest.id, stored erased to AsyncRequest<Any> so one map can hold
     * calls of every result type. An entry stays from addRequest until a reply with the same id is
     * handled. A second addRequest with an id already present replaces the first entry, and the
     * replaced callback can no longer be reached through the map.
     */
    val requests = ConcurrentHashMap<Int, AsyncRequest<Any>>()
    /**
     * Carries both the server-pushed notifications from handle and the notifications built here
     * from login, registration, 2FA and user-info replies, so subscribers read one stream. As a
     * PublishSubject it does not replay, so a subscriber only gets items emitted after it
     * subscribes.
     */
    private val updateSubject: PublishSubject<JsonNotification> = PublishSubject.create()
    /**
     * Receives the token from each GET_AUTOLOGIN_TOKEN reply; it is read only through
     * authorizationTokenObservable.
     */
    private val authorizationTokenSubject: PublishSubject<String> = PublishSubject.create()

    /**
     * A null payload is ignored. The keys are tested in a fixed order, so a payload holding both
     * "error" and "result" is treated as an error, and a payload counts as a notification only
     * when it has "method" and neither of the other two keys. A fresh Gson instance is built for
     * every parse.
     */
    fun handle(payload: JsonObject?) {
        payload?.let {
            if (it.has("error")) {
                val errorResponse = GsonBuilder().create()
                    .fromJson<JsonError>(it, object : TypeToken<JsonError>() {}.type)
                handleErrorResponse(errorResponse)
            } else if (it.has("result")) {
                val response = GsonBuilder().create()
                    .fromJson<JsonResponse>(it, object : TypeToken<JsonResponse>() {}.type)
                handleResponse(response)
            } else if (it.has("method")) {
                updateSubject.onNext(
                    GsonBuilder().create()
                        .fromJson<JsonNotification>(it, object : TypeToken<JsonNotification>() {}.type)
                )
            } else {
                // A payload with none of the three keys is only logged; no pending call is
                // resolved or removed.
                loggerTag.logE("$it", "Unsupported JsonRPC response")
            }
        }
    }

    /**
     * Exposed with the Observable type, so this property gives callers a stream to subscribe to
     * and not the subject's onNext.
     */
    val updateObservable: Observable<JsonNotification> get() = updateSubject
    /**
     * The getter builds a new chain on each access, and distinctUntilChanged compares against the
     * last value per subscriber. A subscriber therefore drops a token equal to the one it just
     * received: tokens A, A, B reach it as A, B.
     */
    val authorizationTokenObservable: Observable<String>
        get() = authorizationTokenSubject.distinctUntilChanged()

    /**
     * Wraps the caller's continuation in a callback and registers the call under request.id, and
     * it must run before the request can be answered. Both outcomes resume the continuation with
     * Result.success: a value goes in AsyncResponse.result and a server error goes in
     * AsyncResponse.error. The suspended caller therefore inspects the AsyncResponse rather than
     * catching an exception.
     */
    fun <T> addRequest(
        request: RPCRequest,
        continuation: CancellableContinuation<IAsyncResponse<T>>
    ): AsyncRequest<T> {
        val callback = object : AsyncRequest.CallBack<T> {
            override fun onPositiveResult(positiveResult: T) {
                continuation.resumeWith(Result.success(AsyncResponse(result = positiveResult)))
            }

            override fun onNegativeResult(negativeResult: IServerError) {
                continuation.resumeWith(Result.success(AsyncResponse(error = negativeResult)))
            }

        }
        val asyncRequest = AsyncRequest(request, callback)
        synchronized(this) {
            // The unchecked cast erases T so the entry fits the shared map. The callback later
            // receives whatever value the matching branch of handleResponse produces, so that
            // branch must hand over the type the caller of addRequest expects for that method.
            @Suppress("UNCHECKED_CAST")
            (requests.put(request.id, asyncRequest as AsyncRequest<Any>))
        }
        // The returned object is the same instance that was stored in the map.
        return asyncRequest
    }

    private fun removeRequest(id: Int) {
        requests.remove(id)
    }

    /**
     * Returns the stored callback, or null when no call with this id is pending, for example after
     * its reply has already been handled and removed.
     */
    fun getCallback(id: Int): AsyncRequest.CallBack<in Any>? {
        return requests[id]?.callback
    }

    /**
     * Resolves the pending call named by the error's id with an IServerError. The error code is
     * read by the handler chosen for the call's method, so how a code is understood depends on
     * which request failed.
     */
    private fun handleErrorResponse(errorResponse: JsonError) {
        loggerTag.logW(errorResponse, "$errorResponse")
        val id = errorResponse.id
        val code = errorResponse.errorCode

        // With no pending callback the error is only logged, and the id is still passed to
        // removeRequest, which then has nothing to remove.
        getCallback(id)?.let { callBack ->
            val method = findRequestMethod(id)
            // A stored request whose method string matches no RequestMethods entry resolves as
            // methodNotFound.
            if (method == null) {
                callBack.onNegativeResult(BaseErrorHandler.baseErrors.methodNotFound)
            } else {
                when (method) {
                    Methods.RequestMethods.LOGIN -> callBack.onNegativeResult(
                        loginErrorHandler.process(code)
                    )
                    Methods.RequestMethods.REGISTRATION -> callBack.onNegativeResult(
                        registrationErrorHandler.process(code)
                    )
                    Methods.RequestMethods.GET_USER_INFO -> callBack.onNegativeResult(
                        getUserInfoErrorHandler.process(code)
                    )
                    Methods.RequestMethods.DELETE_CLIENT -> callBack.onNegativeResult(
                        deleteClientErrorHandler.process(code)
                    )
                    Methods.RequestMethods.GET_CLIENTS -> callBack.onNegativeResult(
                        getClientsListErrorHandler.process(code)
                    )
                    Methods.RequestMethods.LINK_UA -> callBack.onNegativeResult(
                        addUAErrorHandler.process(code)
                    )
                    Methods.RequestMethods.CLIENT_CHANGE -> callBack.onNegativeResult(
                        changedClientErrorHandler.process(code)
                    )
                    // Both connect variants share one error handler.
                    Methods.RequestMethods.CONNECT, Methods.RequestMethods.CONNECT_TO_DEMO -> callBack.onNegativeResult(
                        connectionErrorHandler.process(code)
                    )
                    Methods.RequestMethods.TFA_VERIFY -> callBack.onNegativeResult(
                        twoFactorsAuthErrorHandler.process(code)
                    )
                    // LOGOUT uses the base handler. Any other method, such as GET_AUTOLOGIN_TOKEN,
                    // falls to the final branch and resolves as methodNotFound.
                    Methods.RequestMethods.LOGOUT -> callBack.onNegativeResult(
                        baseErrorHandler.process(code)
                    )
                    else -> callBack.onNegativeResult(BaseErrorHandler.baseErrors.methodNotFound)
                }
            }
        }
        // Runs whether or not a callback was found, so one error reply clears its id.
        removeRequest(id)
    }

    /**
     * Maps the method string stored with the pending request back to its enum entry by a linear
     * scan over values(), returning the first entry whose method equals it. Gives null when the id
     * is not pending or when no entry matches.
     */
    private fun findRequestMethod(id: Int): Methods.RequestMethods? {
        val requestString = requests[id]?.request?.method
        if (requestString != null) {
            Methods.RequestMethods.values().forEach { element ->
                if (element.method == requestString) return element
            }
        }
        return null
    }

    // Maps the data-layer client type value to the domain client type.
    private fun mapClientType(type: String): DomainBaseClient.ClientType {
        // Only the RD, UA and DEMO values map. The reply branches below call this only after
        // matching the type against RD or UA, so none of them reaches the throw.
        return when (type) {
            ClientType.RD.value -> DomainBaseClient.ClientType.RD
            ClientType.UA.value -> DomainBaseClient.ClientType.UA
            ClientType.DEMO.value -> DomainBaseClient.ClientType.DEMO
            else -> throw UnsupportedOperationException("Unsupported mapping for $type")
        }
    }

    /**
     * Resolves the pending call named by response.id with a value built from its result, chosen by
     * the method the call was sent with. An empty response skips the dispatch and goes straight to
     * removal of the id.
     */
    private fun handleResponse(response: JsonResponse) {
        getCallback(response.id)?.let { callBack ->
            if (!response.isEmpty) {
                val method = findRequestMethod(response.id)
                if (method == null) {
                    // Unlike the error path, an unknown method here resolves as badParams.
                    callBack.onNegativeResult(BaseErrorHandler.baseErrors.badParams)
                } else {
                    when (method) {
                        // Key presence alone decides the outcome, and the keys are checked in
                        // order. "2fa" wins over "need_captcha", and only a result with neither
                        // key is read as a completed login.
                        Methods.RequestMethods.LOGIN -> {
                            val result = response.result
                            if (result.has("2fa")) {
                                callBack.onPositiveResult(NetworkManager.AuthorizationReturnCodes.NEED_TWO_FACTORS_AUTH)
                            } else if (result.has("need_captcha")) {
                                // The captcha notification is built here and emitted before the
                                // callback is invoked, so updateObservable subscribers get
                                // g_api_token before the NEED_CAPTCHA code is delivered.
                                updateSubject.onNext(
                                    JsonNotification(
                                        method = Methods.RequestMethodsFromServer.SET_GOOGLE_API_TOKEN.method,
                                        params = JsonObject().apply {
                                            addProperty("g_api_token", result["g_api_token"].asString)
                                        }
                                    )
                                )
                                callBack.onPositiveResult(NetworkManager.AuthorizationReturnCodes.NEED_CAPTCHA)
                            } else {
                                // display_name and email must both be present for a completed
                                // login; date_pro is optional.
                                if (response.result["display_name"] == null) {
                                    loggerTag.logE(response, "display_name not exist")
                                    callBack.onNegativeResult(BaseErrorHandler.baseErrors.badParams)
                                    return
                                }
                                if (response.result["email"] == null) {
                                    loggerTag.logE(response, "email not exist")
                                    callBack.onNegativeResult(BaseErrorHandler.baseErrors.badParams)
                                    return
                                }

                                val updateMethod = Methods.RequestMethodsFromServer.UPDATE_USER.method
                                // A missing date_pro falls back to an empty value. For example, a
                                // result holding only email and display_name gives params with all
                                // three keys and an empty date_pro.
                                val params = jsonObjectOf(
                                    "email" to response.result["email"].asString,
                                    "display_name" to response.result["display_name"].asString,
                                    "date_pro" to (response.result["date_pro"]?.asString ?: "")
                                )

                                // The user data reaches subscribers as an UPDATE_USER notification
                                // on the same stream as server pushes, emitted before
                                // LOGIN_SUCCESSFUL is delivered.
                                updateSubject.onNext(
                                    JsonNotification(
                                        method = updateMethod,
                                        params = params
                                    )
                                )

                                callBack.onPositiveResult(NetworkManager.AuthorizationReturnCodes.LOGIN_SUCCESSFUL)
                            }
                        }
                        // Handled exactly like LOGIN, including the LOGIN_SUCCESSFUL code on
                        // success. This branch, LOGIN and TFA_VERIFY repeat the same steps, so a
                        // change to one must be copied to the others to keep the three flows
                        // alike.
                        Methods.RequestMethods.REGISTRATION -> {
                            val result = response.result
                            if (result.has("2fa")) {
                                callBack.onPositiveResult(NetworkManager.AuthorizationReturnCodes.NEED_TWO_FACTORS_AUTH)
                            } else if (result.has("need_captcha")) {
                                updateSubject.onNext(
                                    JsonNotification(
                                        method = Methods.RequestMethodsFromServer.SET_GOOGLE_API_TOKEN.method,
                                        params = JsonObject().apply {
                                            addProperty("g_api_token", result["g_api_token"].asString)
                                        }
                                    )
                                )
                                callBack.onPositiveResult(NetworkManager.AuthorizationReturnCodes.NEED_CAPTCHA)
                            } else {
                                if (response.result["display_name"] == null) {
                                    loggerTag.logE(response, "display_name not exist")
                                    callBack.onNegativeResult(BaseErrorHandler.baseErrors.badParams)
                                    return
                                }
                                if (response.result["email"] == null) {
                                    loggerTag.logE(response, "email not exist")
                                    callBack.onNegativeResult(BaseErrorHandler.baseErrors.badParams)
                                    return
                                }

                                val updateMethod = Methods.RequestMethodsFromServer.UPDATE_USER.method
                                val params = jsonObjectOf(
                                    "email" to response.result["email"].asString,
                                    "display_name" to response.result["display_name"].asString,
                                    "date_pro" to (response.result["date_pro"]?.asString ?: "")
                                )

                                updateSubject.onNext(
                                    JsonNotification(
                                        method = updateMethod,
                                        params = params
                                    )
                                )

                                callBack.onPositiveResult(NetworkManager.AuthorizationReturnCodes.LOGIN_SUCCESSFUL)
                            }
                        }
                        // Copies into an UPDATE_USER notification only the listed keys whose
                        // values are non-blank strings. For example, a result with email set,
                        // status blank and an unlisted key gives params holding only email.
                        Methods.RequestMethods.GET_USER_INFO -> {
                            val updateMethod = Methods.RequestMethodsFromServer.UPDATE_USER.method
                            val params = JsonObject()
                            response.result.entrySet().forEach { entry ->
                                when (entry.key) {
                                    "display_name",
                                    "master",
                                    "status",
                                    "pro_seconds",
                                    "license",
                                    "email" -> {
                                        entry.value?.asString?.let {
                                            if (it.isNotBlank()) {
                                                params.addProperty(entry.key, it)
                                            }
                                        }
                                    }
                                }
                            }
                            updateSubject.onNext(
                                JsonNotification(
                                    method = updateMethod,
                                    params = params
                                )
                            )
                            // The call resolves as LOGIN_SUCCESSFUL even when no listed key
                            // survived and params is empty.
                            callBack.onPositiveResult(NetworkManager.AuthorizationReturnCodes.LOGIN_SUCCESSFUL)
                        }
                        // Same three outcomes as LOGIN. A verification reply that again carries
                        // "2fa" resolves as NEED_TWO_FACTORS_AUTH once more.
                        Methods.RequestMethods.TFA_VERIFY -> {
                            val result = response.result
                            if (result.has("2fa")) {
                                callBack.onPositiveResult(NetworkManager.AuthorizationReturnCodes.NEED_TWO_FACTORS_AUTH)
                            } else if (result.has("need_captcha")) {
                                updateSubject.onNext(
                                    JsonNotification(
                                        method = Methods.RequestMethodsFromServer.SET_GOOGLE_API_TOKEN.method,
                                        params = JsonObject().apply {
                                            addProperty("g_api_token", result["g_api_token"].asString)
                                        }
                                    )
                                )
                                callBack.onPositiveResult(NetworkManager.AuthorizationReturnCodes.NEED_CAPTCHA)
                            } else {
                                if (response.result["display_name"] == null) {
                                    loggerTag.logE(response, "display_name not exist")
                                    callBack.onNegativeResult(BaseErrorHandler.baseErrors.badParams)
                                    return
                                }
                                if (response.result["email"] == null) {
                                    loggerTag.logE(response, "email not exist")
                                    callBack.onNegativeResult(BaseErrorHandler.baseErrors.badParams)
                                    return
                                }

                                val updateMethod = Methods.RequestMethodsFromServer.UPDATE_USER.method
                                val params = jsonObjectOf(
                                    "email" to response.result["email"].asString,
                                    "display_name" to response.result["display_name"].asString,
                                    "date_pro" to (response.result["date_pro"]?.asString ?: "")
                                )

                                updateSubject.onNext(
                                    JsonNotification(
                                        method = updateMethod,
                                        params = params
                                    )
                                )
                                callBack.onPositiveResult(NetworkManager.AuthorizationReturnCodes.LOGIN_SUCCESSFUL)
                            }
                        }
                        // The "logout" value is compared case-insensitively with "ok": "OK" gives
                        // true, and any other string, such as "failed", gives false. A result
                        // without the key resolves as externalUnknownError.
                        Methods.RequestMethods.LOGOUT -> {
                            val result = response.result
                            if (result.has("logout")) {
                                val strResult = result["logout"].asString
                                    .lowercase()
                                when (strResult) {
                                    "ok" -> callBack.onPositiveResult(true)
                                    else -> callBack.onPositiveResult(false)
                                }
                            } else {
                                callBack.onNegativeResult(BaseErrorHandler.baseErrors.externalUnknownError)
                                return
                            }
                        }
                        Methods.RequestMethods.CONNECT, Methods.RequestMethods.CONNECT_TO_DEMO -> {
                            val result = response.result
                            // Each of the four fields must be present, not JSON null and not blank
                            // before anything is deserialized. For example, a result whose cookie
                            // holds only spaces fails the check and resolves as
                            // externalUnknownError.
                            if (result.has("server_url") &&
                                !result["server_url"].isJsonNull &&
                                result["server_url"].asString.isNotBlank() &&
                                result.has("language") &&
                                !result["language"].isJsonNull &&
                                result["language"].asString.isNotBlank() &&
                                result.has("session_id") &&
                                !result["session_id"].isJsonNull &&
                                result["session_id"].asString.isNotBlank() &&
                                result.has("cookie") &&
                                !result["cookie"].isJsonNull &&
                                result["cookie"].asString.isNotBlank()
                            ) {
                                // The whole result object, not just the four checked keys, is
                                // mapped onto ViewportConnectionInfo.
                                callBack.onPositiveResult(
                                    GsonBuilder().create().fromJson<ViewportConnectionInfo>(
                                        result,
                                        object : TypeToken<ViewportConnectionInfo>() {}.type
                                    )!!
                                )
                            } else {
                                loggerTag.logE(response, "data not right")
                                callBack.onNegativeResult(BaseErrorHandler.baseErrors.externalUnknownError)
                            }
                        }
                        Methods.RequestMethods.LINK_UA -> {
                            // The client object is always parsed as DataUAClient, whatever its
                            // type field says. The type field then decides whether a
                            // DomainRdClient or a DomainUaClient is built from it.
                            val dataClient: DataUAClient = GsonBuilder().create()
                                .fromJson(response.result["client"], object : TypeToken<DataUAClient>() {}.type)
                            // If guid or type is null, the reply counts as bad parameters. An
                            // unsupported type string, including DEMO, also gives null and then
                            // badParams.
                            val client = if (dataClient.guid != null && dataClient.type != null) {
                                when (dataClient.type) {
                                    // Absent fields get defaults: empty name, comment, company, ip
                                    // and pcName; Date(0) for the last connection; OFFLINE unless
                                    // status equals the ONLINE value; DISCONNECT for any unmatched
                                    // session status; and -1 for an ownerID that is missing or not
                                    // an integer. For example, "12a" gives -1, while "12" gives
                                    // 12.
                                    ClientType.RD.value -> DomainRdClient(
                                        guid = dataClient.guid!!.toInt(),
                                        type = mapClientType(dataClient.type!!),
                                        name = dataClient.name ?: "",
                                        comment = dataClient.comment ?: "",
                                        dateOfLastConnection = dataClient.dateOfLastConnection?.toDate()
                                            ?: Date(0),
                                        company = dataClient.company ?: "",
                                        status = if (dataClient.status == DataBaseClient.Status.ONLINE.value) ClientStatus.ONLINE else ClientStatus.OFFLINE,
                                        sessionStatus = when (dataClient.sessionStatus) {
                                            DataBaseClient.ConnectionStatus.YOUR_SESSION.value -> SessionStatus.YOUR_SESSION
                                            DataBaseClient.ConnectionStatus.BUSY.value -> SessionStatus.BUSY
                                            DataBaseClient.ConnectionStatus.RECONNECT.value -> SessionStatus.RECONNECT
                                            else -> SessionStatus.DISCONNECT
                                        },
                                        ip = dataClient.ip ?: "",
                                        pcName = dataClient.pcName ?: "",
                                        ownerID = dataClient.ownerID?.toIntOrNull() ?: -1
                                    )
                                    // Same field mapping and defaults as the RD case; only the
                                    // constructed class differs.
                                    ClientType.UA.value -> DomainUaClient(
                                        guid = dataClient.guid!!.toInt(),
                                        type = mapClientType(dataClient.type!!),
                                        name = dataClient.name ?: "",
                                        comment = dataClient.comment ?: "",
                                        dateOfLastConnection = dataClient.dateOfLastConnection?.toDate()
                                            ?: Date(0),
                                        company = dataClient.company ?: "",
                                        status = if (dataClient.status == DataBaseClient.Status.ONLINE.value) ClientStatus.ONLINE else ClientStatus.OFFLINE,
                                        sessionStatus = when (dataClient.sessionStatus) {
                                            DataBaseClient.ConnectionStatus.YOUR_SESSION.value -> SessionStatus.YOUR_SESSION
                                            DataBaseClient.ConnectionStatus.BUSY.value -> SessionStatus.BUSY
                                            DataBaseClient.ConnectionStatus.RECONNECT.value -> SessionStatus.RECONNECT
                                            else -> SessionStatus.DISCONNECT
                                        },
                                        ip = dataClient.ip ?: "",
                                        pcName = dataClient.pcName ?: "",
                                        ownerID = dataClient.ownerID?.toIntOrNull() ?: -1
                                    )
                                    else -> {
                                        dataClient.loggerTag.logW(dataClient, "$dataClient\nUnsupported dataClient")
                                        null
                                    }
                                }

                            } else {
                                null
                            }
                            // A null client, from a missing guid or type or from an unmatched
                            // type, resolves as badParams.
                            if (client != null) {
                                callBack.onPositiveResult(client)
                            } else {
                                callBack.onNegativeResult(BaseErrorHandler.baseErrors.badParams)
                            }
                        }
                        Methods.RequestMethods.GET_CLIENTS -> {
                            // Parse or conversion failures in the lists are caught and logged
                            // here, and the request resolves as externalUnknownError, as does a
                            // result with neither list.
                            try {
                                when {
                                    // rd_list is checked first, so when both lists are present
                                    // only rd_list is used.
                                    response.result.has("rd_list") -> {
                                        // Each element is parsed as DataRDClient. A JSON null
                                        // element parses to null and is dropped by filterNotNull,
                                        // and mapNotNull then drops entries without guid or type
                                        // or with any other type. For example, three entries where
                                        // one has type DEMO give a list of two clients, and an
                                        // empty array gives an empty list as a positive result.
                                        val rdList = response.result["rd_list"]
                                            .asJsonArray
                                            .map {
                                                GsonBuilder().create()
                                                    .fromJson<DataRDClient>(it, object : TypeToken<DataRDClient>() {}.type)
                                            }
                                            .filterNotNull()
                                            .mapNotNull {
                                                if (it.guid != null && it.type != null) {
                                                    when (it.type) {
                                                        // Uses the same defaults as LINK_UA. A guid that is
                                                        // not numeric makes toInt throw, and the catch below
                                                        // turns that into externalUnknownError for the whole
                                                        // list.
                                                        ClientType.RD.value -> DomainRdClient(
                                                            guid = it.guid!!.toInt(),
                                                            type = mapClientType(it.type!!),
                                                            name = it.name ?: "",
                                                            comment = it.comment ?: "",
                                                            dateOfLastConnection = it.dateOfLastConnection?.toDate()
                                                                ?: Date(0),
                                                            company = it.company ?: "",
                                                            status = if (it.status == Status.ONLINE.value) ClientStatus.ONLINE else ClientStatus.OFFLINE,
                                                            sessionStatus = when (it.sessionStatus) {
                                                                ConnectionStatus.YOUR_SESSION.value -> SessionStatus.YOUR_SESSION
                                                                ConnectionStatus.BUSY.value -> SessionStatus.BUSY
                                                                ConnectionStatus.RECONNECT.value -> SessionStatus.RECONNECT
                                                                else -> SessionStatus.DISCONNECT
                                                            },
                                                            ip = it.ip ?: "",
                                                            pcName = it.pcName ?: "",
                                                            ownerID = it.ownerID?.toIntOrNull() ?: -1
                                                        )
                                                        // A UA-typed entry inside rd_list still yields a
                                                        // DomainUaClient, so the delivered list can mix both
                                                        // domain classes.
                                                        ClientType.UA.value -> DomainUaClient(
                                                            guid = it.guid!!.toInt(),
                                                            type = mapClientType(it.type!!),
                                                            name = it.name ?: "",
                                                            comment = it.comment ?: "",
                                                            dateOfLastConnection = it.dateOfLastConnection?.toDate()
                                                                ?: Date(0),
                                                            company = it.company ?: "",
                                                            status = if (it.status == Status.ONLINE.value) ClientStatus.ONLINE else ClientStatus.OFFLINE,
                                                            sessionStatus = when (it.sessionStatus) {
                                                                ConnectionStatus.YOUR_SESSION.value -> SessionStatus.YOUR_SESSION
                                                                ConnectionStatus.BUSY.value -> SessionStatus.BUSY
                                                                ConnectionStatus.RECONNECT.value -> SessionStatus.RECONNECT
                                                                else -> SessionStatus.DISCONNECT
                                                            },
                                                            ip = it.ip ?: "",
                                                            pcName = it.pcName ?: "",
                                                            ownerID = it.ownerID?.toIntOrNull() ?: -1
                                                        )
                                                        else -> {
                                                            it.loggerTag.logW(it, "$it\nUnsupported dataClient")
                                                            null
                                                        }
                                                    }

                                                } else {
                                                    null
                                                }
                                            }
                                        // The caller receives a List whose elements are
                                        // DomainRdClient or DomainUaClient, as each entry's type
                                        // dictates.
                                        callBack.onPositiveResult(rdList)
                                    }
                                    // Mirrors the rd_list branch, except that elements are parsed
                                    // as DataUAClient. An RD-typed entry here still yields a
                                    // DomainRdClient.
                                    response.result.has("ua_list") -> {
                                        val uaList = response.result["ua_list"]
                                            .asJsonArray
                                            .map {
                                                GsonBuilder().create()
                                                    .fromJson<DataUAClient>(it, object : TypeToken<DataUAClient>() {}.type)
                                            }
                                            .filterNotNull()
                                            .mapNotNull {
                                                if (it.guid != null && it.type != null) {
                                                    when (it.type) {
                                                        ClientType.RD.value -> DomainRdClient(
                                                            guid = it.guid!!.toInt(),
                                                            type = mapClientType(it.type!!),
                                                            name = it.name ?: "",
                                                            comment = it.comment ?: "",
                                                            dateOfLastConnection = it.dateOfLastConnection?.toDate()
                                                                ?: Date(0),
                                                            company = it.company ?: "",
                                                            status = if (it.status == Status.ONLINE.value) ClientStatus.ONLINE else ClientStatus.OFFLINE,
                                                            sessionStatus = when (it.sessionStatus) {
                                                                ConnectionStatus.YOUR_SESSION.value -> SessionStatus.YOUR_SESSION
                                                                ConnectionStatus.BUSY.value -> SessionStatus.BUSY
                                                                ConnectionStatus.RECONNECT.value -> SessionStatus.RECONNECT
                                                                else -> SessionStatus.DISCONNECT
                                                            },
                                                            ip = it.ip ?: "",
                                                            pcName = it.pcName ?: "",
                                                            ownerID = it.ownerID?.toIntOrNull() ?: -1
                                                        )
                                                        ClientType.UA.value -> DomainUaClient(
                                                            guid = it.guid!!.toInt(),
                                                            type = mapClientType(it.type!!),
                                                            name = it.name ?: "",
                                                            comment = it.comment ?: "",
                                                            dateOfLastConnection = it.dateOfLastConnection?.toDate()
                                                                ?: Date(0),
                                                            company = it.company ?: "",
                                                            status = if (it.status == Status.ONLINE.value) ClientStatus.ONLINE else ClientStatus.OFFLINE,
                                                            sessionStatus = when (it.sessionStatus) {
                                                                ConnectionStatus.YOUR_SESSION.value -> SessionStatus.YOUR_SESSION
                                                                ConnectionStatus.BUSY.value -> SessionStatus.BUSY
                                                                ConnectionStatus.RECONNECT.value -> SessionStatus.RECONNECT
                                                                else -> SessionStatus.DISCONNECT
                                                            },
                                                            ip = it.ip ?: "",
                                                            pcName = it.pcName ?: "",
                                                            ownerID = it.ownerID?.toIntOrNull() ?: -1
                                                        )
                                                        else -> {
                                                            it.loggerTag.logW(it, "$it\nUnsupported dataClient")
                                                            null
                                                        }
                                                    }

                                                } else {
                                                    null
                                                }
                                            }
                                        callBack.onPositiveResult(uaList)
                                    }
                                    else -> callBack.onNegativeResult(BaseErrorHandler.baseErrors.externalUnknownError)
                                }
                            } catch (e: Throwable) {
                                loggerTag.logE(e)
                                e.printStackTrace()
                                callBack.onNegativeResult(BaseErrorHandler.baseErrors.externalUnknownError)
                            }
                        }
                        // The raw result JsonObject is handed to the caller as the value; nothing
                        // is checked or converted.
                        Methods.RequestMethods.DELETE_CLIENT -> callBack.onPositiveResult(response.result)
                        Methods.RequestMethods.CLIENT_CHANGE -> callBack.onPositiveResult(response.result)
                        // The token is published on authorizationTokenSubject before the call
                        // resolves as true.
                        Methods.RequestMethods.GET_AUTOLOGIN_TOKEN -> {
                            // Repeated equal tokens are collapsed by distinctUntilChanged in
                            // authorizationTokenObservable.
                            authorizationTokenSubject.onNext(response.result["token"].asString)
                            callBack.onPositiveResult(true)
                        }
                        else -> {
                        }
                    }
                }
            }

            // Clears the entry after the dispatch, so a later reply carrying the same id finds no
            // callback.
            removeRequest(response.id)
        }
    }
}
