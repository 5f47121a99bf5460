// Stand-in for the WebRTC library, not the real one: a track with an id and a kind, and no media.
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private final String id;
    final MediaType type;

    MediaStreamTrack(String id, MediaType type) {
        this.id = id;
        this.type = type;
    }

    public String id() {
        return id;
    }

    public boolean setEnabled(boolean enable) {
        // Always true and mutes nothing, unlike the library.
        return true;
    }

    public void dispose() {
    }
}
