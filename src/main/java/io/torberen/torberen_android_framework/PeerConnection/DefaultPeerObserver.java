/*
 * Implements the PeerConnection.Observer callbacks by logging the event name and, where there is
 * one, the new state, candidate or reason. It does nothing else. Peer extends it, overrides chosen
 * callbacks and calls super first, so the log line comes before Peer's own handling.
 */
package io.torberen.torberen_android_framework.PeerConnection;

import io.torberen.torberen_android_framework.Utils.ClassLogger;

import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

public class DefaultPeerObserver implements PeerConnection.Observer {

	private final ClassLogger logger = new ClassLogger("DefaultPeerObserver");

	@Override
	public void onAddStream(MediaStream mediaStream) {
		logger.info("onAddStream", "");
	}

	@Override
	public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
		logger.info("onAddTrack", "");
	}

	@Override
	public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
		logger.info("onConnectionChange", newState.toString());
	}


	@Override
	public void onDataChannel(DataChannel dataChannel) {
		logger.info("onDataChannel", "");
	}

	@Override
	public void onIceCandidate(IceCandidate iceCandidate) {
		// Logs the whole candidate through toString. Peer calls this before checking whether it
		// was released, so candidates are logged even after release.
		logger.info("onIceCandidate", iceCandidate.toString());
	}

	@Override
	public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
		logger.info("onIceCandidatesRemoved", "");
	}

	@Override
	public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
		logger.info("onIceConnectionChange", iceConnectionState.toString());
	}

	@Override
	public void onIceConnectionReceivingChange(boolean b) {
		// The flag becomes the text true or false because the logger takes a String message.
		String str_b;
		if (b) {
			str_b = "true";
		}
		else {
			str_b = "false";
		}
		logger.info("onIceConnectionReceivingChange", str_b);
	}

	@Override
	public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
		logger.info("onIceGatheringChange", iceGatheringState.toString());
	}

	@Override
	public void onRemoveStream(MediaStream mediaStream) {
		logger.info("onRemoveStream", "");
	}

	@Override
	public void onRenegotiationNeeded() {
		logger.info("onRenegotiationNeeded", "");
	}

	@Override
	public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
		// Logs the reason text carried by the event, not the candidate pair itself.
		logger.info("onSelectedCandidatePairChanged", event.reason);
	}

	@Override
	public void onSignalingChange(PeerConnection.SignalingState signalingState) {
		logger.info("onSignalingChange", signalingState.toString());
	}

	@Override
	public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState newState) {
		logger.info("onStandardizedIceConnectionChange", newState.toString());
	}

	@Override
	public void onTrack(RtpTransceiver transceiver) {
		logger.info("onTrack", "");
	}

}
