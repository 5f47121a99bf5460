/*
 * Funnels WebRTC's four SdpObserver callbacks into one callback. Success passes a null error and,
 * for create, the description. Failures pass the library's message, or the callback's name when
 * that message is null. With a null callback every result is dropped.
 */
package io.torberen.torberen_android_framework.PeerConnection;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

class SdpObserverAdapter implements SdpObserver
{
    private SessionDescriptionCallback callback;

    SdpObserverAdapter(SessionDescriptionCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        notifyResult(null, sessionDescription);
    }

    @Override
    public void onSetSuccess() {
        notifyResult(null, null);
    }

    @Override
    public void onCreateFailure(String s) {
        notifyResult(s == null ? "onCreateFailure" : s, null);
    }

    @Override
    public void onSetFailure(String s) {
        notifyResult(s == null ? "onSetFailure" : s, null);
    }

    private void notifyResult(String error, SessionDescription sessionDescription)
    {
        if (callback != null)
            callback.onResult(error, sessionDescription);
    }

    interface SessionDescriptionCallback
    {
        void onResult(String error, SessionDescription sessionDescription);
    }
}
