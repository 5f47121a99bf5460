// Stand-in for the WebRTC library, not the real one: a plain object; no texture or thread is made.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    /**
     * Never null here, unlike the library.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void stopListening() {
    }

    public void dispose() {
    }
}
