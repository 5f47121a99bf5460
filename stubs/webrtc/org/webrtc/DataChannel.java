// Stand-in for the WebRTC library, not the real one: the type only; no data channel is ever opened.
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
