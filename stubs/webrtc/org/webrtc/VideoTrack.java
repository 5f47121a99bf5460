// Stand-in for the WebRTC library, not the real one: a video track that carries no frames.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id, MediaType.MEDIA_TYPE_VIDEO);
    }

    /**
     * Skips the library's null check.
     */
    public void addSink(VideoSink sink) {
    }

    public void removeSink(VideoSink sink) {
    }
}
