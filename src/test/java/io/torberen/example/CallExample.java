/*
 * Runs the documented end-to-end flow against the stub servers under Robolectric. It registers an
 * event listener, places a call to a business id the stubs know, and waits for the call to connect
 * or end. It then hangs up through a separate client and rates the last call. The two volatile
 * flags are written from the SDK's callbacks and read by the polling waits, which is how the test
 * thread learns of progress.
 */
package io.torberen.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import io.torberen.torberen_android_framework.Host;
import io.torberen.torberen_android_framework.SCCall;
import io.torberen.torberen_android_framework.SCClient;
import io.torberen.torberen_android_framework.Torberen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

/**
 * The SDK's example (README): calls a business id that the stub servers know, prints the events,
 * hangs up once the call is connected, and rates the call. Host plays Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    private volatile boolean connected;
    private volatile boolean ended;

    @Test
    public void callABusiness() throws Exception {
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's application starts without runtime permissions, so the audio permission is
        // granted before any call is placed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Torberen torberen = Torberen.getInstance();
        torberen.addEventListener(app, new Torberen.torberenCallEvent() {
            public void onStart(SCCall call) { System.out.println("event: start"); }
            public void onCallRing(SCCall call) { System.out.println("event: ringing"); }
            public void onCallStart(SCCall call) { System.out.println("event: call started"); connected = true; }
            public void onTime(SCCall call, int time) { System.out.println("event: timer " + time); }
            public void onCallEnd(SCCall call) { System.out.println("event: call ended"); ended = true; }
            public void onUIStart(SCCall call) { System.out.println("event: call screen shown"); }
            public void onUIEnd(SCCall call) { System.out.println("event: call screen closed"); }
            // An error also sets ended, so the waits below stop early instead of running out their
            // timeouts.
            public void onError(SCCall call, String error) { System.out.println("event: error " + error); ended = true; }
            public void onEnd(SCCall call) { System.out.println("event: end"); }
        });
        System.out.println("calling " + StubServers.OPEN_BID);
        torberen.launchCall(app, StubServers.OPEN_BID, null);
        // Fails only if neither flag is set within 20 s. A call that ended without connecting
        // passes this check, and the rest of the flow still runs.
        if (!Host.waitFor(() -> connected || ended, 20000)) {
            throw new AssertionError("the call did not connect");
        }
        // Hangs up through an SCClient rather than through the Torberen instance. The client is
        // first given up to 5 s to report itself connected.
        SCClient client = torberen.createClient(app, null);
        client.connect();
        Host.waitFor(client::isClientConnected, 5000);
        System.out.println("hanging up");
        client.hangup();
        Host.waitFor(() -> ended, 10000);
        Host.pump();
        // The boolean result is only printed. The server's verdict on the rating comes later,
        // through the RequestResult callbacks.
        boolean sent = torberen.rateLastCall(app, 5, new Torberen.RequestResult() {
            public void onSuccess(String id) { System.out.println("rating accepted"); }
            public void onError(String message, Throwable error) { System.out.println("rating refused: " + message); }
        });
        System.out.println("rateLastCall: " + sent);
        // A condition that never holds turns waitFor into a 1.5 s pause. This leaves time for the
        // rating's answer to be printed before the service is stopped.
        Host.waitFor(() -> false, 1500);
        Host.stopService();
    }
}
