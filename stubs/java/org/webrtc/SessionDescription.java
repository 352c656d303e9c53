// Local stand-in for the Android WebRTC API (org.webrtc), written from this app's calls; the work is
// handed on to webrtc-java (dev.onvoid.webrtc), which runs on the JVM.
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    RTCSessionDescription toDelegate() {
        RTCSdpType sdpType = type == Type.OFFER ? RTCSdpType.OFFER : type == Type.ANSWER ? RTCSdpType.ANSWER : RTCSdpType.PR_ANSWER;
        return new RTCSessionDescription(sdpType, description);
    }

    static SessionDescription of(RTCSessionDescription delegate) {
        if (delegate == null) return null;
        Type type = delegate.sdpType == RTCSdpType.OFFER ? Type.OFFER : delegate.sdpType == RTCSdpType.ANSWER ? Type.ANSWER : Type.PRANSWER;
        return new SessionDescription(type, delegate.sdp);
    }
}
