/*
 * Builds a MediaConstraints object by appending mandatory key/value pairs, using ON and OFF as the
 * string values. getConstraints returns the same object each time, so pairs added after it has
 * been fetched also appear in it.
 */
package io.torberen.torberen_android_framework.PeerConnection;

import org.webrtc.MediaConstraints;

public class PeerConstraint {

	public static final String OFF = "false";
	public static final String ON = "true";

	private MediaConstraints constraints = new MediaConstraints();

	private static MediaConstraints.KeyValuePair createKeyValuePair(String key, String value) {
		return new MediaConstraints.KeyValuePair(key, value);
	}

	public PeerConstraint() {
	}

	/**
	 * A repeated key is appended as another pair, not replaced.
	 */
	public PeerConstraint addMandatory(String key, String value) {
		this.constraints.mandatory.add(createKeyValuePair(key, value));
		return this;
	}

	public MediaConstraints getConstraints() {
		return constraints;
	}
}
