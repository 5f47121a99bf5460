/*
 * Holds whether a media line receives and sends, and maps that pair to an SDP direction word.
 */
package io.torberen.torberen_android_framework.PeerConnection;

public class Direction {
	final boolean recv, send;

	public Direction(boolean recv, boolean send) {
		this.recv = recv;
		this.send = send;
	}

	public String getDirection() {
		if (recv && send) {
			return "sendrecv";
		}
		if (recv) {
			return "recvonly";
		}
		if (send) {
			return  "sendonly";
		}
		// With neither flag set, the result is the empty string.
		return "";
	}

	public boolean isRecv() {
		return recv;
	}

	public boolean isSend() {
		return send;
	}
}
