// Stand-in for the WebRTC library, not the real one: the injectable logger interface.
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
