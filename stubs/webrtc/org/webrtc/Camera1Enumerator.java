// Stand-in for the WebRTC library, not the real one: lists one back and one front camera.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        // A fixed list of two cameras whatever the device has; the library lists the device's real
        // cameras.
        return new String[] {"Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270"};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.contains("front");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName);
    }
}
