// Stand-in for the WebRTC library, not the real one: the type only; there are no codecs.
package org.webrtc;

public interface VideoDecoderFactory {
}
