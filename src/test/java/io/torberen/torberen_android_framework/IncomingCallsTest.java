/*
 * Runs incoming and outgoing call scenarios end to end. Each test has the stub servers place, hang
 * up or record a call, then passes the resulting push map (or its JSONObject form) to the Torberen
 * entry points. It then asserts on the listener and client event names collected by the base class
 * and on the stub's state string for the call leg, such as ringing, active or held. Tests that
 * change shared static settings (CallHandler.callTimeout, stubs.cutPath) put them back in finally
 * blocks, so later tests in the same run see the defaults.
 */
package io.torberen.torberen_android_framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import stubserver.StubServers;

/** Push, incoming and user-to-user calls through Torberen and the call service, against the stub servers. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallsTest extends CallTestBase {

    /** What the stubs' push delivery hands the device for a call they place toward it. */
    private Map<String, String> pushCall(String device) throws Exception {
        // The returned map is what the device would receive; its sessid entry is the key later
        // used to look the leg up on the stub with stubs.call.
        Map<String, String> push = stubs.placeCall(device, "Bob", true, false);
        // Handing the map to receivePushCall starts the incoming flow on the device side, so
        // onCallRing can follow without any further step from the test.
        torberen.receivePushCall(app, push, null);
        return push;
    }

    private Notification foregroundNotification() {
        // Host.service is dereferenced without a null check, so this helper is only valid while
        // the call service is running.
        return shadowOf(Host.service.get()).getLastForegroundNotification();
    }

    @Test
    public void pushCallRingsIsAnsweredFromTheNotificationAndConnects() throws Exception {
        // Vibration must be granted before the push arrives, or the isVibrateActive assertion
        // below has nothing to check.
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        Map<String, String> push = pushCall("device-1");
        // Pending work is pumped before client() is called, so the service started by the push has
        // been processed when the client attaches.
        Host.pump();
        SCClient client = client();
        assertTrue(waitFor("onCallRing"));
        assertTrue(clientEvents.contains("onRinging"));
        // The same sessid names the leg on the stub server, which lets the test compare the
        // device's ringing with the server's own state.
        StubServers.Call call = stubs.call(push.get("sessid"));
        assertEquals("ringing", call.state);

        // the ring and screen helpers a call screen uses on a ringing call
        assertTrue(client.isRingSoundActive());
        assertTrue(client.isVibrateActive());
        // stopRing is static and silences both sound and vibration; startRing with true turns both
        // back on, so the two flags follow every call rather than only the first.
        SCClient.stopRing();
        assertFalse(client.isRingSoundActive() || client.isVibrateActive());
        SCClient.startRing(app, true, null);
        assertTrue(client.isRingSoundActive() && client.isVibrateActive());
        // With the keyguard locked, unlockScreen must set both showWhenLocked and turnScreenOn on
        // the activity, and releaseScreenLock must clear both along with the client's own flag.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        client.unlockScreen(screen);
        assertTrue(client.isScreenUnlocked() && shadowOf(screen).getShowWhenLocked() && shadowOf(screen).getTurnScreenOn());
        client.releaseScreenLock(screen);
        assertFalse(client.isScreenUnlocked() || shadowOf(screen).getShowWhenLocked() || shadowOf(screen).getTurnScreenOn());

        Notification incoming = foregroundNotification();
        // The ringing notification must carry exactly two actions: index 0 answers (used here) and
        // index 1 declines (used by declinedPushCallSendsItsBye).
        assertEquals(2, incoming.actions.length);
        // Tapping the answer action must move the stub leg to active, tell clients onAnswer and
        // stop the ring sound.
        Host.tap(incoming.actions[0].actionIntent);
        assertTrue(waitFor("onCallStart"));
        assertEquals("active", call.state);
        assertTrue(clientEvents.contains("onAnswer"));
        assertFalse(client.isRingSoundActive());
    }

    @Test
    public void declinedPushCallSendsItsBye() throws Exception {
        Map<String, String> push = pushCall("device-2");
        assertTrue(waitFor("onCallRing"));
        Host.tap(foregroundNotification().actions[1].actionIntent);
        assertTrue(waitForEnd());
        // The stub leg only turns ended once the device's bye reaches it, so the state is polled
        // for up to 5000 ms instead of being read once.
        assertTrue(Host.waitFor(() -> "ended".equals(stubs.call(push.get("sessid")).state), 5000));
    }

    /** The caller gave up before the device connected, so no invite comes. */
    @Test
    public void unansweredPushCallEndsAsMissed() throws Exception {
        // A 1000 ms timeout lets the missed-call path finish quickly; the finally block resets the
        // value to 45000 even if an assertion fails.
        CallHandler.callTimeout = 1000;
        try {
            Map<String, String> push = stubs.placeCall("device-3", "Bob", true, false);
            // Hanging up on the stub before the push is handed over means no invite ever reaches
            // the device, which is what turns the call into a missed one.
            stubs.hangup(push.get("sessid"));
            torberen.receivePushCall(app, push, null);
            assertTrue(waitForEnd());
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The match is on the prefix of the notification text, the misscall string then " - "
            // and the caller name; String.valueOf turns a missing content text into the text
            // "null" instead of throwing.
            assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(n ->
                    String.valueOf(shadowOf(n).getContentText()).startsWith(app.getString(R.string.misscall) + " - Bob")));
        } finally {
            CallHandler.callTimeout = 45000;
        }
    }

    @Test
    public void userToUserIncomingCallRingsAndIsAnswered() throws Exception {
        // The same scenario runs twice, first with the Map and then with its JSONObject form; the
        // recorded listener events are cleared at the start of each round.
        for (boolean asJson : new boolean[]{false, true}) {
            events.clear();
            Map<String, String> push = stubs.placeCall("device-4", "Bob", false, false);
            if (asJson) {
                torberen.receiveCall(app, new JSONObject(push), null);
            } else {
                torberen.receiveCall(app, push, null);
            }
            assertTrue(waitFor("onCallRing"));
            SCClient client = client();
            assertTrue(client.answer());
            assertTrue(waitFor("onCallStart"));
            // No sessid is read in this flow, so the leg is taken as the stub's most recently
            // created call.
            StubServers.Call call = lastStubCall();
            assertEquals("active", call.state);
            client.hangup();
            assertTrue(waitForEnd());
            assertTrue(Host.waitFor(() -> "ended".equals(call.state), 5000));
        }
    }

    /** fifoappcall finds no such call (the caller hung up first): the call ends without ringing. */
    @Test
    public void incomingCallThatFifoappcallRefusesIsEnded() throws Exception {
        Map<String, String> push = stubs.placeCall("device-5", "Bob", false, false);
        // The stub's leg is hung up before receiveCall runs, so when the device asks fifoappcall
        // for the call it finds none.
        stubs.hangup(lastStubCall().id);
        torberen.receiveCall(app, push, null);
        // Up to 20000 ms are allowed for the full teardown: the call must start, end and leave the
        // service stopped.
        assertTrue(Host.waitFor(() -> events.contains("onStart") && events.contains("onEnd") && Host.service == null, 20000));
        // it never rang nor started, and the base endCall broadcasts no state 3 (VSH's bye path does)
        assertFalse(events.contains("onCallRing") || events.contains("onCallEnd"));
    }

    /** The answer to fifoappcall breaks off: the call ends. */
    @Test
    public void incomingCallWhoseFifoappcallAnswerBreaksOffIsEnded() throws Exception {
        // With cutPath set, the stub breaks off its answer for that path; the finally block clears
        // it so other tests get full answers.
        stubs.cutPath = "/scripts/webtoapp/php/fifoappcall.php";
        try {
            torberen.receiveCall(app, stubs.placeCall("device-6", "Bob", false, false), null);
            assertTrue(Host.waitFor(() -> events.contains("onEnd") && Host.service == null, 20000));
        } finally {
            stubs.cutPath = null;
        }
    }

    /** Push data as JSON without the keys the Map form may lack too, from a caller named with "&". */
    @Test
    public void incomingCallFromJsonWithoutContextAndVideoRings() throws Exception {
        JSONObject push = new JSONObject(stubs.placeCall("device-7", "Bob & Co", false, false));
        push.remove("context");
        push.remove("video");
        torberen.receiveCall(app, push, null);
        assertTrue(waitFor("onCallRing"));
        assertEquals("ringing", lastStubCall().state);
    }

    /** A listener that removes itself when its call ends; the others still hear the end. */
    @Test
    public void listenerRemovingItselfOnEnd() throws Exception {
        torberen.addEventListener(app, new Torberen.torberenCallEvent() {
            // The listener removes itself while the end is still being dispatched; the
            // waitFor("onEnd") below then shows that the remaining listeners were still notified.
            public void onEnd(SCCall c) { torberen.removeEventListener(app, this); }
            public void onCallEnd(SCCall c) { }
            public void onCallRing(SCCall c) { }
            public void onCallStart(SCCall c) { }
            public void onError(SCCall c, String e) { }
            public void onStart(SCCall c) { }
            public void onTime(SCCall c, int time) { }
            public void onUIEnd(SCCall c) { }
            public void onUIStart(SCCall c) { }
        });
        torberen.launchCall(app, StubServers.OPEN_BID, null);
        assertTrue(waitFor("onCallStart"));
        torberen.disconnect(app);
        assertTrue(waitForEnd());
        assertTrue(waitFor("onEnd"));
    }

    @Test
    public void userToUserOutgoingCallNotifiesTheCallee() throws Exception {
        // Each field set here must reach the callee's notification data on the stub, under the
        // keys checked below.
        Torberen_External_Parameter parameter = new Torberen_External_Parameter();
        parameter.senderName = "Alice";
        parameter.senderBrand = "Acme";
        parameter.torberenContext = "order-42";
        parameter.notificationTittle = "Call";
        parameter.notificationBody = "Alice calls";
        torberen.launchCall(app, StubServers.OPEN_BID, "id-phone-7", parameter);
        assertTrue(Host.waitFor(() -> !stubs.notifications("id-phone-7").isEmpty(), 20000));
        Map<String, String> data = stubs.notifications("id-phone-7").get(0);
        // Sender name and brand arrive Base64-encoded, so they are decoded before comparing; bid,
        // context and notification texts arrive as plain strings.
        assertEquals("Alice", DEFINE.decodeBase64(data.get("name")));
        assertEquals("Acme", DEFINE.decodeBase64(data.get("brandname")));
        assertEquals(StubServers.OPEN_BID, data.get("bid"));
        assertEquals("order-42", data.get("context"));
        assertEquals("Call", data.get("notificationTitle"));
        assertEquals("Alice calls", data.get("notificationBody"));
        assertEquals("outgoing", stubs.call(data.get("sessid")).kind);
        // The service is stopped so the second launch starts from a fresh service rather than
        // joining the first call.
        Host.stopService();

        // With this overload the callee is the last string argument, so the stub records the
        // notification under client-7.
        torberen.launchCall(app, StubServers.OPEN_BID, "demo-app", "client-7", null);
        assertTrue(Host.waitFor(() -> !stubs.notifications("client-7").isEmpty(), 20000));
        data = stubs.notifications("client-7").get(0);
        assertEquals(StubServers.OPEN_BID, data.get("bid"));
        assertEquals("outgoing", stubs.call(data.get("sessid")).kind);
    }

    @Test
    public void relaunchUiWithOnlyModRestoresTheScreen() throws Exception {
        torberen.launchCall(app, StubServers.OPEN_BID, null);
        assertTrue(waitFor("onCallStart"));
        int screens = Host.activities.size();
        // The relaunch intent must carry only the mod extra; starting the service with it must add
        // exactly one activity, a CallActivity, at index screens.
        Intent relaunch = shadowOf(CallNotification.createRelaunchIntent(app)).getSavedIntent();
        assertEquals(Collections.singleton("mod"), relaunch.getExtras().keySet());
        app.startService(relaunch);
        Host.pump();
        assertEquals(screens + 1, Host.activities.size());
        assertTrue(Host.activities.get(screens).get() instanceof CallActivity);
    }

    @Test
    public void disconnectEndsTheCall() throws Exception {
        torberen.launchCall(app, StubServers.OPEN_BID, null);
        assertTrue(waitFor("onCallStart"));
        StubServers.Call call = lastStubCall();
        torberen.disconnect(app);
        assertTrue(waitForEnd());
        assertTrue(Host.waitFor(() -> "ended".equals(call.state), 5000));
    }

    @Test
    public void pushExtraDataIsDecoded() {
        // getPushDataParameter Base64-decodes the TorberenExtraData entry back to the original
        // JSON text, and a null map yields null.
        assertEquals("{\"order\":42}", torberen.getPushDataParameter(Collections.singletonMap("TorberenExtraData", DEFINE.encodeBase64("{\"order\":42}"))));
        assertNull(torberen.getPushDataParameter(null));
    }
}
