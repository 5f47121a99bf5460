/*
 * Builds peers through PeerFactory.createPeerconnection and PeerBuilder and checks the session
 * descriptions they produce. The listener pushes {id, error, sdp} onto a queue, which sdpFor polls
 * for up to 5 seconds. Peer work runs on the factory's RTC thread, so flushRtcThread posts a latch
 * task there and waits for it, letting a test know that everything queued earlier has run. A new
 * factory is created before each test and released after it, with a flush each time so no queued
 * task carries into the next test.
 */
package io.torberen.torberen_android_framework.PeerConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.PeerConnection;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Peers built through PeerFactory and PeerBuilder, on the WebRTC stand-in in stubs/webrtc.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerFactoryTest {

    /** An offer as a media server sends it: audio and video, both sendrecv. */
    static final String OFFER = "v=0\r\n"
        + "o=FreeSWITCH 1700000000 1700000001 IN IP4 203.0.113.10\r\n"
        + "s=FreeSWITCH\r\n"
        + "t=0 0\r\n"
        + "a=group:BUNDLE 0 1\r\n"
        + "m=audio 24000 UDP/TLS/RTP/SAVPF 111 101\r\n"
        + "c=IN IP4 203.0.113.10\r\n"
        + "a=mid:0\r\n"
        + "a=sendrecv\r\n"
        + "a=rtpmap:111 opus/48000/2\r\n"
        + "a=rtpmap:101 telephone-event/8000\r\n"
        + "a=setup:actpass\r\n"
        + "a=candidate:1 1 udp 659136 203.0.113.10 24000 typ host generation 0\r\n"
        + "m=video 24002 UDP/TLS/RTP/SAVPF 96\r\n"
        + "c=IN IP4 203.0.113.10\r\n"
        + "a=mid:1\r\n"
        + "a=sendrecv\r\n"
        + "a=rtpmap:96 VP8/90000\r\n"
        + "a=setup:actpass\r\n";

    /**
     * Answers only OFFER's audio section, with setup:active; the remote-answer tests apply it to
     * an offerer built with audio alone.
     */
    private static final String ANSWER = "v=0\r\n"
        + "o=FreeSWITCH 1700000000 1700000002 IN IP4 203.0.113.10\r\n"
        + "s=FreeSWITCH\r\n"
        + "t=0 0\r\n"
        + "m=audio 24000 UDP/TLS/RTP/SAVPF 111\r\n"
        + "c=IN IP4 203.0.113.10\r\n"
        + "a=mid:0\r\n"
        + "a=sendrecv\r\n"
        + "a=rtpmap:111 opus/48000/2\r\n"
        + "a=setup:active\r\n";

    private PeerFactory factory;
    /** What the listener got: connection id, error, sdp. */
    private final BlockingQueue<String[]> delivered = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws InterruptedException {
        factory = new PeerFactory(RuntimeEnvironment.getApplication());
        flushRtcThread();
    }

    @After
    public void tearDown() throws InterruptedException {
        factory.release();
        flushRtcThread();
    }

    private static void flushRtcThread() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind whatever the factory has already posted, so its
        // countdown marks that earlier work as done.
        PeerFactory.runOnRTCThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private PeerBuilder peer() {
        return factory.createPeerconnection()
            .setSessionDescriptionListener((id, error, sdp) -> delivered.add(new String[] {id, error, sdp}));
    }

    /** The description the listener got for id, which must carry no error. */
    private String sdpFor(String id) throws InterruptedException {
        // poll returns null after 5 seconds without a description, and assertNotNull turns that
        // into a test failure.
        final String[] description = delivered.poll(5, TimeUnit.SECONDS);
        assertNotNull(description);
        assertEquals(id, description[0]);
        assertNull(description[1]);
        return description[2];
    }

    @Test
    public void offererDeliversAudioSectionWithItsDirection() throws InterruptedException {
        // The audio input taken with false yields a=sendonly, and the offer already holds
        // candidate lines when it reaches the listener.
        final String id = peer().addAudio(factory.getAudioInput(false)).build();

        final String sdp = sdpFor(id);
        assertTrue(sdp.contains("m=audio ") && sdp.contains("a=sendonly\r\n") && sdp.contains("a=candidate:"));
        assertFalse(sdp.contains("m=video "));
    }

    @Test
    public void offererWithVideoInputDeliversVideoSection() throws InterruptedException {
        // createVideoLocal is called before getVideoInput so there is a local video input to add.
        factory.createVideoLocal(RuntimeEnvironment.getApplication());
        final String id = peer().addAudio(factory.getAudioInput(true)).addVideo(factory.getVideoInput(true)).build();

        final String sdp = sdpFor(id);
        assertTrue(sdp.contains("m=audio ") && sdp.contains("m=video "));
    }

    @Test
    public void answererDeliversAnswerToRemoteOffer() throws InterruptedException {
        // Setting a remote offer makes the peer answer it; the peer answers with sendrecv audio
        // and takes the active DTLS role against the offer's actpass.
        final String id = peer().addAudio(factory.getAudioInput(true)).setOfferSessionDesciption(OFFER).build();

        final String sdp = sdpFor(id);
        assertTrue(sdp.contains("m=audio ") && sdp.contains("a=sendrecv\r\n") && sdp.contains("a=setup:active\r\n"));
        // no video media was given, so Peer keeps the video section, inactive
        assertTrue(sdp.contains("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=inactive\r\n"));
    }

    @Test
    public void remoteAnswerIsAppliedToKnownPeer() throws InterruptedException {
        final String id = peer().addAudio(factory.getAudioInput(true)).build();
        sdpFor(id);

        factory.setRemoteSessionDescription(id, ANSWER);

        // Applying a remote answer delivers nothing to the listener, so completion is seen through
        // the observer's log, polled every 20 ms for up to 5 seconds.
        final long end = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogsForTag("DefaultPeerObserver").stream().noneMatch(log -> log.msg.equals("onConnectionChange : CONNECTED"))) {
            assertTrue("not connected", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void remoteAnswerSendsOnlyToMediaWithoutTrack() throws Exception {
        // This audio Media has a direction but no track; the remote answer's audio section is then
        // stored as sendonly although the answer itself says sendrecv.
        final String id = peer().addAudio(new Media(Media.MediaType.AUDIO, new Direction(true, false))).build();
        sdpFor(id);

        factory.setRemoteSessionDescription(id, ANSWER);
        flushRtcThread();

        // peers and peerConnection are private, so reflection is used to reach the WebRTC
        // connection for this id.
        final Field peers = PeerFactory.class.getDeclaredField("peers");
        final Field connection = Peer.class.getDeclaredField("peerConnection");
        peers.setAccessible(true);
        connection.setAccessible(true);
        final PeerConnection peerConnection = (PeerConnection) connection.get(((Map<?, ?>) peers.get(factory)).get(id));
        final long end = System.currentTimeMillis() + 5000;
        while (peerConnection.getRemoteDescription() == null) {
            assertTrue("no remote description", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertTrue(peerConnection.getRemoteDescription().description.contains("m=audio 24000 UDP/TLS/RTP/SAVPF 111\r\na=sendonly\r\n"));
    }

    @Test
    public void releasedPeerIsForgotten() throws InterruptedException {
        factory.createVideoLocal(RuntimeEnvironment.getApplication());
        final String id = peer().addVideo(factory.getVideoInput(true)).build();
        flushRtcThread();
        // After a flush a peer built with video reports its video sender ready; once released it
        // reports not ready, and Peer logs "release : NULL".
        assertTrue(factory.videoSenderReady(id));

        factory.releasePeerconnection(id, false);
        flushRtcThread();

        assertFalse(factory.videoSenderReady(id));
        assertTrue(ShadowLog.getLogsForTag("Peer").stream().anyMatch(log -> log.msg.equals("release : NULL")));
    }
}
