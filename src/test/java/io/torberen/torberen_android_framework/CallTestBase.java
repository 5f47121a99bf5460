/*
 * Shared fixture for call tests. Before each test it starts the stub servers, grants the
 * microphone, and builds a new Torberen whose listener appends each callback's name to events.
 * Tests poll that list through waitFor and waitForEnd, which pump Host until the name appears or
 * the time runs out. client() binds an SCClient whose listener writes to clientEvents in the same
 * way. Teardown destroys the service and screens through Host and drops the listener, so nothing
 * carries over to the next test.
 */
package io.torberen.torberen_android_framework;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServers;

/** Starts the stub servers and records what Torberen's listeners and a bound SCClient hear. */
public abstract class CallTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the SDK's callbacks can append from its own threads while the test
     * thread reads the list with contains.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final List<String> clientEvents = Collections.synchronizedList(new ArrayList<>());
    StubServers stubs;
    Torberen torberen;

    @Before
    public void startStubs() {
        stubs = StubServers.start();
        // Granted so that launchCall passes its microphone check; a test can deny it again
        // afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // releaseInstance runs before getInstance so each test gets a new singleton, without the
        // UI settings an earlier test changed.
        Torberen.releaseInstance();
        torberen = Torberen.getInstance();
        torberen.addEventListener(app, new Torberen.torberenCallEvent() {
            public void onCallEnd(SCCall c) { events.add("onCallEnd"); }
            public void onCallRing(SCCall c) { events.add("onCallRing"); }
            public void onCallStart(SCCall c) { events.add("onCallStart"); }
            public void onEnd(SCCall c) { events.add("onEnd"); }
            // The message is kept after "onError:" so that tests can match on its text.
            public void onError(SCCall c, String e) { events.add("onError:" + e); }
            public void onStart(SCCall c) { events.add("onStart"); }
            // The time argument is dropped; tests only need to know that a tick happened.
            public void onTime(SCCall c, int time) { events.add("onTime"); }
            public void onUIEnd(SCCall c) { events.add("onUIEnd"); }
            public void onUIStart(SCCall c) { events.add("onUIStart"); }
        });
    }

    @After
    public void stopService() {
        Host.stopService();
        torberen.removeAllEventListener(app);
    }

    boolean waitFor(String event) {
        return Host.waitFor(() -> events.contains(event), 20000);
    }

    boolean waitForEnd() {
        // An end needs both the listener's event and Host having destroyed the service, so a test
        // also knows no service is left running.
        return Host.waitFor(() -> events.contains("onCallEnd") && Host.service == null, 10000);
    }

    StubServers.Call lastStubCall() {
        // The newest call is the last one in stubs.calls(); this throws if no call has been placed
        // yet.
        return stubs.calls().get(stubs.calls().size() - 1);
    }

    /** A client bound to the running service, recording its events. */
    SCClient client() {
        // Every callback, including all three onMessage overloads, records its name, and the
        // message callbacks also append the payload.
        SCClient client = torberen.createClient(app, new SCClientListener() {
            public void onCreated(SCClientEvent e) { clientEvents.add("onCreated"); }
            public void onAnswer(SCClientEvent e) { clientEvents.add("onAnswer"); }
            public void onHangup(SCClientEvent e) { clientEvents.add("onHangup"); }
            public void onTime(SCClientEvent e) { clientEvents.add("onTime"); }
            public void onInternetDown(SCClientEvent e) { clientEvents.add("onInternetDown"); }
            public void onInternetUP(SCClientEvent e) { clientEvents.add("onInternetUP"); }
            public void onAudioOutputChange(SCClientEvent e) { clientEvents.add("onAudioOutputChange"); }
            public void onHeld(SCClientEvent e) { clientEvents.add("onHeld"); }
            public void onUnheld(SCClientEvent e) { clientEvents.add("onUnheld"); }
            public void onRinging(SCClientEvent e) { clientEvents.add("onRinging"); }
            public void onAgentConnected(String mail) { clientEvents.add("onAgentConnected:" + mail); }
            public void onUnhook(SCClientEvent e) { clientEvents.add("onUnhook"); }
            public void onMessage(String id, JSONObject m) { clientEvents.add("onMessage:" + m); }
            public void onMessage(String id, String m) { clientEvents.add("onMessage:" + m); }
            public void onMessage(String id, Integer m) { clientEvents.add("onMessage:" + m); }
            public void onConnectionReady(SCClientEvent e) { clientEvents.add("onConnectionReady"); }
            public void onConnectionShutDown() { clientEvents.add("onConnectionShutDown"); }
            public void onLocalVideoInfo(SCClientEvent e) { clientEvents.add("onLocalVideoInfo"); }
            public void onRemoteVideoInfo(SCClientEvent e) { clientEvents.add("onRemoteVideoInfo"); }
            public void onError(CallError err) { clientEvents.add("onError"); }
            public void onUpdateUI(SCClientEvent e) { clientEvents.add("onUpdateUI"); }
            public void onCallActivityCreate() { clientEvents.add("onCallActivityCreate"); }
            public void onCallActivityDestroy() { clientEvents.add("onCallActivityDestroy"); }
        });
        client.connect();
        // The result of waitFor is ignored, so the client is returned even if it has not connected
        // within 5 s.
        Host.waitFor(client::isClientConnected, 5000);
        return client;
    }
}
