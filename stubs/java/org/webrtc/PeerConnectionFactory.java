// Local stand-in for the Android WebRTC API (org.webrtc), written from this app's calls; the work is
// handed on to webrtc-java (dev.onvoid.webrtc), which runs on the JVM.
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

import java.util.Collections;
import java.util.List;

/**
 * initialize() loads nothing: webrtc-java's native library is loaded, and its one factory built (with a
 * headless audio module, as there is no sound device), when the first peer connection is made. So the app's
 * start stays cheap and works where the native library cannot load.
 *
 * ICE servers: the ones the app names are not used. The system property webrtc.ice.servers gives a
 * comma-separated list of ICE server URLs to use instead; unset or empty means none, so ICE gathers only this
 * machine's own (host) candidates and sends nothing to any STUN server. WebRTC leaves the loopback interface
 * out; where it is the only one (a test's network namespace) a STUN server on this machine (the stand-in's,
 * stubs/p2p.py) gives the candidates, on ports bound to the any-address.
 */
public class PeerConnectionFactory {
    private static final String ICE_SERVERS_PROPERTY = "webrtc.ice.servers";

    private static volatile boolean initialized;
    private static dev.onvoid.webrtc.PeerConnectionFactory delegate;

    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Options {
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setOptions(Options options) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {
    }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    private static synchronized dev.onvoid.webrtc.PeerConnectionFactory delegate() {
        if (delegate == null) {
            delegate = new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule());
        }
        return delegate;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        RTCConfiguration configuration = new RTCConfiguration();
        for (String url : System.getProperty(ICE_SERVERS_PROPERTY, "").split(",")) {
            if (url.isBlank()) continue;
            RTCIceServer server = new RTCIceServer();
            server.urls = Collections.singletonList(url.trim());
            configuration.iceServers.add(server);
        }
        configuration.portAllocatorConfig.setEnableAnyAddressPorts(true);
        return new PeerConnection(delegate().createPeerConnection(configuration, PeerConnection.observerOf(observer)));
    }
}
