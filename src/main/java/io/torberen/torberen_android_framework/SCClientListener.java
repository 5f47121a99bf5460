/*
 * Callbacks an app implements to hear from SCClient, which forwards service events through its
 * AIDL listener stub. onConnectionReady fires after binding and again for each call-info update;
 * onConnectionShutDown fires on loss of the service or on failed setup. The three onMessage
 * overloads receive channel messages by type: JSON, plain string or integer.
 */
package io.torberen.torberen_android_framework;

import org.json.JSONObject;

public interface SCClientListener {

    void onCreated( SCClientEvent event );

    void onAnswer( SCClientEvent event );

    void onHangup( SCClientEvent event );

    void onTime( SCClientEvent event );

    void onInternetDown( SCClientEvent event );

    void onInternetUP( SCClientEvent event );

    void onAudioOutputChange( SCClientEvent event );

    void onHeld( SCClientEvent event );

    void onUnheld( SCClientEvent event );

    void onRinging( SCClientEvent event );

    void onAgentConnected(String mail);

    void onUnhook(final SCClientEvent evt);

    void onMessage(String callID, JSONObject message);

    void onMessage(String callID, String message);

    void onMessage(String callID, Integer message);

    void onConnectionReady( SCClientEvent event );

    void onConnectionShutDown();

    void onLocalVideoInfo( SCClientEvent evt );

    void onRemoteVideoInfo( SCClientEvent evt );

    void onError(CallError callError);

    void onUpdateUI( SCClientEvent evt );

    void onCallActivityCreate();

    void onCallActivityDestroy();

}
