// Local stand-in for the Android WebRTC API (org.webrtc), written from this app's calls; the work is
// handed on to webrtc-java (dev.onvoid.webrtc), which runs on the JVM.
package org.webrtc;

/** A remote media stream as PeerConnection.Observer reports it. */
public class MediaStream {
    private final dev.onvoid.webrtc.media.MediaStream delegate;

    MediaStream(dev.onvoid.webrtc.media.MediaStream delegate) {
        this.delegate = delegate;
    }

    @Override
    public String toString() {
        return "[" + delegate.id() + "]";
    }
}
