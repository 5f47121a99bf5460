/*
 * Tests how a connected call handles video, audio routing, the microphone, hold and network loss.
 * connectedCall launches a business-id call and waits until the stub leg is active and the
 * service's call has a running timer. Each test then drives the call through the client, through
 * Android broadcasts or through stub events. Private state of PeerFactory and its video input is
 * read by reflection through field(). Outcomes are checked as clientEvents counts, the client's
 * current state and the stub leg's infos and state.
 */
package io.torberen.torberen_android_framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import io.torberen.torberen_android_framework.Audio.SCAudioManager;
import io.torberen.torberen_android_framework.PeerConnection.PeerFactory;
import io.torberen.torberen_android_framework.PeerConnection.VideoDisplay.FillVideoDisplay;
import io.torberen.torberen_android_framework.PeerConnection.VideoDisplay.FullVideoDisplay;
import io.torberen.torberen_android_framework.PeerConnection.VideoDisplay.VideoDisplay;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import okhttp3.WebSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServers;

/** Video, audio routing, hold and reconnection of a running call, against the stub servers. */
@RunWith(RobolectricTestRunner.class)
public class MediaAndNetworkTest extends CallTestBase {

    /** A business-id call, once connected; its leg on the stub server. */
    private StubServers.Call connectedCall(boolean video) throws Exception {
        Torberen_External_Parameter parameter = new Torberen_External_Parameter();
        parameter.video = video;
        // The stub's call count is taken before launching, so the wait can tell this call's leg
        // from an earlier one; the hold test depends on this when it connects a second call.
        int before = stubs.calls().size();
        torberen.launchCall(app, StubServers.OPEN_BID, parameter);
        // A timer other than -1 marks the call as counting time. The service null check comes
        // before findCall so a stopped service fails the condition instead of throwing.
        assertTrue(Host.waitFor(() -> stubs.calls().size() > before && "active".equals(lastStubCall().state)
                && Host.service != null && Host.service.get().findCall(lastStubCall().id).externalParameter.timer != -1, 20000));
        return lastStubCall();
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the runtime class of owner, not its superclasses; a
            // missing field or denied access becomes an AssertionError so the test fails at the
            // lookup.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void videoCallOffersVideoAndItsVideoIsControlled() throws Exception {
        StubServers.Call call = connectedCall(true);
        assertTrue(call.video);
        // A video call's offer must contain a video media section.
        assertTrue(call.offer.contains("m=video"));
        SCClient client = client();

        VideoDisplay local = client.getLocalVideoRenderer(app);
        assertTrue(client.getRemoteVideoRenderer(app, SCClient.VideoType.FULL) instanceof FullVideoDisplay);
        VideoDisplay remote = client.getRemoteVideoRenderer(app, SCClient.VideoType.FILL);
        assertTrue(remote instanceof FillVideoDisplay);
        PeerFactory factory = Host.service.get().peerFactory;
        // Renderers are attached on another thread, so this waits up to 5000 ms until the local
        // renderer is the video input's display and this call's peer holds the FILL renderer, the
        // last one requested.
        assertTrue(Host.waitFor(() -> field(field(factory, "videoInput"), "display") == local
                && field(((Map<?, ?>) field(factory, "peers")).get(call.id), "remoteRenderer") == remote, 5000));

        client.startVideo();
        // Starting video must both raise onLocalVideoInfo and send the stub a video_type info with
        // active true; pausing then sends active false and raises a second event, so the count
        // becomes 2.
        assertTrue(Host.waitFor(() -> clientEvents.contains("onLocalVideoInfo")
                && call.infos.toString().contains("\"type\":\"video_type\",\"active\":true"), 5000));
        assertTrue(client.getCurrentState().call.getLocalVideoInfo().isActive());
        client.pauseVideo();
        assertTrue(Host.waitFor(() -> Collections.frequency(clientEvents, "onLocalVideoInfo") == 2
                && call.infos.toString().contains("\"type\":\"video_type\",\"active\":false"), 5000));
        assertFalse(client.getCurrentState().call.getLocalVideoInfo().isActive());

        // The camera name is captured before switching because switchCamera completes on another
        // thread; the wait passes only once the capturer reports a different name.
        Object capturer = field(field(factory, "videoInput"), "capturer");
        Object camera = field(capturer, "cameraName");
        client.switchCamera();
        assertTrue(Host.waitFor(() -> !camera.equals(field(capturer, "cameraName")), 5000));

        // An info sent from the stub's side marks the remote video active and raises
        // onRemoteVideoInfo.
        stubs.info(call.id, "{\"type\":\"video_type\",\"setup\":true,\"active\":true,\"content\":\"webcam\"}");
        assertTrue(Host.waitFor(() -> clientEvents.contains("onRemoteVideoInfo"), 5000));
        assertTrue(client.getCurrentState().call.getRemoteVideoInfo().isActive());
    }

