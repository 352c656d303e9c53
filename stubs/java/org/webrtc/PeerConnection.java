// Local stand-in for the Android WebRTC API (org.webrtc), written from this app's calls; the work is
// handed on to webrtc-java (dev.onvoid.webrtc), which runs on the JVM.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /** Called on the delegate's signalling thread. */
    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** A STUN/TURN server by URL. Which servers ICE really uses is PeerConnectionFactory's choice (webrtc.ice.servers). */
    public static class IceServer {
        private final String uri;

        private IceServer(String uri) {
            this.uri = uri;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;

            private Builder(String uri) {
                this.uri = uri;
            }

            /**
             * Unlike Android's builder, this one offers no username or password setters, so the
             * server holds only its URL.
             */
            public IceServer createIceServer() {
                return new IceServer(uri);
            }
        }

        @Override
        public String toString() {
            return uri;
        }
    }

    private final RTCPeerConnection delegate;

    PeerConnection(RTCPeerConnection delegate) {
        this.delegate = delegate;
    }

    static PeerConnectionObserver observerOf(Observer observer) {
        return new PeerConnectionObserver() {
            @Override
            public void onSignalingChange(RTCSignalingState state) {
                Callbacks.run(() -> observer.onSignalingChange(SignalingState.valueOf(state.name().replace("PR_ANSWER", "PRANSWER"))));
            }

            @Override
            public void onIceConnectionChange(RTCIceConnectionState state) {
                Callbacks.run(() -> observer.onIceConnectionChange(IceConnectionState.valueOf(state.name())));
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                Callbacks.run(() -> observer.onIceConnectionReceivingChange(receiving));
            }

            @Override
            public void onIceGatheringChange(RTCIceGatheringState state) {
                Callbacks.run(() -> observer.onIceGatheringChange(IceGatheringState.valueOf(state.name())));
            }

            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
                Callbacks.run(() -> observer.onIceCandidate(IceCandidate.of(candidate)));
            }

            @Override
            public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
                IceCandidate[] removed = new IceCandidate[candidates.length];
                for (int i = 0; i < candidates.length; i++) removed[i] = IceCandidate.of(candidates[i]);
                Callbacks.run(() -> observer.onIceCandidatesRemoved(removed));
            }

            @Override
            public void onAddStream(dev.onvoid.webrtc.media.MediaStream stream) {
                Callbacks.run(() -> observer.onAddStream(new MediaStream(stream)));
            }

            @Override
            public void onRemoveStream(dev.onvoid.webrtc.media.MediaStream stream) {
                Callbacks.run(() -> observer.onRemoveStream(new MediaStream(stream)));
            }

            @Override
            public void onDataChannel(RTCDataChannel dataChannel) {
                Callbacks.run(() -> observer.onDataChannel(new DataChannel(dataChannel)));
            }

            @Override
            public void onRenegotiationNeeded() {
                Callbacks.run(() -> observer.onRenegotiationNeeded());
            }

            @Override
            public void onAddTrack(RTCRtpReceiver receiver, dev.onvoid.webrtc.media.MediaStream[] mediaStreams) {
                MediaStream[] streams = new MediaStream[mediaStreams.length];
                for (int i = 0; i < mediaStreams.length; i++) streams[i] = new MediaStream(mediaStreams[i]);
                Callbacks.run(() -> observer.onAddTrack(new RtpReceiver(receiver), streams));
            }
        };
    }

    private static SetSessionDescriptionObserver setObserverOf(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                Callbacks.run(() -> observer.onSetSuccess());
            }

            @Override
            public void onFailure(String error) {
                Callbacks.run(() -> observer.onSetFailure(error));
            }
        };
    }

    public SessionDescription getLocalDescription() {
        return SessionDescription.of(delegate.getLocalDescription());
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        delegate.setLocalDescription(sdp.toDelegate(), setObserverOf(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        delegate.setRemoteDescription(sdp.toDelegate(), setObserverOf(observer));
    }

    /** The constraints are not read: see MediaConstraints. */
    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        delegate.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                Callbacks.run(() -> observer.onCreateSuccess(SessionDescription.of(description)));
            }

            @Override
            public void onFailure(String error) {
                Callbacks.run(() -> observer.onCreateFailure(error));
            }
        });
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel(delegate.createDataChannel(label, init.toDelegate()));
    }

    /** False when the delegate refuses the candidate; webrtc-java reports that as a java.lang.Error. */
    public boolean addIceCandidate(IceCandidate candidate) {
        try {
            delegate.addIceCandidate(candidate.toDelegate());
            return true;
        } catch (RuntimeException | Error e) {
            return false;
        }
    }

    public void close() {
        delegate.close();
    }
}
