package io.torberen.torberen_android_framework.PeerConnection;

public interface SessionDescriptionListener {
    /**
     * Receives a locally created description and its type for one connection id.
     */
    void onLocalDescription(String connectionId, String descriptionType, String sdp);
}
