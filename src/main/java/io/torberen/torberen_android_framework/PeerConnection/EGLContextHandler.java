/*
 * Lazily creates one process-wide EglBase on the first getEGLBase call and keeps it until release.
 * The next call after release builds a new one.
 */
package io.torberen.torberen_android_framework.PeerConnection;

import org.webrtc.EglBase;

public class EGLContextHandler {

	private static EGLContextHandler instance;
	private final EglBase eglBase;

	private EGLContextHandler() {
		this.eglBase = EglBase.create();
	}

	public static EglBase getEGLBase() {
		if (instance == null) {
			instance = new EGLContextHandler();
		}
		return instance.eglBase;
	}

	public static void release() {
		if (instance != null) {
			instance.destroy();
		}
	}

	void destroy() {
		eglBase.release();
		// Clearing the instance lets a later getEGLBase create a fresh context.
		instance = null;
	}

}
