// Local stand-in for the Android WebRTC API (org.webrtc), written from this app's calls; the work is
// handed on to webrtc-java (dev.onvoid.webrtc), which runs on the JVM.
package org.webrtc;

import dev.onvoid.webrtc.RTCIceCandidate;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    RTCIceCandidate toDelegate() {
        return new RTCIceCandidate(sdpMid, sdpMLineIndex, sdp);
    }

    static IceCandidate of(RTCIceCandidate delegate) {
        return new IceCandidate(delegate.sdpMid, delegate.sdpMLineIndex, delegate.sdp);
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
