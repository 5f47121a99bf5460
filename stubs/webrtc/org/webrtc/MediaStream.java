// Stand-in for the WebRTC library, not the real one: a remote stream, passed to the observer only.
package org.webrtc;

public class MediaStream {
    MediaStream() {
    }
}
