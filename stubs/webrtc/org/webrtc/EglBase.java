// Stand-in for the WebRTC library, not the real one: a plain object; no GL context is made.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {};

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
