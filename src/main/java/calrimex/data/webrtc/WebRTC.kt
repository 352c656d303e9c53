/*
 * Answers a remote WebRTC offer and exchanges raw bytes over a data channel, leaving all signaling
 * to the Delegate. connect builds a peer connection, applies the offer and asks for an answer. The
 * SDP observer makes that answer the local description and hands it to the delegate. The peer
 * connection observer forwards each gathered ICE candidate and pushes state changes into subjects.
 * Incoming channel bytes flow into messageSubject and outgoing strings go through send; until
 * connect has run, the null connection and channel fields make every call do nothing or return
 * null.
 */
package calrimex.data.webrtc

import calrimex.data.utils.toDataChannelBuffer
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.logger.debug
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.nio.ByteBuffer
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class WebRTC(val delegate: Delegate) : DLoggerWrapper {
    /**
     * Set in init to be unordered with zero retransmits, so messages can arrive out of order or be
     * lost; connect reads it when it creates the channel.
     */
    private val dataChannelInit = DataChannel.Init()

    private val factoryOptions = PeerConnectionFactory.Options()
    private val peerConnectionFactory =
        PeerConnectionFactory.builder().setOptions(factoryOptions).createPeerConnectionFactory()
    private val mediaConstraints = MediaConstraints()
    /**
     * Two STUN servers given to every peer connection that connect creates, used to discover
     * public candidates.
     */
    private val iceServers = arrayListOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:23.21.150.121").createIceServer(),
    )

    private var dataChannel: DataChannel? = null
    private var peerConnection: PeerConnection? = null

    /**
     * A PublishSubject replays nothing, so a subscriber sees only messages that arrive after it
     * subscribes.
     */
    private val messageSubject = PublishSubject.create<ByteBuffer>()
    /**
     * Each BehaviorSubject hands its latest value to new subscribers, so anyone subscribing before
     * the first change gets the default given here.
     */
    private val signalingStateSubject =
        BehaviorSubject.createDefault<PeerConnection.SignalingState>(PeerConnection.SignalingState.CLOSED)
    private val iceConnectionStateSubject =
        BehaviorSubject.createDefault<PeerConnection.IceConnectionState>(PeerConnection.IceConnectionState.NEW)
    private val iceGatheringStateSubject =
        BehaviorSubject.createDefault<PeerConnection.IceGatheringState>(PeerConnection.IceGatheringState.NEW)

    // Observer
    private val sdpObserver = object : SdpObserver, DLoggerWrapper {
        override val loggerTag: String
            get() = this@WebRTC.loggerTag + ".SdpObserver"

        override val isDebugEnabled: Boolean
            get() = false

        // Applying the created answer as the local description and handing it to the delegate
        // finishes the answer side of the exchange.
        override fun onCreateSuccess(sessionDescription: SessionDescription) {
            debug { "onCreateSuccess" }
            peerConnection?.setLocalDescription(this, sessionDescription)
            delegate.sendLocalDescription(sessionDescription)
        }

        override fun onSetSuccess() {
            debug { "onSetSuccess" }
        }

        override fun onCreateFailure(error: String?) {
            debug { "onCreateFailure" }
        }

        override fun onSetFailure(reason: String) {
            debug { "onSetFailure" }
        }
    }

    private val peerConnectionObserver = object : PeerConnection.Observer, DLoggerWrapper {
        override val loggerTag: String
            get() = this@WebRTC.loggerTag + ".PeerConnection.Observer"

        override val isDebugEnabled: Boolean
            get() = true

        override fun onSignalingChange(state: PeerConnection.SignalingState) {
            debug { "onSignalingChange state: $state" }
            signalingStateSubject.onNext(state)
        }

        override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
            debug { "onIceConnectionChange state: $iceConnectionState" }
            iceConnectionStateSubject.onNext(iceConnectionState)
        }

        override fun onIceConnectionReceivingChange(isChange: Boolean) {
            debug { "onIceConnectionReceivingChange isChange: $isChange" }
        }

        override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState) {
            debug { "onIceGatheringChange state: $iceGatheringState" }
            iceGatheringStateSubject.onNext(iceGatheringState)
        }

        // Each local candidate goes to the delegate as soon as it is gathered, rather than after
        // gathering finishes.
        override fun onIceCandidate(iceCandidate: IceCandidate) {
            debug { "onIceCandidate iceCandidate: $iceCandidate" }
            delegate.sendIceCandidate(iceCandidate)
        }

        override fun onIceCandidatesRemoved(iceCandidates: Array<out IceCandidate>) {
            debug { "onIceCandidatesRemoved iceCandidates: $iceCandidates" }
        }

        override fun onAddStream(mediaStream: MediaStream) {
            debug { "onAddStream mediaStream: $mediaStream" }
        }

        override fun onRemoveStream(mediaStream: MediaStream) {
            debug { "onRemoveStream mediaStream: $mediaStream" }
        }

        override fun onDataChannel(dataChannel: DataChannel) {
            debug { "onDataChannel dataChannel: $dataChannel" }
        }

        override fun onRenegotiationNeeded() {
            debug { "onRenegotiationNeeded" }
        }

        override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
            debug { "onAddTrack rtpReceiver: $rtpReceiver, mediaStreams: $mediaStreams" }
        }
    }
    private val dataChannelObserver = object : DataChannel.Observer, DLoggerWrapper {
        override val loggerTag: String
            get() = this@WebRTC.loggerTag + ".DataChannel.Observer"

        override val isDebugEnabled: Boolean
            get() = true

        override fun onBufferedAmountChange(bufferAmount: Long) {
            debug { "onBufferedAmountChange" }
        }

        // Any transition to CLOSED ends the session through the delegate, whether the remote side
        // closed the channel or disconnect did; other states are only logged.
        override fun onStateChange() {
            debug { "onStateChange state: ${dataChannel?.state()}" }

            if (dataChannel?.state() == DataChannel.State.CLOSED) {
                delegate.closeSession()
            }
        }

        // Null buffers are ignored; otherwise the buffer's own ByteBuffer is emitted, not a copy.
        override fun onMessage(message: DataChannel.Buffer?) {
            if (message == null) {
                return
            }

            debug { "onMessage message: $message" }

            messageSubject.onNext(message.data)
        }
    }

    /**
     * The answer asks to receive neither audio nor video, so only the data channel carries
     * traffic.
     */
    init {
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"))
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
        mediaConstraints.optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))

        dataChannelInit.ordered = false
        dataChannelInit.maxRetransmits = 0
    }

    // MARK: - Function
    fun getLocalSessionDescription(): SessionDescription? {
        return peerConnection?.localDescription
    }

    /**
     * Silently dropped if connect has not run yet, since peerConnection is still null.
     */
    fun addIceCandidate(iceCandidate: IceCandidate) {
        peerConnection?.addIceCandidate(iceCandidate)
    }

    /**
     * This side only answers. The remote offer is applied first, then the answer is built; the
     * SDP observer's onCreateSuccess makes it the local description and sends it.
     */
    fun connect(description: String) {
        // Each call creates a fresh connection and channel and overwrites both fields.
        peerConnection = peerConnectionFactory.createPeerConnection(iceServers, peerConnectionObserver)
        val sessionDescription = SessionDescription(SessionDescription.Type.OFFER, description)
        peerConnection?.setRemoteDescription(sdpObserver, sessionDescription)
        peerConnection?.createAnswer(sdpObserver, mediaConstraints)
        // The channel is created after the answer is requested, from the unordered, no-retransmit
        // settings made in init.
        dataChannel = peerConnection?.createDataChannel("data", dataChannelInit)
        debug { "createDataChannel dataChannel: $dataChannel" }
        dataChannel?.registerObserver(dataChannelObserver)
    }

    fun disconnect() {
        // The channel is closed first, and its observer then reports CLOSED and calls
        // delegate.closeSession.
        dataChannel?.close()
        peerConnection?.close()
    }

    /**
     * Returns the subject typed as an Observable, so callers can read states but not push them,
     * and each new subscriber first gets the latest state.
     */
    fun getConnectionStateObservable(): Observable<PeerConnection.IceConnectionState> {
        return iceConnectionStateSubject
    }

    /**
     * Returns the subject itself, so only messages received after subscribing are delivered.
     */
    fun getMessageObservable(): PublishSubject<ByteBuffer> {
        return messageSubject
    }

    /**
     * The string is encoded as UTF-8, so "hi" becomes the two bytes 0x68 0x69 before conversion.
     * The result is null when no channel exists, otherwise the Boolean from DataChannel.send.
     */
    fun send(payload: String): Boolean? {
        return dataChannel?.send(payload.toByteArray().toDataChannelBuffer())
    }

    /**
     * closeSession is called when the data channel reaches CLOSED, sendLocalDescription once per
     * created answer, and sendIceCandidate once per gathered local candidate.
     */
    interface Delegate {
        fun closeSession()
        fun sendLocalDescription(localDescription: SessionDescription)
        fun sendIceCandidate(iceCandidate: IceCandidate)
    }

    override val isHashCodePrint: Boolean
        get() = true

    override val isDebugEnabled: Boolean
        get() = true
}
