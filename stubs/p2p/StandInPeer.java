// Local stand-in for the remote computer's end of the peer-to-peer picture path. It is NOT the real
// server's peer: a small webrtc-java program that the server stand-in (stubs/p2p.py) starts for one session,
//     java -cp <classpath with webrtc-java and gson> stubs/p2p/StandInPeer.java
// It offers a peer connection with a data channel and talks with the stand-in over stdin/stdout, one JSON
// object a line:
//   out: {"offer":sdp}  {"candidate":{"sdpMid","sdpMLineIndex","candidate"}}  {"open":label}
//        {"message":text}  {"closed":label}  {"error":text}
//   in:  {"answer":sdp}  {"candidate":{...}}  {"send":base64 bytes}  {"close":true}
// Its one ICE server is the stand-in's STUN server on 127.0.0.1 (-Dwebrtc.ice.servers): WebRTC leaves the
// loopback interface out, so the address that server sees, on any-address ports, is the candidate. The app
// answers and opens its own channel "data" (data/webrtc/WebRTC.kt); the pictures go on that one, as the app
// reads messages only there.

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class StandInPeer {
    /** The label of the app's own channel, the one the pictures go on. */
    private static final String APP_CHANNEL = "data";

    private final PeerConnectionFactory factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule());
    private final RTCPeerConnection connection;
    private final RTCDataChannel ownChannel;
    private volatile RTCDataChannel appChannel;
    /** The app's candidates that came before its answer was applied. */
    private final List<RTCIceCandidate> early = new ArrayList<>();
    private boolean answered;

    public static void main(String[] args) throws Exception {
        StandInPeer peer = new StandInPeer();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            try {
                if (!peer.handle(JsonParser.parseString(line).getAsJsonObject())) break;
            } catch (Exception e) {
                out("error", e.toString());
            }
        }
        peer.close();
        System.exit(0);
    }

    private StandInPeer() {
        RTCConfiguration configuration = new RTCConfiguration();
        RTCIceServer stun = new RTCIceServer();
        stun.urls = List.of(System.getProperty("webrtc.ice.servers"));
        configuration.iceServers.add(stun);
        configuration.portAllocatorConfig.setEnableAnyAddressPorts(true);
        connection = factory.createPeerConnection(configuration, new PeerConnectionObserver() {
            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
                JsonObject c = new JsonObject();
                c.addProperty("sdpMid", candidate.sdpMid);
                c.addProperty("sdpMLineIndex", candidate.sdpMLineIndex);
                c.addProperty("candidate", candidate.sdp);
                out("candidate", c);
            }

            @Override
            public void onDataChannel(RTCDataChannel channel) {
                if (APP_CHANNEL.equals(channel.getLabel())) watch(channel);
            }
        });
        // The offer needs a data channel of its own to carry an m=application section.
        ownChannel = connection.createDataChannel("server", new RTCDataChannelInit());
        connection.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription offer) {
                out("offer", offer.sdp);
                connection.setLocalDescription(offer, failureOnly("local description"));
            }

            @Override
            public void onFailure(String error) {
                out("error", "offer: " + error);
            }
        });
    }

    private void watch(RTCDataChannel channel) {
        String label = channel.getLabel();
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }

            @Override
            public void onStateChange() {
                RTCDataChannelState state = channel.getState();
                if (state == RTCDataChannelState.OPEN) {
                    appChannel = channel;
                    out("open", label);
                } else if (state == RTCDataChannelState.CLOSED) {
                    appChannel = null;
                    out("closed", label);
                }
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                ByteBuffer data = buffer.data.duplicate();
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                out("message", new String(bytes, StandardCharsets.UTF_8));
            }
        });
        if (channel.getState() == RTCDataChannelState.OPEN) {
            appChannel = channel;
            out("open", label);
        }
    }

    /** False when the stand-in says to close. */
    private boolean handle(JsonObject msg) throws Exception {
        if (msg.has("answer")) {
            RTCSessionDescription answer = new RTCSessionDescription(RTCSdpType.ANSWER, msg.get("answer").getAsString());
            connection.setRemoteDescription(answer, new SetSessionDescriptionObserver() {
                @Override
                public void onSuccess() {
                    synchronized (early) {
                        answered = true;
                        early.forEach(StandInPeer.this::addCandidate);
                        early.clear();
                    }
                }

                @Override
                public void onFailure(String error) {
                    out("error", "answer: " + error);
                }
            });
        } else if (msg.has("candidate")) {
            JsonObject c = msg.getAsJsonObject("candidate");
            RTCIceCandidate candidate = new RTCIceCandidate(c.get("sdpMid").getAsString(),
                    c.get("sdpMLineIndex").getAsInt(), c.get("candidate").getAsString());
            synchronized (early) {
                if (answered) addCandidate(candidate);
                else early.add(candidate);
            }
        } else if (msg.has("send")) {
            RTCDataChannel channel = appChannel;
            if (channel == null) {
                out("error", "send: the app's channel is not open");
            } else {
                channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(Base64.getDecoder().decode(msg.get("send").getAsString())), true));
            }
        } else if (msg.has("close")) {
            return false;
        }
        return true;
    }

    private void addCandidate(RTCIceCandidate candidate) {
        try {
            connection.addIceCandidate(candidate);
        } catch (RuntimeException | Error e) {
            out("error", "candidate: " + e);
        }
    }

    private void close() {
        RTCDataChannel channel = appChannel;
        if (channel != null) channel.close();
        ownChannel.close();
        connection.close();
    }

    private static SetSessionDescriptionObserver failureOnly(String what) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String error) {
                out("error", what + ": " + error);
            }
        };
    }

    private static void out(String key, Object value) {
        JsonObject line = new JsonObject();
        if (value instanceof JsonObject) line.add(key, (JsonObject) value);
        else line.addProperty(key, String.valueOf(value));
        synchronized (StandInPeer.class) {
            System.out.println(line);
            System.out.flush();
        }
    }
}
