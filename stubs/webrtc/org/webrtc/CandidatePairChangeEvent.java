// Stand-in for the WebRTC library, not the real one: the type only; no candidate pair ever changes.
package org.webrtc;

public class CandidatePairChangeEvent {
    public final String reason;

    CandidatePairChangeEvent(String reason) {
        this.reason = reason;
    }
}
