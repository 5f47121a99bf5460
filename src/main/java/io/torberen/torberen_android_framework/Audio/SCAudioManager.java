/*
 * Routes call audio on the device and reports routing changes to one AudioManagerListener. Both
 * headset receivers call back into this class. It moves audio to the speakerphone when a headset
 * goes away and opens Bluetooth SCO when a Bluetooth headset appears. startCommunication saves the
 * mute, speakerphone and mode settings, then switches to communication mode with voice-call focus.
 * endCommunication restores those saved values, so the two calls are meant to be paired. release
 * clears the listener, ends communication, stops SCO, unregisters both receivers and drops the
 * context.
 */
package io.torberen.torberen_android_framework.Audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import io.torberen.torberen_android_framework.Utils.ClassLogger;

public class SCAudioManager implements BluetoothHeadsetBroadcastReceiver.BluetoothHeadsetListener, HeadsetPlugReceiver.HeadsetPlugListener {
    public interface AudioManagerListener extends AudioOutputChangeListener {
        void onBluetoothHeadsetHangup();
    }

    private final ClassLogger logger = new ClassLogger("SCAudioManager");

    /**
     * Kept only so release can unregister the receivers with the same context they were registered
     * on.
     */
    private Context context;
    private final AudioManager audioManager;
    private AudioManagerListener listener;
    private final BluetoothHeadsetBroadcastReceiver bluetoothReceiver;
    private final HeadsetPlugReceiver headsetReceiver;

    private boolean inCommunication = false;
    /**
     * The three saved fields are written by startCommunication and read by endCommunication.
     * Before any start they hold the defaults false, false and 0, and endCommunication would set
     * the mode to 0.
     */
    private boolean savedMicrophoneMute;
    private boolean savedSpeakerOn;
    private int savedAudioMode;

    /**
     * True from connectBluetooth until disconnectBluetooth. It decides whether an SCO drop counts
     * as a hangup and whether turning the speaker off re-opens SCO.
     */
    private boolean bluetoothScoActive = false;

    public SCAudioManager(Context context, AudioManagerListener listener) {
        this.context = context;
        this.listener = listener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bluetoothReceiver = new BluetoothHeadsetBroadcastReceiver(context, this);
        headsetReceiver = new HeadsetPlugReceiver(context, this);
        // The count is discarded here.
        countOutput();
    }

    private void connectBluetooth() {
        logger.debug("connectBT");
        bluetoothScoActive = true;
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        // Only connecting notifies the listener. disconnectBluetooth does not.
        if (listener != null) listener.onAudioOutputChange();
    }

    private void disconnectBluetooth() {
        logger.debug("disconnectBT");
        bluetoothScoActive = false;
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }

    @Override
    public void onHeadsetPlugged() {
        logger.debug("onHeadsetPlugged");
    }

    @Override
    public void onHeadsetUnpluged() {
        logger.debug("onHeadsetUnplugged");
        // Losing the wired headset sends audio to the speakerphone. HeadsetPlugReceiver then calls
        // onAudioOutputChange right after this.
        setSpeaker(true);
    }

    @Override
    public void bluetoothHeadsetConnected() {
        connectBluetooth();
    }

    @Override
    public void bluetoothHeadsetDisconnected() {
        disconnectBluetooth();
        // After a Bluetooth headset goes away, SCO is stopped before falling back to the
        // speakerphone.
        setSpeaker(true);
    }

    @Override
    public void bluetoothScoAudioStateDisconnected() {
        // An SCO audio drop is reported as a hangup only while this class has SCO open. Drops
        // after disconnectBluetooth are ignored.
        if (listener != null && bluetoothScoActive) listener.onBluetoothHeadsetHangup();
    }

    public void bluetoothScoConnected() {
        logger.debug("BluetoothScoConnected");
        audioManager.setBluetoothScoOn(true);
    }

    @Override
    public void onAudioOutputChange() {
        if (listener != null) {
            // The recount's result is not passed on, so listeners must query countOutput
            // themselves. Nothing runs at all once the listener is null, for example after
            // release.
            countOutput();
            listener.onAudioOutputChange();
        }
    }

    /**
     * From API 23 onward this counts every output device the system lists. Older versions count
     * the earpiece always, plus a wired headset, plus the speakerphone only if it is on, plus
     * A2DP. For example, with no headsets and the speaker off, the older path returns 1.
     */
    public synchronized int countOutput() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            return devices.length;
        } else {
            int output = 0;

            // Earpiece
            output++;

            // Wired Headset
            if (audioManager.isWiredHeadsetOn()) output++;

            // Speaker
            if (audioManager.isSpeakerphoneOn()) output++;

            // Bluetooth
            if (audioManager.isBluetoothA2dpOn()) output++;

            return output;
        }
    }

    public synchronized void endCommunication() {
        inCommunication = false;
        // SCO opened for the call is closed with it.
        if (bluetoothScoActive) disconnectBluetooth();
        bluetoothScoActive = false;
        audioManager.setMode(savedAudioMode);
        // A null focus listener here matches the null listener used in requestAudioFocus.
        audioManager.abandonAudioFocus(null);
        audioManager.setSpeakerphoneOn(savedSpeakerOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
    }

    public synchronized boolean isInCommunication() {
        return inCommunication;
    }

    public synchronized boolean isMicrophoneMute() {
        return audioManager.isMicrophoneMute();
    }

    public synchronized boolean isSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    public synchronized void release() {
        // The listener is cleared first so no callbacks reach it during or after teardown.
        listener = null;
        endCommunication();
        // This stops SCO even when it was never started.
        disconnectBluetooth();
        bluetoothReceiver.unregister(context);
        headsetReceiver.unregister(context);
        // After this the context is null, so a second release would pass null to unregister.
        context = null;
    }

    public synchronized void setMicrophone(boolean mute) {
        if (mute != audioManager.isMicrophoneMute()) {
            audioManager.setMicrophoneMute(mute);
        }
    }

    public synchronized void setSpeaker(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        // Turning the speaker off during an SCO session re-opens SCO, which also notifies the
        // listener. Turning the speaker on leaves SCO running.
        if (bluetoothScoActive && !on) {
            connectBluetooth();
        }
    }

    public synchronized void startCommunication() {
        // State is captured before anything changes. A second call before endCommunication
        // overwrites these values with the in-call settings.
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        savedSpeakerOn = audioManager.isSpeakerphoneOn();
        savedAudioMode = audioManager.getMode();

        inCommunication = true;

        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

        // Call audio to a Bluetooth headset travels over SCO, so an active A2DP route is switched
        // to SCO.
        if (audioManager.isBluetoothA2dpOn()) {
            connectBluetooth();
        }
    }
}
