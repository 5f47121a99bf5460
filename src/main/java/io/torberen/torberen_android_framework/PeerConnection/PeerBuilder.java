/*
 * Collects the settings for one peer and fills an RTCConfiguration with the defaults chosen here:
 * relay-only ICE, required RTCP mux, gather once, unified plan, ECDSA keys, DTLS-SRTP on and TCP
 * candidates disabled. It then creates the peer on the RTC thread. build returns the identifier at
 * once, while the peer is made and registered with PeerFactory in a posted task. Setting an offer
 * description before build gives an answering peer; otherwise the peer makes the offer.
 */
package io.torberen.torberen_android_framework.PeerConnection;

import io.torberen.torberen_android_framework.PeerConnection.VideoDisplay.VideoDisplay;
import io.torberen.torberen_android_framework.Utils.ClassLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.webrtc.PeerConnection;

public class PeerBuilder {

	private ClassLogger logger = new ClassLogger("PeerBuilder");

	private String identifier;
	private Media audioMedia;
	private Media videoMedia;

	/**
	 * Each successful setIceServer call appends one entry, and nothing removes entries.
	 */
	private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
	private SessionDescriptionListener listener;
	private VideoDisplay remoteRenderer;

	private String offerSessionDescription = null;

	// RTCConfiguration
	private final PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(null);
	private PeerConnection.TcpCandidatePolicy tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
	private PeerConnection.RtcpMuxPolicy rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
	private PeerConnection.ContinualGatheringPolicy continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
	private PeerConnection.SdpSemantics sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
	private PeerConnection.KeyType keyType = PeerConnection.KeyType.ECDSA;
	/**
	 * RELAY makes ICE use only relay candidates, which come from the configured TURN servers.
	 */
	private PeerConnection.IceTransportsType iceTransportsType = PeerConnection.IceTransportsType.RELAY;
	private boolean enableDtlsSrtp = true;

	public PeerBuilder addAudio(Media audioMedia) {
		this.audioMedia = audioMedia;
		return this;
	}

	public PeerBuilder addVideo(Media videoMedia) {
		this.videoMedia = videoMedia;
		return this;
	}

	/**
	 * Generates a random UUID as the identifier when none was set.
	 */
	public String build() {
		if (identifier == null) {
			identifier = UUID.randomUUID().toString();
		}

		rtcConfiguration.iceServers = iceServers;
		rtcConfiguration.tcpCandidatePolicy = tcpCandidatePolicy;
		rtcConfiguration.rtcpMuxPolicy = rtcpMuxPolicy;
		rtcConfiguration.continualGatheringPolicy = continualGatheringPolicy;
		rtcConfiguration.sdpSemantics = sdpSemantics;
		rtcConfiguration.keyType = keyType;
		rtcConfiguration.iceTransportsType = iceTransportsType;
		rtcConfiguration.enableDtlsSrtp = enableDtlsSrtp;

		final PeerFactory factory = PeerFactory.getInstance();

		// Checking here throws in the caller's thread rather than inside the posted task.
		if (factory == null) {
			throw new IllegalStateException("factory is not created");
		}

		// The task reads the builder's fields when it runs, so changing the builder after build
		// can change the peer that gets created.
		PeerFactory.runOnRTCThread(() -> {
			final Peer peer;
			if (offerSessionDescription != null)
				peer = new Peer(factory.getFactory(), identifier, listener, audioMedia, videoMedia, rtcConfiguration, offerSessionDescription);
			else
				peer = new Peer(factory.getFactory(), identifier, listener, audioMedia, videoMedia, rtcConfiguration);
			// The renderer is set after construction, so frames arriving before then are dropped
			// by onFrame.
			if (remoteRenderer != null) peer.setRenderer(remoteRenderer);
			PeerFactory.getInstance().addPeer(identifier, peer);
		});

		return identifier;
	}

	public PeerBuilder setIceServer(String iceServerUrl, String iceUsername, String iceCredential) {
		final PeerConnection.IceServer.Builder iceBuilder =
			PeerConnection.IceServer.builder(iceServerUrl);

		// Credentials are attached only when both username and password are given.
		if (iceCredential != null && iceUsername != null) {
			iceBuilder.setPassword(iceCredential).setUsername(iceUsername);
		}
		this.iceServers.add(iceBuilder.createIceServer());
		return this;
	}

	/**
	 * Unreadable entries are logged and skipped, and if none remain no server is added. All URLs
	 * in the array share one server entry and one set of credentials.
	 */
	public PeerBuilder setIceServer(JSONArray iceUrls, String iceUsername, String iceCredential) {
		List<String> list = new ArrayList<>();

		for (int i = 0; i < iceUrls.length(); ++i) {
			try {
				list.add(iceUrls.getString(i));
			} catch (JSONException e) {
				logger.error("setIceServer with JSONArray", "error", e);
			}
		}

		if (list.size() > 0) {
			final PeerConnection.IceServer.Builder iceBuilder =
				PeerConnection.IceServer.builder(list);

			if (iceCredential != null && iceUsername != null) {
				iceBuilder.setPassword(iceCredential).setUsername(iceUsername);
			}

			this.iceServers.add(iceBuilder.createIceServer());
		}

		return this;
	}

	public PeerBuilder setIdentifier(String identifier) {
		this.identifier = identifier;
		return this;
	}

	public PeerBuilder setOfferSessionDesciption(String offerSessionDescription) {
		this.offerSessionDescription = offerSessionDescription;
		return this;
	}

	public PeerBuilder setRemoteRenderer(VideoDisplay renderer) {
		this.remoteRenderer = renderer;
		return this;
	}

	public PeerBuilder setSessionDescriptionListener(SessionDescriptionListener listener) {
		this.listener = listener;
		return this;
	}

}
