// Stand-in for the WebRTC library, not the real one: static audio settings, all no-ops.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
    }
}
