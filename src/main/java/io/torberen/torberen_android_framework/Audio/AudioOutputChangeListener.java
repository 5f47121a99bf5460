/*
 * Callback raised when the set of usable audio outputs may have changed.
 */
package io.torberen.torberen_android_framework.Audio;

public interface AudioOutputChangeListener {
    public void onAudioOutputChange();
}
