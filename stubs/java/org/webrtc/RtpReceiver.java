// Local stand-in for the Android WebRTC API (org.webrtc), written from this app's calls; the work is
// handed on to webrtc-java (dev.onvoid.webrtc), which runs on the JVM.
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpReceiver;

/** A receiver of a remote track as PeerConnection.Observer.onAddTrack reports it. */
public class RtpReceiver {
    private final RTCRtpReceiver delegate;

    RtpReceiver(RTCRtpReceiver delegate) {
        this.delegate = delegate;
    }

    @Override
    public String toString() {
        return "RtpReceiver[" + delegate.getTrack().getId() + "]";
    }
}
