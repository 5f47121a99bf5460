// Stand-in for the WebRTC library, not the real one: an audio track that carries no samples.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, MediaType.MEDIA_TYPE_AUDIO);
    }
}
