/*
 * Checks that RemoteListenerHandler's notify methods reach a listener in another process. Remote
 * acts as the client's binder seen from the service side. Stub.asInterface wraps it in a Proxy,
 * and its onTransact copies the request Parcel through bytes before handing it to the Client stub,
 * which records each callback's name and arguments. event() builds a fully populated
 * SCClientEvent, and assertEvent checks every field after the round trip. Setting dead makes
 * Remote throw DeadObjectException, so it acts like a listener whose process has gone.
 */
package io.torberen.torberen_android_framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Events that the service's RemoteListenerHandler sends reach a listener in another process through
 * AIDLTorberenListenerInterface's Proxy and Stub, and a listener whose process is gone is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteListenerHandlerTest {

    /** The listener in the client process; it records each callback with its arguments. */
    static class Client extends AIDLTorberenListenerInterface.Stub {
        final List<List<Object>> received = new ArrayList<>();

        private void record(String method, Object... args) {
            // The arguments are copied into a mutable list so the method name can go first, giving
            // entries that compare equal to Arrays.asList(name, args...).
            List<Object> call = new ArrayList<>(Arrays.asList(args));
            call.add(0, method);
            received.add(call);
        }

        @Override public void onCreated(SCClientEvent state) { record("onCreated", state); }
        @Override public void onAnswer(SCClientEvent state) { record("onAnswer", state); }
        @Override public void onHangup(SCClientEvent state) { record("onHangup", state); }
        @Override public void onTime(SCClientEvent state) { record("onTime", state); }
        @Override public void onInternetDown(SCClientEvent state) { record("onInternetDown", state); }
        @Override public void onInternetUP(SCClientEvent state) { record("onInternetUP", state); }
        @Override public void onAudioOutputChange(SCClientEvent state) { record("onAudioOutputChange", state); }
        @Override public void onError(int errorcode, String detail) { record("onError", errorcode, detail); }
        @Override public void onHeld(SCClientEvent state) { record("onHeld", state); }
        @Override public void onUnheld(SCClientEvent state) { record("onUnheld", state); }
        @Override public void onCallInfo(SCClientEvent state) { record("onCallInfo", state); }
        @Override public void onUnhook(SCClientEvent state) { record("onUnhook", state); }
        @Override public void onAgentConnected(String mail) { record("onAgentConnected", mail); }
        @Override public void onMessageSuccessSending(int id, String message, String info) { record("onMessageSuccessSending", id, message, info); }
        @Override public void onChannelInfoMessage(String callID, String message, int id) { record("onChannelInfoMessage", callID, message, id); }
        @Override public void onLocalVideoInfo(SCClientEvent event) { record("onLocalVideoInfo", event); }
        @Override public void onRemoteVideoInfo(SCClientEvent event) { record("onRemoteVideoInfo", event); }
        @Override public void onRinging(SCClientEvent event) { record("onRinging", event); }
        @Override public void onUpdateUI(SCClientEvent event) { record("onUpdateUI", event); }
        @Override public void onCallActivityCreate() { record("onCallActivityCreate"); }
        @Override public void onCallActivityDestroy() { record("onCallActivityDestroy"); }
    }

    /**
     * The client's binder as the service process sees it: no local interface (so asInterface
     * gives a Proxy), the request crosses as bytes, and once the client process is gone every
     * call fails the way binder reports it.
     */
    static class Remote extends Binder {
        final Client client = new Client();
        /**
         * Once dead is set, every later transaction throws DeadObjectException.
         */
        boolean dead = false;
        int transactions = 0;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The counter rises before the dead check, so failed attempts are counted too; the
            // drop test uses this to see how many calls the handler tried.
            transactions++;
            if (dead) throw new DeadObjectException();
            // Marshalling to bytes and unmarshalling into a new Parcel forces full serialization,
            // so any field SCClientEvent does not write is lost here as it would be across
            // processes.
            byte[] bytes = data.marshall();
            Parcel copy = Parcel.obtain();
            try {
                copy.unmarshall(bytes, 0, bytes.length);
                // transact on the Client stub runs its onTransact, which reads the arguments and
                // calls the matching Client method.
                return client.transact(code, copy, reply, flags);
            } finally {
                // The copy is recycled in finally, so it is returned even when the client throws.
                copy.recycle();
            }
        }
    }

    private static SCClientEvent event() {
        SCClientEvent event = new SCClientEvent("message");
        event.speaker = true;
        event.connected = true;
        // Non-default values such as true and 3 are used so a field lost in transit cannot pass by
        // its default; mute and the remote video info are left at their defaults to check that
        // false and null survive too.
        event.audioOutputCount = 3;
        event.call = new SCCall("identifier");
        event.call.callID = "call-1";
        event.call.currentCallState = "STATE_CONNECTED";
        event.call.startedTime = 1234L;
        event.call.localVideoInfo = new VideoInfo(true, false, "front");
        // An Intent with an extra checks that a nested Parcelable crosses intact.
        event.intent = new Intent("action").putExtra("key", "value");
        return event;
    }

    private static void assertEvent(Object received) {
        SCClientEvent event = (SCClientEvent) received;
        assertEquals("message", event.message);
        assertTrue(event.isSpeaker());
        assertEquals(false, event.isMute());
        assertTrue(event.isConnected());
        assertEquals(3, event.getAudioOutputCount());
        assertEquals("identifier", event.getCall().getCallIdentifier());
        assertEquals("call-1", event.getCall().getCallID());
        assertEquals("STATE_CONNECTED", event.getCall().getCurrentCallState());
        assertEquals(1234L, event.getCall().getStartedTime());
        assertTrue(event.getCall().getLocalVideoInfo().isSetup());
        assertEquals("front", event.getCall().getLocalVideoInfo().getVideoType());
        assertNull(event.getCall().getRemoteVideoInfo());
        assertEquals("action", event.intent.getAction());
        assertEquals("value", event.intent.getStringExtra("key"));
    }

    @Test
    public void everyEventReachesTheListenerIntact() throws Exception {
        Remote remote = new Remote();
        RemoteListenerHandler handler = new RemoteListenerHandler();
        handler.addListener(AIDLTorberenListenerInterface.Stub.asInterface(remote));

        handler.notifyCreated(event());
        handler.notifyTime(event());
        handler.notifyUnhook(event());
        handler.notifyRinging(event());
        handler.notifyAnswer(event());
        handler.notifyHangup(event());
        handler.notifyLocalVideoInfo(event());
        handler.notifyRemoteVideoInfo(event());
        handler.notifyHeld(event());
        handler.notifyUnheld(event());
        handler.notifyInternetUp(event());
        handler.notifyInternetDown(event());
        handler.notifyUpdateUI(event());
        handler.notifyAudioOutputChange(event());
        handler.notifyAgentConnected("agent&ampexample.com");
        handler.notifyCallActivityCreate();
        handler.notifyCallActivityDestroy();
        handler.notifyChannelInfoMessage("call-1", "{\"a\":1}", 1);

        List<List<Object>> received = remote.client.received;
        String[] eventMethods = {"onCreated", "onTime", "onUnhook", "onRinging", "onAnswer", "onHangup",
                "onLocalVideoInfo", "onRemoteVideoInfo", "onHeld", "onUnheld", "onInternetUP",
                "onInternetDown", "onUpdateUI", "onAudioOutputChange"};
        // 14 event callbacks plus 4 with other arguments gives 18 entries, in the order the notify
        // methods were called.
        assertEquals(eventMethods.length + 4, received.size());
        for (int i = 0; i < eventMethods.length; i++) {
            assertEquals(eventMethods[i], received.get(i).get(0));
            assertEvent(received.get(i).get(1));
        }
        int i = eventMethods.length;
        assertEquals(Arrays.asList("onAgentConnected", "agent&ampexample.com"), received.get(i));
        assertEquals(Arrays.asList("onCallActivityCreate"), received.get(i + 1));
        assertEquals(Arrays.asList("onCallActivityDestroy"), received.get(i + 2));
        assertEquals(Arrays.asList("onChannelInfoMessage", "call-1", "{\"a\":1}", 1), received.get(i + 3));
    }

    /** The service sends these through the interface itself, with no RemoteListenerHandler method. */
    @Test
    public void callbacksWithoutNotifyMethodCrossToo() throws Exception {
        Remote remote = new Remote();
        AIDLTorberenListenerInterface proxy = AIDLTorberenListenerInterface.Stub.asInterface(remote);

        // These go straight through the Proxy, including a null info string and a null event for
        // onHangup, which must arrive as null.
        proxy.onError(-32000, "Authentication Required");
        proxy.onMessageSuccessSending(7, "hello", null);
        proxy.onCallInfo(event());
        proxy.onHangup(null);

        List<List<Object>> received = remote.client.received;
        assertEquals(Arrays.asList("onError", -32000, "Authentication Required"), received.get(0));
        assertEquals(Arrays.asList("onMessageSuccessSending", 7, "hello", null), received.get(1));
        assertEquals("onCallInfo", received.get(2).get(0));
        assertEvent(received.get(2).get(1));
        assertEquals(Arrays.asList("onHangup", null), received.get(3));
    }

    @Test
    public void aListenerThatDiesIsDroppedAndTheOthersStillGetEvents() {
        Remote dying = new Remote();
        Remote alive = new Remote();
        RemoteListenerHandler handler = new RemoteListenerHandler();
        handler.addListener(AIDLTorberenListenerInterface.Stub.asInterface(dying));
        handler.addListener(AIDLTorberenListenerInterface.Stub.asInterface(alive));

        handler.notifyTime(event());
        // The second notifyTime fails on dying with DeadObjectException; the handler must drop
        // that listener, so dying ends with 1 received call and 2 transactions while alive
        // receives all 4, the last one onCallActivityDestroy.
        dying.dead = true;
        handler.notifyTime(event());
        handler.notifyHangup(event());
        handler.notifyCallActivityDestroy();

        assertEquals(1, dying.client.received.size());
        assertEquals(2, dying.transactions);
        assertEquals(4, alive.client.received.size());
        assertEquals("onCallActivityDestroy", alive.client.received.get(3).get(0));
    }
}
