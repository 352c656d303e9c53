// Local stand-in for the Android WebRTC API (org.webrtc), written from this app's calls; the work is
// handed on to webrtc-java (dev.onvoid.webrtc), which runs on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Key/value constraints for creating an answer. webrtc-java's answer options have no such keys; the ones
 * this app sets (OfferToReceiveAudio/Video false, DtlsSrtpKeyAgreement true) are what it does anyway for
 * an answer without media, so PeerConnection.createAnswer reads none of them.
 */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();
}
