/*
 * Turns two system broadcasts into listener callbacks. Headset connection changes become connected
 * or disconnected calls, and a SCO audio state of disconnected gets its own call. The receiver
 * registers for both actions as it is built. unregister removes it and drops the listener, so a
 * broadcast delivered afterwards is ignored.
 */
package io.torberen.torberen_android_framework.Audio;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import io.torberen.torberen_android_framework.Utils.ClassLogger;

/**
 * Registers itself in the constructor. unregister must be called exactly once, because
 * unregistering an unregistered receiver throws IllegalArgumentException.
 */
class BluetoothHeadsetBroadcastReceiver extends BroadcastReceiver {
    interface BluetoothHeadsetListener {
        void bluetoothHeadsetConnected();
        void bluetoothHeadsetDisconnected();
        void bluetoothScoAudioStateDisconnected();
    }

    private final ClassLogger logger = new ClassLogger("BluetoothHeadsetBroadcastReceiver");
    /**
     * Null once unregister has run, which onReceive checks before every dispatch.
     */
    private BluetoothHeadsetListener listener;

    BluetoothHeadsetBroadcastReceiver(Context context, BluetoothHeadsetListener listener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(this, filter);
        this.listener = listener;
    }

    void unregister(Context context) {
        context.unregisterReceiver(this);
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) return;
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            // A missing extra reads as -1, which matches no state, so nothing is called.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            logger.debug("onreceive", "Bluetooth headset state " + state);
            // The intermediate CONNECTING and DISCONNECTING states are ignored.
            if (state == BluetoothProfile.STATE_CONNECTED) listener.bluetoothHeadsetConnected();
            else if (state == BluetoothProfile.STATE_DISCONNECTED) listener.bluetoothHeadsetDisconnected();
        } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            logger.debug("onreceive", "Bluetooth SCO state " + state);
            // Only the disconnected SCO state is reported; every other SCO state is logged and
            // dropped.
            if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) listener.bluetoothScoAudioStateDisconnected();
        }
    }
}
