// Stand-in for the WebRTC library, not the real one: the capturer interface.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

    /**
     * Library also declares stopCapture, changeCaptureFormat.
     */
    void startCapture(int width, int height, int framerate);

    void dispose();

    boolean isScreencast();
}
