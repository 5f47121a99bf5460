/*
 * Describes one media line of a peer: its kind, its direction and an optional local track whose id
 * becomes the identifier. The switch helpers turn the kind into the offer constraint key, the
 * WebRTC track type and the SDP kind word. The first two return null for DATA, and Peer uses that
 * null to tell data from audio and video.
 */
package io.torberen.torberen_android_framework.PeerConnection;

import org.webrtc.MediaStreamTrack;

public class Media {
	public static final String mediaAudio = "audio";
	public static final String mediaVideo = "video";
	public static final String mediaDATA = "data";

	private final MediaType mediaType;
	private MediaStreamTrack track = null;
	private final Direction direction;
	private String identifier;

	public enum MediaType {
		VIDEO, AUDIO, DATA
	}

	String getOfferKey() {
		switch (mediaType) {
			case AUDIO:
				return "OfferToReceiveAudio";
			case VIDEO:
				return "OfferToReceiveVideo";
		}
		// DATA gets null, so a caller must not use the result as a constraint key without checking
		// it.
		return null;
	}

	public Direction getDirection() {
		return this.direction;
	}

	MediaStreamTrack.MediaType getTrackMediaType() {
		switch (mediaType) {
			case AUDIO:
				return MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
			case VIDEO:
				return MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
		}
		// A null here for DATA is what makes Peer.setMedia send the media to setDataChannel.
		return null;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getKind() {
		switch (mediaType) {
			case DATA:
				return mediaDATA;
			case AUDIO:
				return mediaAudio;
			case VIDEO:
				return mediaVideo;
		}
		return null;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public MediaStreamTrack getTrack() {
		return track;
	}

	/**
	 * Track and identifier stay null. In Peer, such media can only ask to receive.
	 */
	public Media(MediaType mediaType, Direction direction) {
		this.mediaType = mediaType;
		this.direction = direction;
	}

	public Media(MediaType mediaType, Direction direction, MediaStreamTrack track) {
		this.mediaType = mediaType;
		this.direction = direction;
		this.track = track;
		// track must not be null, because its id is read at once.
		this.identifier = track.id();
	}
}
