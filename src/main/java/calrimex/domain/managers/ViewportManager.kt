package calrimex.domain.managers

import android.graphics.Bitmap

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import calrimex.data.common.model.ViewportConnectionInfo
import calrimex.data.common.response.IAsyncResponse
import calrimex.data.jsonrpc.errors.JsonRPCErrorCodes
import calrimex.data.jsonrpc.handlers.ConnectionErrorHandler
import calrimex.data.utils.PeerToPeerPackets
import calrimex.data.utils.ViewportConnectionType
import calrimex.data.utils.ViewportEvents
import calrimex.data.viewport.Lime
import calrimex.data.viewport.LimeInterface
import calrimex.data.webrtc.WebRTC
import calrimex.data.websocket.IWebSocketChannel
import calrimex.domain.model.DomainBaseClient
import calrimex.domain.viewport.ViewportMessageHandler
import calrimex.domain.viewport.dataobject.JsonWithBinaryData
import calrimex.domain.viewport.dataobject.SpecialKey
import calrimex.domain.viewport.dataobject.ViewportSessionDescription
import calrimex.domain.viewport.p2p.helper.IP2PParserV2
import calrimex.domain.viewport.p2p.helper.P2PParserV2
import calrimex.presentation.managers.ScreenManager
import calrimex.presentation.util.IRender
import calrimex.presentation.util.ViewportRender
import calrimex.util.coroutines.CompositeJob
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.viewport.Display
import calrimex.util.viewport.ImageFrame
import calrimex.util.viewport.ViewportFeatures

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.jvm.internal.Ref

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Runs one remote session at a time. The connect call goes to the JSON-RPC server; the session then
 * talks to the viewport server the connect answer names (Lime, over HTTPS): start, then update
 * requests every updateInterval ms that carry the user's events and bring back screen images,
 * displays and session messages, which stateObservable and the other streams publish.
 *
 * States: ALIVE (a session may start; the view starts it), CONNECTING (start sent, waiting for
 * session.started), RUNNING (session.started: the stream runs and input is sent), PAUSE (paused
 * by the user; no update requests), SUSPEND / RESUMED (session.suspended / session.resumed),
 * REBOOTING (suspended for a reboot), SECURITY_LOCK (the desktop cannot be captured),
 * PASSWORD_REQUEST / INCORRECT_PASSWORD (session.passwordRequest, first / repeated), RECONNECT
 * (an update failed; retrying), DISCONNECT (session.stopReason), FAILED (the session could not run
 * on), IN_FINISHING (ended by the user).
 */
