// Stand-in for the WebRTC library, not the real one: the sink interface.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
