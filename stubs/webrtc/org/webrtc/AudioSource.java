// Stand-in for the WebRTC library, not the real one: an audio source with no capture behind it.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    /**
     * Frees nothing, unlike the library's native release.
     */
    public void dispose() {
    }
}
