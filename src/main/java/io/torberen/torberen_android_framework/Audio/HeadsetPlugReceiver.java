/*
 * Turns wired-headset plug broadcasts into calls on a single HeadsetPlugListener. The constructor
 * registers the receiver with the given context, and unregister undoes that and clears the
 * listener, so later broadcasts reach no one. Each valid broadcast fires the plugged or unplugged
 * callback first and then onAudioOutputChange.
 */
package io.torberen.torberen_android_framework.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.torberen.torberen_android_framework.Utils.ClassLogger;

class HeadsetPlugReceiver extends BroadcastReceiver {
    interface HeadsetPlugListener extends AudioOutputChangeListener {
        void onHeadsetPlugged();
        void onHeadsetUnpluged();
    }

    private final ClassLogger logger = new ClassLogger("HeadsetBroadcastReceiver");
    private HeadsetPlugListener listener;

    HeadsetPlugReceiver(Context context, HeadsetPlugListener listener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        // Registration happens before the listener field is set, and onReceive drops events while
        // that field is null.
        context.registerReceiver(this, filter);
        this.listener = listener;
    }

    void unregister(Context context) {
        context.unregisterReceiver(this);
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast replayed on registration tells of no change.
        if (isInitialStickyBroadcast()) return;
        if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
            // A missing "state" extra yields -1.
            int state = intent.getIntExtra("state", -1);

            logger.debug("onreceive", "Headset change");

            // Only the two known states pass. Any other value, including the -1 default, produces
            // no callback at all.
            if (state != 1 && state != 0) return;
            if (listener != null) {
                if (state == 0) listener.onHeadsetUnpluged();
                else if (state == 1) listener.onHeadsetPlugged();
                // This runs after the specific plug callback for both states, so listeners see the
                // routing change it made first.
                listener.onAudioOutputChange();
            }
        }
    }
}
