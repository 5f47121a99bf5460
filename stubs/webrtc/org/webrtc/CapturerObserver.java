// Stand-in for the WebRTC library, not the real one: the type only; no frame is ever captured.
package org.webrtc;

public interface CapturerObserver {
}
