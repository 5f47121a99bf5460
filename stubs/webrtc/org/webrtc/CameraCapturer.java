// Stand-in for the WebRTC library, not the real one: a capturer that captures nothing; it only keeps which camera is selected.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private String cameraName;

    CameraCapturer(CameraEnumerator enumerator, String cameraName) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    // Selects the next camera the enumerator lists and reports which way it faces.
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        final String[] names = enumerator.getDeviceNames();
        // Reports at once and never fails; the library reports from its camera thread and fails
        // with fewer than two cameras.
        cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        }
    }
}
