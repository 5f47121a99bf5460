// Stand-in for the WebRTC library, not the real one: one media section of a connection: its kind, its local track (if any) and a remote track.
package org.webrtc;

import java.util.UUID;

public class RtpTransceiver {
    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    // null until the transceiver gets a section in an offer or answer
    String mid;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, MediaStreamTrack track) {
        this.mediaType = mediaType;
        this.sender = new RtpSender(track);
        final String id = UUID.randomUUID().toString();
        this.receiver = new RtpReceiver(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? new VideoTrack(id) : new AudioTrack(id));
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
