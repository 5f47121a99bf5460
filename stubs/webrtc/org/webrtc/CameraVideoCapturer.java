// Stand-in for the WebRTC library, not the real one: the camera capturer interface.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Declares none of the library's camera event callbacks.
     */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
