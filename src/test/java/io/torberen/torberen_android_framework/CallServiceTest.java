/*
 * Drives whole calls through the Torberen singleton and the call service, with Host doing
 * Android's part and the stub servers playing the remote side. Each test launches a call with
 * launchCall and waits on the event names that CallTestBase records. It then checks the stub's
 * record of the call, the service's binder, or the screens Host started. The base class's teardown
 * destroys the service and the screens, so every launch here builds a new service.
 */
package io.torberen.torberen_android_framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServers;

/** A business-id call through Torberen and the call service, against the stub servers. */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest extends CallTestBase {

    @Test
    public void businessCallConnectsIsControlledByAClientAndIsRated() throws Exception {
        Torberen.registerTokenForCallback("demo-app", "callback-token");
        torberen.launchCall(app, StubServers.OPEN_BID, null);
        // onTime after onCallStart shows that the call clock is ticking, not only that the call
        // was answered.
        assertTrue(waitFor("onCallStart"));
        assertTrue(waitFor("onTime"));
        assertTrue(torberen.isTorberenRunning(app));
        StubServers.Call call = lastStubCall();
        assertEquals("active", call.state);
        assertTrue(Host.waitFor(() -> stubs.contexts().getOrDefault(call.logId, "").contains("callback-token"), 5000));

        // A null listener means this client's events are not recorded, unlike the client built by
        // client() in the base class.
        SCClient client = torberen.createClient(app, null);
        client.connect();
        assertTrue(Host.waitFor(client::isClientConnected, 5000));
        assertNotNull(client.getCurrentState().call);
        // mute toggles and returns the new state, so the first call gives true and the second
        // gives false.
        assertTrue(client.mute());
        assertFalse(client.mute());
        // setSpeaker also toggles, but its starting state is not fixed here, so the test only
        // checks that the second result is the opposite of the first.
        boolean speaker = client.setSpeaker();
        assertEquals(!speaker, client.setSpeaker());
        client.sendInfo(new JSONObject().put("note", "hello"));
        assertTrue(Host.waitFor(() -> call.infos.toString().contains("hello"), 5000));
        // a binder client's text that is not JSON is not sent
        AIDLTorberenServiceInterface binder = (AIDLTorberenServiceInterface) Host.service.get().onBind(null);
        // Both the plain send and the send addressed by call id refuse the non-JSON text with -1.
        assertEquals(-1, binder.sendChannelInfoMessage("bye"));
        assertEquals(-1, binder.sendChannelInfoMessageForID(call.id, "bye"));
        client.transfer("agent@agents.example");
        assertTrue(Host.waitFor(() -> call.transfer != null, 5000));

        // After hangup, waitForEnd needs onCallEnd and the destroyed service. isTorberenRunning is
        // then false because Host emptied the list of running services.
        client.hangup();
        assertTrue(waitForEnd());
        assertTrue(Host.waitFor(() -> "ended".equals(call.state), 5000));
        assertFalse(torberen.isTorberenRunning(app));

        // A one-element array lets the anonymous callback store a result that the lambda below can
        // read. Null means no answer yet, so a pending request is told apart from a failed one.
        Boolean[] accepted = new Boolean[1];
        // true means the rating request was started; the stub then stores the rating 4 under the
        // call's logId.
        assertTrue(torberen.rateLastCall(app, 4, new Torberen.RequestResult() {
            public void onSuccess(String id) { accepted[0] = true; }
            public void onError(String message, Throwable error) { accepted[0] = false; }
        }));
        assertTrue(Host.waitFor(() -> accepted[0] != null, 5000));
        assertTrue(accepted[0]);
        assertEquals(Integer.valueOf(4), stubs.ratings().get(call.logId));
    }

    @Test
    public void theAppsUiSettingsDecideWhichScreenStartsAndWhen() throws Exception {
        // With start-on-ready, no screen exists at onStart, and exactly one exists once
        // onCallStart has fired.
        torberen.setStartActivityOnReady(true);
        torberen.launchCall(app, StubServers.OPEN_BID, null);
        assertTrue(waitFor("onStart"));
        assertTrue(Host.activities.isEmpty());
        assertTrue(Host.waitFor(() -> events.contains("onCallStart") && Host.activities.size() == 1, 20000));
        // The service is stopped before the next launch so that Host builds a new one with the new
        // settings.
        Host.stopService();

        torberen.setStartActivityOnReady(false);
        // Neither the default interface nor start-on-ready is set, so the call starts with no
        // screen at all.
        torberen.setUseDefaultInterface(false);
        events.clear();
        torberen.launchCall(app, StubServers.OPEN_BID, null);
        assertTrue(waitFor("onCallStart"));
        assertTrue(Host.activities.isEmpty());
        Host.stopService();

        // An app-supplied UI intent is what gets started, and onUIStart fires for it.
        torberen.setLoadUIIntent(new Intent(app, DemoScreen.class));
        events.clear();
        torberen.launchCall(app, StubServers.OPEN_BID, null);
        assertTrue(waitFor("onUIStart"));
        assertEquals(DemoScreen.class, Host.activities.get(0).get().getClass());
    }

    /** The app's own call screen. */
    public static class DemoScreen extends Activity {
    }

    @Test
    public void remoteByeEndsTheCallAndShutsTheBinder() throws Exception {
        torberen.launchCall(app, StubServers.OPEN_BID, null);
        assertTrue(waitFor("onCallStart"));
        // The binder is taken while the service is alive and is used after the call has ended.
        AIDLTorberenServiceInterface binder = (AIDLTorberenServiceInterface) Host.service.get().onBind(null);
        // The stub ends the call from the remote side.
        stubs.hangup(lastStubCall().id);
        assertTrue(waitForEnd());
        // a call screen created or destroyed after that
        try {
            // Once the call has ended, the binder's screen callbacks throw RemoteException instead
            // of acting.
            binder.callActivityOnCreate();
            fail();
        } catch (RemoteException expected) {
        }
        try {
            binder.callActivityOnDestroy();
            fail();
        } catch (RemoteException expected) {
        }
    }

    @Test
    public void aSocketThatFailsAfterItsLastReconnectEndsTheCallWithAnError() throws Exception {
        torberen.launchCall(app, StubServers.OPEN_BID, null);
        assertTrue(waitFor("onCallStart"));
        VertoSignalingHandler service = Host.service.get();
        // findCall gives the call's socketName, and findCallGroup maps that name to the
        // ChannelState that holds the socket and its reconnect count.
        ChannelState group = service.findCallGroup(service.findCall(lastStubCall().id).socketName);
        group.reconnectAttempts = 5; // as after the fifth reconnect since the socket last opened
        // With the count already at 5, cancelling the socket makes its failure one past the last
        // reconnect. The call then ends with that error and the service is destroyed.
        group.socket.cancel();
        assertTrue(Host.waitFor(() -> events.contains("onError:reached max connection attempt") && Host.service == null, 10000));
    }

    /** A stale id, terminated again, does not end the command added since. */
    @Test
    public void commandTrackerCountsEachCommandOnce() {
        List<Integer> ended = new ArrayList<>();
        // Trace: adding and terminating 1 gives [1]. After 2 is added, terminating 1 again adds
        // nothing. Terminating 2 gives [1, 2].
        CommandTracker tracker = new CommandTracker(ended::add);
        tracker.add(1, "login");
        tracker.terminate(1);
        tracker.add(2, "invite");
        tracker.terminate(1);
        assertEquals(Arrays.asList(1), ended);
        tracker.terminate(2);
        assertEquals(Arrays.asList(1, 2), ended);
    }

    @Test
    public void unknownBusinessEndsInAnError() throws Exception {
        torberen.launchCall(app, "no-such-business", null);
        // The error text is not fixed here; any "onError:" event together with a destroyed service
        // passes.
        assertTrue(Host.waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onError:")) && Host.service == null, 10000));
        assertFalse(events.contains("onCallStart"));
    }

    @Test
    public void noMicrophoneNoCall() {
        // With the microphone denied, launchCall throws at once and never asks Android to start
        // the service.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        try {
            torberen.launchCall(app, StubServers.OPEN_BID, null);
            fail();
        } catch (Torberen.TorberenException expected) {
        }
        assertNull(shadowOf(app).getNextStartedService());
    }
}
