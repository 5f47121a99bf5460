// Stand-in for the WebRTC library, not the real one: the type only; no frame is ever produced.
package org.webrtc;

public class VideoFrame {
    private VideoFrame() {
    }
}
