// Local stand-in for the Android WebRTC API (org.webrtc), written from this app's calls; the work is
// handed on to webrtc-java (dev.onvoid.webrtc), which runs on the JVM.
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;

import java.nio.ByteBuffer;

public class DataChannel {
    /** How a channel is opened; -1 leaves retransmits unlimited. */
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;

        RTCDataChannelInit toDelegate() {
            RTCDataChannelInit init = new RTCDataChannelInit();
            init.ordered = ordered;
            init.maxRetransmits = maxRetransmits;
            return init;
        }
    }

    /** One message; binary false marks UTF-8 text. */
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final RTCDataChannel delegate;

    DataChannel(RTCDataChannel delegate) {
        this.delegate = delegate;
    }

    /** Callbacks come on the delegate's network thread. Each message is copied, so it stays valid after the call. */
    public void registerObserver(Observer observer) {
        delegate.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                Callbacks.run(() -> observer.onBufferedAmountChange(previousAmount));
            }

            @Override
            public void onStateChange() {
                Callbacks.run(() -> observer.onStateChange());
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
                copy.put(buffer.data.duplicate()).flip();
                Callbacks.run(() -> observer.onMessage(new Buffer(copy, buffer.binary)));
            }
        });
    }

    public State state() {
        return State.valueOf(delegate.getState().name());
    }

    /** False when webrtc-java refuses the message. */
    public boolean send(Buffer buffer) {
        try {
            delegate.send(new RTCDataChannelBuffer(buffer.data, buffer.binary));
            return true;
        } catch (Exception | Error e) {
            return false;
        }
    }

    public void close() {
        delegate.close();
    }

    @Override
    public String toString() {
        return "DataChannel[" + delegate.getLabel() + "]";
    }
}
