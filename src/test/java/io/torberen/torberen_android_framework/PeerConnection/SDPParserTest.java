/*
 * Checks SDPParser's direction rewrite on one SDP: a parser built from PeerFactoryTest.OFFER plus
 * a data-channel section is asked for receive-only audio and video with neither flag, and its
 * toString output is compared as a whole.
 */
package io.torberen.torberen_android_framework.PeerConnection;

import static org.junit.Assert.assertEquals;

import io.torberen.torberen_android_framework.PeerConnection.SDP.SDPParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDPParserTest {

    /**
     * Each section's direction line is rewritten right after its m= line from the requested flags,
     * a section with neither flag is marked inactive, a data channel section with no direction is
     * kept as it is, and every other line is kept in order.
     */
    @Test
    public void rewritesDirectionsAndKeepsEverySection() {
        // This section has no direction line, so it shows the parser leaves such a section
        // unchanged.
        final String data = "m=application 24004 UDP/DTLS/SCTP webrtc-datachannel\r\n"
            + "c=IN IP4 203.0.113.10\r\n"
            + "a=mid:2\r\n"
            + "a=sctp-port:5000\r\n";
        final SDPParser parser = new SDPParser(PeerFactoryTest.OFFER + data);
        // AUDIO with true, false yields a=recvonly, so the first flag is receive and the second
        // send; the original a=sendrecv line is removed rather than kept.
        parser.changeMediaConnectionType(SDPParser.mediaType.AUDIO, true, false);
        parser.changeMediaConnectionType(SDPParser.mediaType.VIDEO, false, false);

        assertEquals("v=0\r\n"
            + "o=FreeSWITCH 1700000000 1700000001 IN IP4 203.0.113.10\r\n"
            + "s=FreeSWITCH\r\n"
            + "t=0 0\r\n"
            + "a=group:BUNDLE 0 1\r\n"
            + "m=audio 24000 UDP/TLS/RTP/SAVPF 111 101\r\n"
            + "a=recvonly\r\n"
            + "c=IN IP4 203.0.113.10\r\n"
            + "a=mid:0\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "a=rtpmap:101 telephone-event/8000\r\n"
            + "a=setup:actpass\r\n"
            + "a=candidate:1 1 udp 659136 203.0.113.10 24000 typ host generation 0\r\n"
            + "m=video 24002 UDP/TLS/RTP/SAVPF 96\r\n"
            + "a=inactive\r\n"
            + "c=IN IP4 203.0.113.10\r\n"
            + "a=mid:1\r\n"
            + "a=rtpmap:96 VP8/90000\r\n"
            + "a=setup:actpass\r\n"
            + data, parser.toString());
    }
}
