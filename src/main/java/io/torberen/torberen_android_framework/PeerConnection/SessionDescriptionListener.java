package io.torberen.torberen_android_framework.PeerConnection;

public interface SessionDescriptionListener {
    /**
     * Receives the local description for one connection id, or the error that stopped it, with a
     * null sdp.
     */
    void onLocalDescription(String connectionId, String error, String sdp);
}
