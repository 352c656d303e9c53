// Local stand-in for the Android WebRTC API (org.webrtc), written from this app's calls; the work is
// handed on to webrtc-java (dev.onvoid.webrtc), which runs on the JVM.
package org.webrtc;

/**
 * Runs one of the app's callbacks on webrtc-java's native thread. webrtc-java aborts the whole JVM when a
 * callback throws; here the exception goes to the thread's uncaught-exception handler (which prints it) and
 * the process goes on.
 */
final class Callbacks {
    private Callbacks() {
    }

    static void run(Runnable callback) {
        try {
            callback.run();
        } catch (Throwable t) {
            Thread thread = Thread.currentThread();
            thread.getUncaughtExceptionHandler().uncaughtException(thread, t);
        }
    }
}
