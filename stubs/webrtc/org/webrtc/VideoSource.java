// Stand-in for the WebRTC library, not the real one: a video source with no capture behind it.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {};

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /**
     * Frees nothing, unlike the library.
     */
    public void dispose() {
    }
}
