// Stand-in for the WebRTC library, not the real one: a connection with no media engine. Its SDP is
// built from the tracks added to it (an answer mirrors the remote offer), ICE gathering reports one
// host candidate on 127.0.0.1, and it reports itself connected once both descriptions are set.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {
    /**
     * Each enum here has only the value or values this stub uses; the library's enums list every
     * state and policy.
     */
    public enum TcpCandidatePolicy { DISABLED }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum KeyType { ECDSA }

    public enum IceTransportsType { RELAY }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum IceConnectionState { CONNECTED }

    public enum PeerConnectionState { CONNECTED }

    public enum SignalingState { STABLE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public SdpSemantics sdpSemantics;
        public KeyType keyType;
        public IceTransportsType iceTransportsType;
        public Boolean enableDtlsSrtp;

        /**
         * Every field but iceServers starts null here, while the library's constructor gives each
         * one a default.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    // Every callback runs on this one thread, as the real library runs them on its signaling thread.
    private static final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "stand-in signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicLong nativeIds = new AtomicLong();

    private final Observer observer;
    private final long nativePeerConnection = nativeIds.incrementAndGet();
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean connected = false;
    private volatile boolean closed = false;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Returns a per-process counter, not a handle to a native object as the library does.
     */
    public long getNativePeerConnection() {
        return nativePeerConnection;
    }

    /**
     * Always appends a new transceiver and never calls onRenegotiationNeeded; the library may
     * reuse an unused transceiver of the same kind and reports that renegotiation is needed.
     */
    public RtpSender addTrack(MediaStreamTrack track) {
        final RtpTransceiver transceiver = new RtpTransceiver(track.type, track);
        transceivers.add(transceiver);
        return transceiver.getSender();
    }

    public List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * One section per transceiver: sendrecv with a local track, recvonly without. An
     * OfferToReceiveAudio/Video constraint adds a receive-only transceiver for a kind that has none.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                final MediaStreamTrack.MediaType type = mediaType(pair.getKey().replace("OfferToReceive", "").toLowerCase());
                if (type != null && "true".equals(pair.getValue()) && find(type, null, false) == null) {
                    transceivers.add(new RtpTransceiver(type, null));
                }
            }
            final StringBuilder mids = new StringBuilder();
            final StringBuilder sections = new StringBuilder();
            for (int i = 0; i < transceivers.size(); ++i) {
                final RtpTransceiver transceiver = transceivers.get(i);
                if (transceiver.mid == null) {
                    transceiver.mid = String.valueOf(i);
                }
                mids.append(' ').append(transceiver.mid);
                sections.append(section(transceiver.getMediaType(), transceiver.mid
                    , transceiver.getSender().track() != null ? "sendrecv" : "recvonly", "actpass"));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, header(mids) + sections));
        });
    }

    /**
     * One section per section of the remote offer, in its order and with its mid. Audio and video
     * send when the offer receives and a local track exists, and receive when the offer sends;
     * any other kind is rejected (port 0).
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            final SessionDescription offer = remoteDescription;
            if (offer == null || offer.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
                return;
            }
            final StringBuilder mids = new StringBuilder();
            final StringBuilder sections = new StringBuilder();
            for (String[] remote : sections(offer.description)) {
                final RtpTransceiver transceiver = find(null, remote[1], false);
                if (transceiver == null) {
                    sections.append(remote[3].replaceFirst(" \\d+ ", " 0 ")).append("\r\na=mid:").append(remote[1]).append("\r\n");
                    continue;
                }
                final boolean send = transceiver.getSender().track() != null && remote[2].matches("sendrecv|recvonly");
                final boolean recv = remote[2].matches("sendrecv|sendonly");
                mids.append(' ').append(remote[1]);
                sections.append(section(transceiver.getMediaType(), remote[1]
                    , send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive", "active"));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, header(mids) + sections));
        });
    }

    /**
     * Keeps the description, then reports ICE gathering: one host candidate on 127.0.0.1 (added to
     * the first section of the kept description), then COMPLETE.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            localDescription = sdp;
            // onSignalingChange is never called in this stub; the library reports the signaling
            // state changes that setting a description causes.
            sdpObserver.onSetSuccess();

            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            final List<String[]> sections = sections(sdp.description);
            if (!sections.isEmpty()) {
                // The library gathers candidates over time from the device's network interfaces
                // and its ICE servers instead of reporting one fixed candidate.
                final IceCandidate candidate = new IceCandidate(sections.get(0)[1], 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host");
                final String text = sdp.description;
                final int next = text.indexOf("\r\nm=", text.indexOf("\r\nm=") + 1);
                final int at = next < 0 ? text.length() : next + 2;
                localDescription = new SessionDescription(sdp.type, text.substring(0, at) + "a=" + candidate.sdp + "\r\n" + text.substring(at));
                observer.onIceCandidate(candidate);
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            connectIfReady();
        });
    }

    /**
     * A text that does not start with "v=0" fails. A remote offer gives each of its audio and video
     * sections a transceiver: the one with that mid, else the first unused one of that kind, else
     * a new receive-only one.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            // Only the opening characters are checked; the library parses the whole description
            // and fails on malformed text.
            if (sdp.description == null || !sdp.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription.");
                return;
            }
            remoteDescription = sdp;
            if (sdp.type == SessionDescription.Type.OFFER) {
                for (String[] remote : sections(sdp.description)) {
                    final MediaStreamTrack.MediaType type = mediaType(remote[0]);
                    if (type == null || find(null, remote[1], false) != null) continue;
                    RtpTransceiver transceiver = find(type, null, true);
                    if (transceiver == null) {
                        transceiver = new RtpTransceiver(type, null);
                        transceivers.add(transceiver);
                    }
                    transceiver.mid = remote[1];
                }
            }
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public void close() {
        // Only stops queued tasks from running; the library also tears down its transports and
        // reports the closed states to the observer.
        closed = true;
    }

    // Closes the connection and drops its transceivers; there is nothing native to free.
    public void dispose() {
        close();
        transceivers.clear();
    }

    /**
     * Once both descriptions are set: each remote section that sends reaches the observer as a
     * track of one remote stream, then the connection is reported connected.
     */
    private void connectIfReady() {
        // No ICE checks or DTLS handshake happen here, while the library must complete both before
        // it reports CONNECTED.
        if (connected || localDescription == null || remoteDescription == null) return;
        connected = true;

        final MediaStream stream = new MediaStream();
        for (String[] remote : sections(remoteDescription.description)) {
            final RtpTransceiver transceiver = find(null, remote[1], false);
            if (transceiver != null && remote[2].matches("sendrecv|sendonly")) {
                // The library reports remote tracks when it applies the remote description, not
                // once the connection is up as here.
                observer.onAddTrack(transceiver.getReceiver(), new MediaStream[] {stream});
                observer.onTrack(transceiver);
            }
        }
        observer.onAddStream(stream);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    // Nothing runs once the connection is closed.
    private void post(Runnable task) {
        signalingThread.execute(() -> {
            if (!closed) task.run();
        });
    }

    // The first transceiver of that kind (any kind if null) with that mid (any mid if null); with
    // unassigned, only one that has no mid yet.
    private RtpTransceiver find(MediaStreamTrack.MediaType type, String mid, boolean unassigned) {
        for (RtpTransceiver transceiver : transceivers) {
            if ((type == null || transceiver.getMediaType() == type)
                && (mid == null || mid.equals(transceiver.mid))
                && (!unassigned || transceiver.mid == null)) {
                return transceiver;
            }
        }
        return null;
    }

    private static MediaStreamTrack.MediaType mediaType(String kind) {
        switch (kind) {
            case "audio":
                return MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            case "video":
                return MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        }
        return null;
    }

    private String header(StringBuilder mids) {
        return "v=0\r\no=- " + nativePeerConnection + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + (mids.length() > 0 ? "a=group:BUNDLE" + mids + "\r\n" : "");
    }

    /**
     * Sections carry a single codec and no ice-ufrag, ice-pwd or fingerprint lines, where the
     * library's descriptions include all of these.
     */
    private static String section(MediaStreamTrack.MediaType type, String mid, String direction, String setup) {
        final boolean audio = type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        return (audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" : "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=setup:" + setup + "\r\n"
            + "a=mid:" + mid + "\r\n"
            + "a=" + direction + "\r\n"
            + (audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
    }

    // Kind, mid (its index when it has no a=mid), direction (sendrecv when it has none) and m= line
    // of each section.
    private static List<String[]> sections(String sdp) {
        final List<String[]> sections = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            final String[] last = sections.isEmpty() ? null : sections.get(sections.size() - 1);
            if (line.startsWith("m=")) {
                sections.add(new String[] {line.substring(2).split(" ")[0], String.valueOf(sections.size()), "sendrecv", line});
            } else if (last != null && line.startsWith("a=mid:")) {
                last[1] = line.substring(6);
            } else if (last != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                last[2] = line.substring(2);
            }
        }
        return sections;
    }
}
