/*
 * Builds one audio source from a fixed set of mandatory processing constraints and hands out
 * tracks on it as send-capable Media. The source is made once in the constructor. Each createMedia
 * call makes a new track on that source, always with the same id. release disposes the source.
 */
package io.torberen.torberen_android_framework.PeerConnection;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.PeerConnectionFactory;

public class AudioInput {

	private final String trackId;
	private final PeerConstraint constraints = new PeerConstraint();
	private PeerConnectionFactory factory;
	private final AudioSource source;

	AudioInput(PeerConnectionFactory factory) {
		this.factory = factory;
		this.trackId = "local_audio";
		this.constraints.addMandatory("googEchoCancellation", PeerConstraint.ON)
			.addMandatory("googAutoGainControl", PeerConstraint.OFF)
			.addMandatory("googHighpassFilter", PeerConstraint.OFF)
			.addMandatory("googNoiseSuppression", PeerConstraint.ON);
		this.source = factory.createAudioSource(this.constraints.getConstraints());
	}

	private AudioTrack createTrack() {
		return factory.createAudioTrack(this.trackId, this.source);
	}

	Media createMedia(boolean recv) {
		// Send is always true here, so recv only chooses between sendrecv and sendonly.
		return new Media(Media.MediaType.AUDIO, new Direction(recv, true), createTrack());
	}

	public void release() {
		factory = null;
		source.dispose();
	}
}