    @Test
    public void headsetAndBluetoothChangeTheOutputAndScoLossHangsUp() throws Exception {
        connectedCall(false);
        SCClient client = client();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Baseline output count; the call starts off the speaker.
        int outputs = client.getCurrentState().getAudioOutputCount();
        assertFalse(client.getCurrentState().isSpeaker());

        // Android adds the wired output, then tells of the plug
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        // The device is added to the audio manager before the plug broadcast is sent, so the count
        // read after it is outputs + 1.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(Host.waitFor(() -> clientEvents.contains("onAudioOutputChange"), 5000));
        assertEquals(outputs + 1, client.getCurrentState().getAudioOutputCount());
        // After unplugging, output goes to the speaker even though the call did not start there.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(Host.waitFor(() -> Collections.frequency(clientEvents, "onAudioOutputChange") == 2, 5000));
        assertTrue(client.getCurrentState().isSpeaker());

        // A Bluetooth headset connection must turn SCO on and raise the third onAudioOutputChange.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        assertTrue(Host.waitFor(() -> Collections.frequency(clientEvents, "onAudioOutputChange") == 3, 5000));
        assertTrue(audio.isBluetoothScoOn());
        // Losing SCO audio while the call runs must end the call.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        assertTrue(waitForEnd());
        // the call's SCO routing ends with it
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void microphoneTakesTheRequestedState() throws Exception {
        connectedCall(false);
        SCAudioManager manager = Host.service.get().audioManager;
        assertFalse(manager.isMicrophoneMute());
        // Setting mute twice leaves it muted, so setMicrophone sets the requested state instead of
        // toggling it.
        manager.setMicrophone(true);
        assertTrue(manager.isMicrophoneMute());
        manager.setMicrophone(true);
        assertTrue(manager.isMicrophoneMute());
        manager.setMicrophone(false);
        assertFalse(manager.isMicrophoneMute());
    }

    @Test
    public void heldAndUnheldReachClientsAndANewCallHoldsThePreviousOne() throws Exception {
        StubServers.Call first = connectedCall(false);
        SCClient client = client();
        // HELD and UNHELD from the stub must each reach clients and flip the call's held flag.
        stubs.event(first.id, "HELD");
        assertTrue(Host.waitFor(() -> clientEvents.contains("onHeld"), 5000));
        assertTrue(client.getCurrentState().call.isHeld());
        stubs.event(first.id, "UNHELD");
        assertTrue(Host.waitFor(() -> clientEvents.contains("onUnheld"), 5000));
        assertFalse(client.getCurrentState().call.isHeld());

        // Connecting a second call must move the first leg to held on the stub and raise a second
        // onHeld while the new leg stays active; an ACTIVE event for the first leg then raises the
        // second onUnheld.
        StubServers.Call second = connectedCall(false);
        assertTrue(Host.waitFor(() -> "held".equals(first.state) && Collections.frequency(clientEvents, "onHeld") == 2, 5000));
        assertEquals("active", second.state);
        stubs.event(first.id, "ACTIVE");
        assertTrue(Host.waitFor(() -> Collections.frequency(clientEvents, "onUnheld") == 2, 5000));
    }

    /** What Android reports when Wi-Fi, the only network, comes or goes. */
    private void wifi(boolean connected) {
        // The mobile entry is also marked disconnected and the active network is null on loss, so
        // Wi-Fi is the only network the app can see.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setActiveNetworkInfo(connected ? info : null);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // Idling the main looper runs the receivers before wifi returns, which is why the internet
        // events can be asserted right after each call without waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkLossAndRecoveryReattachTheCall() throws Exception {
        // Wi-Fi is reported up before the call starts, so the first wifi(false) is a real loss.
        wifi(true);
        // sticky on Android, so a receiver gets it when it registers
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        StubServers.Call call = connectedCall(false);
        SCClient client = client();
        VertoSignalingHandler service = Host.service.get();
        // The call's socketName selects its ChannelState group, whose socket field is replaced
        // when the connection is rebuilt.
        ChannelState group = service.findCallGroup(service.findCall(call.id).socketName);
        // Two rounds show that reconnection works more than once; the onInternetDown and
        // onInternetUP counts must equal the round number each time.
        for (int round = 1; round <= 2; round++) {
            // The current socket, answer and ready count are saved before the loss so the wait can
            // detect the new ones.
            WebSocket socket = group.socket;
            String answer = call.answer;
            int ready = Collections.frequency(clientEvents, "onConnectionReady");
            wifi(false);
            assertEquals(round, Collections.frequency(clientEvents, "onInternetDown"));
            assertFalse(service.internetConnected);
            wifi(true);
            assertEquals(round, Collections.frequency(clientEvents, "onInternetUP"));
            // Right after Wi-Fi returns, the call reports STATE_RECONNECT; it reaches
            // STATE_CONNECTED only once the new socket has reattached.
            assertEquals(DEFINE.STATE_RECONNECT, client.getCurrentState().call.getCurrentCallState());
            // a new socket logs in with the same sessid; the server attaches the call, the answer
            // goes back and clients hear that the call is connected again
            assertTrue(Host.waitFor(() -> group.socket != socket && !answer.equals(call.answer)
                    && Collections.frequency(clientEvents, "onConnectionReady") > ready, 10000));
            assertEquals(DEFINE.STATE_CONNECTED, client.getCurrentState().call.getCurrentCallState());
        }
    }
}