class ViewportManager internal constructor(
        private val networkManager: NetworkManager,
        private val applicationManager: ApplicationManager,
        screenManager: ScreenManager,
        private val delegate: Delegate
) : DLoggerWrapper, ViewportMessageHandler.Listener, IP2PParserV2.Delegate, WebRTC.Delegate {

    interface Delegate {
        fun onInvalidState()
    }

    enum class State {
        ALIVE,
        CONNECTING,
        RUNNING,
        PAUSE,
        SUSPEND,
        RESUMED,
        REBOOTING,
        SECURITY_LOCK,
        PASSWORD_REQUEST,
        INCORRECT_PASSWORD,
        RECONNECT,
        DISCONNECT,
        FAILED,
        IN_FINISHING
    }

    /**
     * The colorQuality each speed sends: 256, 128, 32 and 16.
     */
    enum class Speed { LOW, MEDIUM, HIGH, MAX }

    enum class PasswordResult { OK, FAILED, ERROR }

    enum class RebootResult { OK, FAILED }

    enum class SessionMode { ONE, TWO }

    /**
     * code is the number session.stopReason carries. The last four are set on this side.
     */
    enum class ReasonForStopping(val code: Int) {
        SESSION_TIME_IS_UP(1),
        ACCESS_DENIED(2),
        ACCESS_TIMEOUT(3),
        CLIENT_BUSY(4),
        TECHNICIAN_ABORT_SESSION(5),
        TECHNICIAN_LOST_CONNECTION(6),
        TECHNICIAN_DISCONNECT(7),
        CLIENT_LOST_CONNECTION(8),
        CLIENT_DISCONNECT(9),
        SESSION_TERMINATED(10),
        SESSION_REJECTED_BY_NEW_TRANSACTION(11),
        UA_UPDATE(12),
        COMPANY_UNLINKED(13),
        SESSION_FAIL_WITH_PASSWORD(14),
        SESSION_DEMO_TIMEOUT(15),
        TECHNICIAN_INVALID_ADMINRIGHTS(16),
        SERVER_UNAVAILABLE(17),
        SOCKETERROR(18),
        CONNECTION_FAILURE(19),
        OPENGL_TEXTURE_EXCEPTION(20)
    }

    /**
     * connectionInfo is EMPTY unless returnCode is SUCCESSFUL.
     */
    class ConnectionResult(
            val returnCode: ReturnCode,
            val connectionInfo: ViewportConnectionInfo = ViewportConnectionInfo.EMPTY
    ) {
        enum class ReturnCode {
            SUCCESSFUL,
            CLIENT_NOT_FOUND,
            USER_IS_NOT_ACTIVATED,
            EXTERNAL_SERVER_ERROR,
            USER_IS_NOT_PRO,
            UNKNOWN_RESPONSE,
            DEMO_MACHINE_IS_BUSY,
            UNSUPPORTED_OPERATION_FOR_THIS_USER,
            TIMEOUT,
            SOCKET_EXCEPTION,
            INVALID_STATE,
            NETWORK_DISABLED,
            REMOTE_MACHINE_CONNECTION_ERROR
        }
    }

    companion object {
        /**
         * Events sent within this many milliseconds go out in one update request; with no events
         * an empty request still goes out, so this is also the screen polling period.
         */
        const val updateInterval: Long = 100

        private const val RECONNECT_INTERVAL = 2000L
        private const val DEMO_GUID = -1
        private const val SUSPENDED_FOR_REBOOT = 1
        private const val DESKTOP_NOT_CAPTURED = 2
        private const val REBOOT_OK = 1
    }

    private val stateBehavior = BehaviorSubject.createDefault(State.ALIVE)
    // Serialized, so a state set by a subscriber while a state is delivered reaches everyone after it.
    private val stateSubject: Subject<State> = stateBehavior.toSerialized()
    val stateObservable: Observable<State> = stateSubject

    // Per session: replaced when an ended session gives way to a new one (resetEndedSession).
    private var stopCodeSubject = BehaviorSubject.create<ReasonForStopping>()
    private var descriptionSubject = BehaviorSubject.create<ViewportSessionDescription>()
    private var displaysSubject = BehaviorSubject.create<List<Display>>()

    private val clientTypeSubject = BehaviorSubject.createDefault(DomainBaseClient.ClientType.RD)
    private val speedSubject = BehaviorSubject.createDefault(Speed.HIGH)

    val stopCodeObservable: Observable<ReasonForStopping> get() = stopCodeSubject
    val displaysObservable: Observable<List<Display>> get() = displaysSubject
    val adminsRightsObservable: Observable<Boolean> get() = descriptionSubject.map(HasAdminMapper)
    val featuresObservable: Observable<List<ViewportFeatures.Features>>
        get() = descriptionSubject.flatMap(FeaturesMapper)
    val specialKeysObservable: Observable<List<SpecialKey>>
        get() = descriptionSubject.map(RawInfoMapper).map(SpecialKeysMapper)
    val sessionNameObservable: Observable<String> get() = descriptionSubject.map(ClientNameExtractor)
    val clientTypeObservable: Observable<DomainBaseClient.ClientType> = clientTypeSubject
    val speedObservable: Observable<Speed> = speedSubject
    // HTTPS carries the session; a connected peer adds P2P for the pictures.
    private val connectionTypeSubject = BehaviorSubject.createDefault(ConnectionTypeCallable.call())
    val connectionTypeObservable: Observable<ViewportConnectionType> = connectionTypeSubject

    internal var keepAliveDisposable: Disposable? = null
    internal val compositeJob = CompositeJob()
    internal val payloadSubject: Subject<String> = PublishSubject.create<String>().toSerialized()
    internal val messageHandler = ViewportMessageHandler(this)
    internal lateinit var lime: LimeInterface
    /**
     * The password request in flight; update requests wait for it (InactiveFilter).
     */
    internal var updateJob: Job = Job().apply { complete() }
    internal var webSocketChannel: IWebSocketChannel? = null

    private val p2pParser = P2PParserV2(this)
    private val render: IRender = ViewportRender(p2pParser)
    private var webRTC: WebRTC? = null
    private var reconnectJob: Job? = null
    private val wasRunning = Ref.BooleanRef()

    /**
     * A failed update: a session that has run tries to reconnect, one that never ran has failed.
     */
    internal val errorHandler = Consumer<Throwable> {
        if (wasRunning.element) reconnect() else setFailedState(ReasonForStopping.CONNECTION_FAILURE)
    }

    val frameObservable: Observable<Bitmap>? get() = render.getOutput()

    init {
        stateSubject.map(IsBroadcastMapper).subscribe(SetTrueConsumer(wasRunning))
        // UiRouter.openViewport shows the viewport screen before the session view starts.
        screenManager.screenObservable
                .map(IsViewportScreen)
                .filter(IsTruePredicate)
                .subscribe { resetEndedSession() }
    }

    suspend fun connectToRD(guid: Int, clientType: DomainBaseClient.ClientType = DomainBaseClient.ClientType.RD): ConnectionResult {
        val type = if (guid == DEMO_GUID) DomainBaseClient.ClientType.DEMO else clientType
        val response = if (type == DomainBaseClient.ClientType.DEMO) {
            networkManager.connectToDemo()
        } else {
            networkManager.connect(guid, type)
        }
        return toConnectionResult(response, type)
    }

    suspend fun connectToRD(password: String): ConnectionResult =
            toConnectionResult(networkManager.connectWithPassword(password, DomainBaseClient.ClientType.RD),
                    DomainBaseClient.ClientType.RD)

    private fun toConnectionResult(response: IAsyncResponse<out ViewportConnectionInfo?>,
                                   type: DomainBaseClient.ClientType): ConnectionResult {
        val connectionInfo = response.result
        if (!response.hasError) {
            if (connectionInfo == null) return ConnectionResult(ConnectionResult.ReturnCode.UNKNOWN_RESPONSE)
            clientTypeSubject.onNext(type)
            return ConnectionResult(ConnectionResult.ReturnCode.SUCCESSFUL, connectionInfo)
        }
        val returnCode = with(ConnectionErrorHandler.connectionErrors) {
            when (response.error) {
                wrongConnectionPassword -> ConnectionResult.ReturnCode.CLIENT_NOT_FOUND
                userIsNotActivated -> ConnectionResult.ReturnCode.USER_IS_NOT_ACTIVATED
                userIsNotSet -> ConnectionResult.ReturnCode.EXTERNAL_SERVER_ERROR
                userIsNotPro -> ConnectionResult.ReturnCode.USER_IS_NOT_PRO
                demoMachineIsBusy -> ConnectionResult.ReturnCode.DEMO_MACHINE_IS_BUSY
                JsonRPCErrorCodes.Errors.UNSUPPORTED_OPERATION_FOR_THIS_USER ->
                    ConnectionResult.ReturnCode.UNSUPPORTED_OPERATION_FOR_THIS_USER
                connectError, tooManyConnections, externalError, externalDbError ->
                    ConnectionResult.ReturnCode.REMOTE_MACHINE_CONNECTION_ERROR
                timeout -> ConnectionResult.ReturnCode.TIMEOUT
                socketException, serverIsUnavailable -> ConnectionResult.ReturnCode.SOCKET_EXCEPTION
                invalidState -> ConnectionResult.ReturnCode.INVALID_STATE.also { delegate.onInvalidState() }
                networkIsDisabledByUser -> ConnectionResult.ReturnCode.NETWORK_DISABLED
                else -> ConnectionResult.ReturnCode.UNKNOWN_RESPONSE
            }
        }
        return ConnectionResult(returnCode)
    }

    /**
     * Sends start, publishes the session description and starts the update requests. The session
     * runs once the server's replies say session.started.
     */
    suspend fun startSession(connectionInfo: ViewportConnectionInfo, p2pSupport: Boolean) {
        stateSubject.onNext(State.CONNECTING)
        lime = Lime(connectionInfo, applicationManager.appInfo)
        val description = try {
            lime.start(p2pSupport)
        } catch (e: Exception) {
            null
        }
        // The user may have ended the session while start was on its way.
        if (stateBehavior.value != State.CONNECTING) return
        if (description == null || ErrorMapper.apply(description).isNotBlank()) {
            setFailedState(ReasonForStopping.CONNECTION_FAILURE)
            return
        }
        SubjectOnNextRef(descriptionSubject)(description)
        // An unknown ctype keeps the type the connect call gave.
        Observable.just(description)
                .filter(NonBlankCtypeFilter)
                .map(ClientTypeMapper)
                .subscribe(clientTypeSubject::onNext, IgnoreErrorHandler)
        HttpUpdateLoop(this)()
    }

    override fun send(payload: String) = payloadSubject.onNext(payload)

    fun isAlive(): Observable<State> = stateObservable

    fun isSuspend(): Observable<Boolean> = stateObservable.filter(IsSuspendedOrResumed).map { it == State.SUSPEND }

    fun onChangeSpeed(speed: Speed) {
        send(when (speed) {
            Speed.LOW -> ViewportEvents.switchToLowSpeed()
            Speed.MEDIUM -> ViewportEvents.switchToMediumSpeed()
            Speed.HIGH -> ViewportEvents.switchToHighSpeed()
            Speed.MAX -> ViewportEvents.switchToMaximumSpeed()
        })
        speedSubject.onNext(speed)
    }

    fun onPause() {
        // The update requests hold back every batch in PAUSE, so the pause event goes out on its own.
        Observable.just(listOf(ViewportEvents.pause()))
                .map(JsonParseMapper(this))
                .map(EventsWrapper)
                .flatMap(SendUpdateMapper(this))
                .subscribe(HandlerRef(messageHandler), ErrorConsumerRef(errorHandler))
        stateSubject.onNext(State.PAUSE)
    }

    fun onResume() {
        send(ViewportEvents.play())
        stateSubject.onNext(State.RUNNING)
    }

    /**
     * The result is read from the next state the server's replies give: RUNNING is OK, a repeated
     * request FAILED.
     */
    suspend fun sendPassword(password: String): PasswordResult =
            suspendCancellableCoroutine<PasswordResult?> { continuation ->
                stateSubject.skip(1).take(1).subscribe(PasswordResultConsumer(continuation))
                updateJob = GlobalScope.launch { passwordCoroutine(this@ViewportManager, password) }
            } ?: PasswordResult.ERROR

    fun onCancelPassword() = onStopSession()

    fun onStopSession() {
        endSession()
        stateSubject.onNext(State.IN_FINISHING)
    }

    fun setFailedState(reason: ReasonForStopping) = endSession(reason, State.FAILED)

    fun getSystemInfoUrl(connectionInfo: ViewportConnectionInfo): String =
            Lime(connectionInfo, applicationManager.appInfo).getSysInfoUrl()

    fun cleanViewport() = render.cleanViewport()

    fun getCurrentBitmap(): Bitmap = render.getCurrentBitmap()

    private fun endSession(reason: ReasonForStopping, state: State) {
        stopCodeSubject.onNext(reason)
        endSession()
        stateSubject.onNext(state)
    }

    private fun endSession() {
        CancelAction(this)()
        reconnectJob?.cancel()
        webRTC?.disconnect()
        webRTC = null
    }

    /**
     * An ended session gives way to a new one, which the view starts on ALIVE.
     */
    private fun resetEndedSession() {
        when (stateBehavior.value) {
            State.DISCONNECT, State.FAILED, State.IN_FINISHING -> {
                stopCodeSubject = BehaviorSubject.create()
                descriptionSubject = BehaviorSubject.create()
                displaysSubject = BehaviorSubject.create()
                wasRunning.element = false
                render.reset()
                stateSubject.onNext(State.ALIVE)
            }
            else -> {}
        }
    }

    /**
     * Retries an empty update request until one is answered, then goes back to the state it left
     * and restarts the update requests.
     */
    private fun reconnect() {
        val state = stateBehavior.value
        stateSubject.onNext(State.RECONNECT)
        reconnectJob = GlobalScope.launch {
            var reply: JsonWithBinaryData? = null
            while (reply == null) {
                delay(RECONNECT_INTERVAL)
                reply = try {
                    lime.update(EventsWrapper.apply(JsonArray()))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
            messageHandler.handle(reply)
            if (stateBehavior.value == State.RECONNECT) stateSubject.onNext(state!!)
            HttpUpdateLoop(this@ViewportManager)()
        }
    }

    private fun reasonForStopping(code: Int): ReasonForStopping =
            ReasonForStopping.values().find { it.code == code } ?: ReasonForStopping.SESSION_TERMINATED

    // region ViewportMessageHandler.Listener
    override fun onDisplays(displays: List<Display>) = displaysSubject.onNext(displays)

    override fun onImageFrame(imageFrame: ImageFrame) = render.onImageFrame(imageFrame)

    override fun onIceCandidate(iceCandidate: IceCandidate) {
        webRTC?.addIceCandidate(iceCandidate)
    }

    override fun onSessionStarted(reason: Int) = stateSubject.onNext(State.RUNNING)

    override fun onSessionSuspended(reason: Int) =
            stateSubject.onNext(if (reason == SUSPENDED_FOR_REBOOT) State.REBOOTING else State.SUSPEND)

    override fun onSessionResumed(reason: Int) = stateSubject.onNext(State.RESUMED)

    override fun onSessionStopReason(reason: Int) = endSession(reasonForStopping(reason), State.DISCONNECT)

    /**
     * WebRTC is built on the first offer only: its factory needs the native library.
     */
    override fun onOfferSDP(offer: String) {
        val rtc = webRTC ?: WebRTC(this).also {
            webRTC = it
            render.setBytesObservable(it.getMessageObservable().map(BufferToBytes))
            it.getConnectionStateObservable().map { state ->
                if (state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED) {
                    ViewportConnectionType.HTTPS_AND_P2P
                } else ConnectionTypeCallable.call()
            }.observeOn(AndroidSchedulers.mainThread()).subscribe(connectionTypeSubject::onNext)
        }
        rtc.connect(offer)
    }

    override fun onP2PJson(json: JsonObject) = render.onJson(json)

    override fun onAdminRights(id: String) {
        descriptionSubject.value?.let { descriptionSubject.onNext(AdminRightsMapper(id).apply(it)) }
    }

    override fun onPasswordRequest(repeated: Int) =
            stateSubject.onNext(if (repeated == 0) State.PASSWORD_REQUEST else State.INCORRECT_PASSWORD)

    /**
     * The values of Display.isCaptured: 1 the desktop is captured, 2 it is not.
     */
    override fun onCaptureStatus(status: Int) {
        if (status == DESKTOP_NOT_CAPTURED) {
            stateSubject.onNext(State.SECURITY_LOCK)
        } else if (stateBehavior.value == State.SECURITY_LOCK) {
            stateSubject.onNext(State.RUNNING)
        }
    }

    override fun onRemoteReboot(result: Int) {
        val state = RebootResultMapper.apply(if (result == REBOOT_OK) RebootResult.OK else RebootResult.FAILED)
        if (state == State.FAILED) setFailedState(ReasonForStopping.CONNECTION_FAILURE) else stateSubject.onNext(state)
    }
    // endregion

    // region IP2PParserV2.Delegate and WebRTC.Delegate; send is above
    override fun sendViaP2P(payload: String) {
        webRTC?.send(payload)
    }

    /**
     * The data channel has closed: images come by the update requests again.
     */
    override fun closeSession() = render.onChangeP2PStatus(false)

    override fun sendLocalDescription(localDescription: SessionDescription) =
            send(PeerToPeerPackets.answerSdp(localDescription))

    override fun sendIceCandidate(iceCandidate: IceCandidate) = send(PeerToPeerPackets.iceCandidate(iceCandidate))
    // endregion
}
