/*
 * Drives one WebRTC connection through offer or answer negotiation and reports the final local SDP
 * to a listener once ICE gathering ends. Construction adds local tracks or receive constraints,
 * then starts either createOffer, or setRemoteDescription followed by createAnswer. Each SDP step
 * passes its result through checkSdpError, which reports an error and stops the chain. Candidate
 * and gathering callbacks share one Timer whose tasks declare gathering complete 500 ms after the
 * last candidate, or 10 s after gathering starts. The first completion rewrites the media
 * directions in the SDP and hands it to the listener, while remote video frames flow through
 * onFrame to the current renderer.
 */
package io.torberen.torberen_android_framework.PeerConnection;

import io.torberen.torberen_android_framework.PeerConnection.SDP.SDPParser;
import io.torberen.torberen_android_framework.PeerConnection.VideoDisplay.VideoDisplay;
import io.torberen.torberen_android_framework.Utils.ClassLogger;

import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Acts as its own connection observer and as the sink for the remote video track.
 */
public class Peer extends DefaultPeerObserver
	implements VideoSink
{

	enum Role { OFFER, ANSWER }

	private final ClassLogger logger = new ClassLogger("Peer");

	/**
	 * Set on the first completion, so the local description is published only once.
	 */
	private boolean gatheringComplete = false;
	private final PeerConnection peerConnection;

	/**
	 * These defaults neither receive nor send and have no track; they are used when the caller
	 * passes null.
	 */
	private Media audioMedia = new Media(Media.MediaType.AUDIO, new Direction(false, false));
	private Media videoMedia = new Media(Media.MediaType.VIDEO, new Direction(false, false));

	private VideoTrack remoteVideoTrack;
	private volatile VideoDisplay remoteRenderer;

	/**
	 * Collects OfferToReceive keys in setMedia before the offer or answer is created with them.
	 */
	private PeerConstraint constraints = new PeerConstraint();
	private int candidateCount = 0;

	// used to wait until the last candidate is published
	private final Timer timer = new Timer();
	/**
	 * Declares completion 10 s after gathering starts, even if candidates keep arriving.
	 */
	private TimerTask gatheringTimeoutTask = null;
	/**
	 * Restarted at every candidate and fires 500 ms after the last one.
	 */
	private TimerTask completeTask = null;

	private SessionDescriptionListener listener;
	private final String peerId;

	/**
	 * Set by release or by a failed creation. After that, checkSdpError treats every call as a
	 * failure, even one with a null error.
	 */
	private boolean released = false;

	private final PeerConnection.RTCConfiguration configuration;

	/**
	 * Setup shared by both roles. If the native connection cannot be created, the error is
	 * reported to the listener, no media is added and the peer counts as released.
	 */
	private Peer(PeerConnectionFactory factory, String peerId, Role role, SessionDescriptionListener listener, Media audioMedia, Media videoMedia, PeerConnection.RTCConfiguration configuration) {
		logger.info("constructor", String.format("[%s] creating peer of type %s.", peerId, role));

		this.peerId = peerId;
		this.listener = listener;
		if (audioMedia != null) {
			this.audioMedia = audioMedia;
		}
		if (videoMedia != null) {
			this.videoMedia = videoMedia;
		}
		this.configuration = configuration;

		this.peerConnection = factory.createPeerConnection(this.configuration, this);

		// A null connection and a zero native handle both mean the native side could not be
		// created.
		if (this.peerConnection == null || 0L == this.peerConnection.getNativePeerConnection()) {
			checkSdpError("failed to create Peer");
			released = true;
			return;
		}

		// Tracks are added and receive keys collected here, before the public constructors start
		// negotiation with these constraints.
		setMedia(this.audioMedia);
		setMedia(this.videoMedia);
	}

	Peer(PeerConnectionFactory factory, String peerId, SessionDescriptionListener listener
		, Media audioMedia, Media videoMedia, PeerConnection.RTCConfiguration configuration
	) {
		this(factory, peerId, Role.OFFER, listener, audioMedia, videoMedia, configuration);
		logger.info("Peer", "creating offer peer connection");
		// Negotiation is skipped after a failed creation, since the listener has already been
		// told.
		if (!released) createOffer();
	}

	Peer(PeerConnectionFactory factory, String peerId, SessionDescriptionListener listener
		, Media audioMedia, Media videoMedia, PeerConnection.RTCConfiguration configuration
		, String remoteSessionDescription
	)
	{
		this(factory, peerId, Role.ANSWER, listener, audioMedia, videoMedia, configuration);
		logger.info("Peer", "creating answer peer connection");

		if (!released) createAnswer(remoteSessionDescription);
	}

	/**
	 * Returns false only for a null error on a live peer. Otherwise it logs the error, passes it
	 * to the listener with a null description and returns true. For example, a released peer
	 * called with a null error reports null as the error and returns true.
	 */
	private synchronized Boolean checkSdpError(String error) {
		if (error == null && !released) return false;

		logger.error("checkSDPError",error);

		if (this.listener != null) {
			this.listener.onLocalDescription(peerId, error, null);
		}
		return true;
	}

	/**
	 * The resulting offer goes to setLocalDescription. Publishing waits for gathering to finish.
	 */
	private void createOffer() {
		logger.info("createOffer");

		final MediaConstraints constraint = constraints.getConstraints();
		this.peerConnection.createOffer(
			new SdpObserverAdapter(this::setLocalDescription),
			constraint
		);
	}

	private void setDataChannel(Media dataMedia) {
		logger.error("setDataChannel", "not implemented");
	}

	/**
	 * Audio or video with a track is sent through addTrack. Without a track but with recv set,
	 * only its OfferToReceive key is set to true. With neither, it adds nothing. DATA has no track
	 * type and goes to setDataChannel.
	 */
	private void setMedia(Media media) {
		logger.info("setMedia", media.getKind());

		final MediaStreamTrack track = media.getTrack();
		if (media.getTrackMediaType() != null) {
			logger.info("setMedia", media.getDirection().getDirection());
			if (track != null) {
				this.peerConnection.addTrack(track);
			}
			else if (media.getDirection().isRecv()) {
				constraints.addMandatory(media.getOfferKey(), PeerConstraint.ON);
			}
		}
		else {
			setDataChannel(media);
		}
	}

	/**
	 * Treats the given text as a remote offer. The answer is created only after the offer is
	 * applied without error.
	 */
	private void createAnswer(String remoteSessionDescription) {
		logger.info("createAnswer", remoteSessionDescription);

		final SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, remoteSessionDescription);

		this.peerConnection.setRemoteDescription(new SdpObserverAdapter((error, sdp) -> {
			if (!checkSdpError(error)) {
				final MediaConstraints constraint = constraints.getConstraints();

				this.peerConnection.createAnswer(
					new SdpObserverAdapter(this::setLocalDescription),
					constraint
				);
			}
		}), sessionDescription);
	}

	/**
	 * Removing this sink first stops onFrame calls before the track is disposed.
	 */
	private void disposeVideoTrack() {
		if (remoteVideoTrack != null) {
			remoteVideoTrack.removeSink(this);
			remoteVideoTrack.dispose();
		}
	}

	/**
	 * Callback for both createOffer and createAnswer. On success it applies the SDP as the local
	 * description, and any later error goes to the listener.
	 */
	private void setLocalDescription(String error, SessionDescription sessionDescription) {
		logger.info("setLocalDescription");

		if (checkSdpError(error)) {
			return;
		}

		this.peerConnection.setLocalDescription(new SdpObserverAdapter((err,sdp) -> checkSdpError(err)), sessionDescription);
	}

	/**
	 * Any earlier renderer is cleared and released before the new one takes its place.
	 */
	void setRenderer(VideoDisplay renderer) {
		clearRenderer();
		remoteRenderer = renderer;
	}

	/**
	 * The listener is cleared and both timers are cancelled with their thread, so no description is
	 * sent after release, and the connection is closed and disposed. destroyed=true also clears and
	 * releases the renderer; otherwise it is only dropped and left to the caller.
	 */
	synchronized void release(boolean destroyed) {
		logger.info("release");
		// Set first, so callbacks that arrive during teardown return early.
		released = true;

		disposeVideoTrack();

		if (gatheringTimeoutTask != null) {
			gatheringTimeoutTask.cancel();
		}

		if (completeTask != null) {
			completeTask.cancel();
		}
		// Cancelling the Timer ends its thread. The released flag keeps onIceCandidate from
		// scheduling on it afterwards, which would throw.
		timer.cancel();

		listener = null;
		if (destroyed) {
			clearRenderer();
		}
		else {
			remoteRenderer = null;
		}

		if (peerConnection != null) {
			peerConnection.close();
			peerConnection.dispose();
		}
	}

	/**
	 * Mutes local video by disabling the sender track of each video transceiver. Receivers and the
	 * negotiated SDP are left unchanged.
	 */
	void disableVideoTracks() {
		for (final RtpTransceiver transceiver: this.peerConnection.getTransceivers()) {
			if (transceiver == null || transceiver.getMediaType() != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) continue;

			final MediaStreamTrack track = transceiver.getSender().track();
			if (track != null) track.setEnabled(false);
		}
	}

	/**
	 * Before applying the remote answer, SDPParser changes the connection type, with recv false
	 * and send true, for audio or video that has no local track.
	 */
	void setAnswerRemoteDescription(String answerSessionDescription) {
		logger.info("setAnswerRemoteSessionDescription");

		SDPParser sdpModifier = new SDPParser(answerSessionDescription);
		if (audioMedia.getTrack() == null) {
			sdpModifier.changeMediaConnectionType(SDPParser.mediaType.AUDIO, false, true);
		}
		if (videoMedia.getTrack() == null) {
			sdpModifier.changeMediaConnectionType(SDPParser.mediaType.VIDEO, false, true);
		}
		SessionDescription answerSDP = new SessionDescription(SessionDescription.Type.ANSWER, sdpModifier.toString());

		this.peerConnection.setRemoteDescription(
			new SdpObserverAdapter((error, sdp) -> {
				// Errors go to the listener. Success needs no further step.
				checkSdpError(error);
			}),
			answerSDP
		);
	}

	void clearRenderer() {
		if (remoteRenderer != null) {
			remoteRenderer.clearImage();
			remoteRenderer.release();
			remoteRenderer = null;
		}
	}

	/**
	 * The reverse of disableVideoTracks: re-enables each video sender track.
	 */
	void enableVideoTracks() {
		for (final RtpTransceiver transceiver: this.peerConnection.getTransceivers()) {
			if (transceiver == null || transceiver.getMediaType() != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) continue;

			final MediaStreamTrack track = transceiver.getSender().track();
			if (track != null) track.setEnabled(true);
		}
	}

	/**
	 * True only when a local video track was supplied, not for receive-only video.
	 */
	boolean hasVideoTrack() {
		return videoMedia != null && videoMedia.getTrack() != null;
	}

	@Override
	public void onFrame(VideoFrame videoFrame) {
		// Frames are dropped while no renderer is set. The field is read once, as another thread
		// may clear it.
		final VideoDisplay renderer = remoteRenderer;
		if (renderer != null) {
			renderer.onFrame(videoFrame);
		}
	}

	/**
	 * Each candidate cancels and reschedules the 500 ms completeTask, so completion comes once
	 * candidates stop for half a second. For example, candidates at 0, 200 and 400 ms give
	 * completion at 900 ms, unless the native COMPLETE state comes first.
	 */
	@Override
	public synchronized void onIceCandidate(final IceCandidate iceCandidate) {
		super.onIceCandidate(iceCandidate);
		if (released) return;

		++candidateCount;

		if (completeTask != null) {
			completeTask.cancel();
			completeTask = null;
		}

		completeTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread and re-enters the synchronized handler.
				// gatheringComplete makes a second completion a no-op.
				onIceGatheringChange(PeerConnection.IceGatheringState.COMPLETE);
				completeTask = null;
			}
		};
		timer.schedule(completeTask, 500);
	}

	@Override
	public synchronized void onIceGatheringChange(final PeerConnection.IceGatheringState iceGatheringState) {
		// Called both by the native observer and by the two timer tasks.
		super.onIceGatheringChange(iceGatheringState);
		if (released) return;

		if (iceGatheringState == PeerConnection.IceGatheringState.GATHERING) {
			// Only the first GATHERING state arms the 10 s timeout.
			if (gatheringTimeoutTask == null) {
				gatheringTimeoutTask = new TimerTask() {
					@Override
					public void run() {
						onIceGatheringChange(PeerConnection.IceGatheringState.COMPLETE);
						gatheringTimeoutTask = null;
					}
				};
				timer.schedule(gatheringTimeoutTask, 10000);
			}
		}

		// Both timers are cancelled so that completion from any source publishes only once.
		if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE && !gatheringComplete) {
			gatheringComplete = true;

			if (completeTask != null) {
				completeTask.cancel();
				completeTask = null;
			}

			if (gatheringTimeoutTask != null) {
				gatheringTimeoutTask.cancel();
				gatheringTimeoutTask = null;
			}

			// The local description is read now, at completion, rather than when it was set.
			final SessionDescription sessionDescription = this.peerConnection.getLocalDescription();

			if (listener != null) {
				final String sdp = sessionDescription.description;
				logger.info("onIceGatheringChange", sdp);

				// Each audio and video line's direction is rewritten from the Direction of the
				// matching Media, so a receive-only line is reported with its flags.
				SDPParser sdpParser = new SDPParser(sdp);
				if (audioMedia != null) {
					sdpParser.changeMediaConnectionType(SDPParser.mediaType.AUDIO
						, audioMedia.getDirection().recv, audioMedia.getDirection().send);
				}
				if (videoMedia != null) {
					sdpParser.changeMediaConnectionType(SDPParser.mediaType.VIDEO
						, videoMedia.getDirection().recv, videoMedia.getDirection().send);
				}

				if (listener != null) {
					listener.onLocalDescription(peerId, null, sdpParser.toString());
				}
			}
		}
	}

	@Override
	public void onTrack(RtpTransceiver transceiver) {
		super.onTrack(transceiver);

		final MediaStreamTrack.MediaType mediaType = transceiver.getMediaType();

		if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
			logger.debug("onTrack", "MEDIA_TYPE_AUDIO");
		}
		else if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
			logger.debug("onTrack", "MEDIA_TYPE_VIDEO");

			final RtpReceiver receiver = transceiver.getReceiver();
			if (receiver == null) return;

			final MediaStreamTrack track = receiver.track();
			if (track instanceof VideoTrack) {
				disposeVideoTrack();
				remoteVideoTrack = (VideoTrack) track;

				track.setEnabled(true);
				remoteVideoTrack.addSink(this);
			}
		}

	}
}
