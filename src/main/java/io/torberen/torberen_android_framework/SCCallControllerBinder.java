/*
 * Service-side AIDL stub that lets bound clients drive the current call by forwarding each request
 * to a CallHandler. Every method copies the volatile handler into a local and then delegates to
 * it. Once shutdown has cleared the handler, each method throws RemoteException instead, which
 * SCClient reports as a connection error. The two channel-message methods parse the text as JSON
 * before that check, so malformed text returns -1 even after shutdown. Agent mail is translated
 * from its wire form, where "&amp" stands for "@".
 */
package io.torberen.torberen_android_framework;

import android.os.RemoteException;

import org.json.JSONObject;

public class SCCallControllerBinder extends AIDLTorberenServiceInterface.Stub {

    /**
     * Each method reads it once into a local, so a shutdown between the check and the call cannot
     * leave it null.
     */
    private volatile CallHandler callHandler;

    /**
     * The handler given here is the only one this binder ever uses; shutdown can clear it, but
     * nothing sets it again.
     */
    SCCallControllerBinder(CallHandler handler) {
        this.callHandler = handler;
    }

    /**
     * Does not touch the handler itself; it only makes every later call through this binder throw
     * RemoteException.
     */
    void shutdown() {
        this.callHandler = null;
    }

    @Override
    public void addListener(AIDLTorberenListenerInterface guiInterface) throws RemoteException {
        CallHandler callHandler = this.callHandler;
        // Listeners added here receive the handler's events; nothing in this binder removes one.
        if (callHandler != null)
            callHandler.eventDispatcher.addListener(guiInterface);
        else
            throw new RemoteException("Binder is about to Shutdown");

    }

    @Override
    public boolean answer() throws RemoteException {
        CallHandler callHandler = this.callHandler;
        if (callHandler != null)
            return callHandler.answerCall();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public SCClientEvent getCallInfo() throws RemoteException {
        CallHandler callHandler = this.callHandler;
        if (callHandler != null)
            return callHandler.currentCallEvent();
        else
            throw new RemoteException("Binder is about to Shutdown");

    }

    @Override
    public String getConnectedAgentMail() throws RemoteException {
        CallHandler callHandler = this.callHandler;
        String mail = null;
        if (callHandler != null) {
            if (callHandler.agentCall != null && callHandler.agentCall.sessionParameters != null && callHandler.agentCall.sessionParameters.mail != null)
                mail = callHandler.agentCall.sessionParameters.mail.replace("&amp", "@");
        } else
            throw new RemoteException("Binder is about to Shutdown");
        return mail;
    }

    @Override
    public void hangup() throws RemoteException {
        CallHandler callHandler = this.callHandler;
        if (callHandler != null)
            callHandler.declineCall();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public void pauseVideo() throws RemoteException {
        CallHandler callHandler = this.callHandler;
        if (callHandler != null)
            callHandler.pauseLocalVideo();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public int sendChannelInfoMessage(String message) throws RemoteException {
        CallHandler callHandler = this.callHandler;
        int tid;
        JSONObject chnMsg = null;

        // Text that is not valid JSON is not sent: -1, as for a failed send.
        try {
            // JSONObject(String) throws JSONException on text that is not a single JSON object,
            // such as an array or a bare string; catching Exception also covers a null message.
            chnMsg = new JSONObject(message);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        if (callHandler != null)
            tid = callHandler.sendChannelMessage(callHandler.currentCallId, chnMsg);
        else
            throw new RemoteException("Binder is about to Shutdown");
        return tid;

    }

    @Override
    public int sendChannelInfoMessageForID(String callID, String message) throws RemoteException {
        CallHandler callHandler = this.callHandler;
        int tid;

        JSONObject chnMsg = null;
        try {
            chnMsg = new JSONObject(message);

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        if (callHandler != null)
            tid = callHandler.sendChannelMessage(callID, chnMsg);
        else
            throw new RemoteException("Binder is about to Shutdown");
        return tid;

    }

    @Override
    public boolean setMicrophone() throws RemoteException {
        CallHandler callHandler = this.callHandler;
        // Returns whatever toggleMicrophone reports; the binder keeps no microphone state of its
        // own.
        if (callHandler != null)
            return callHandler.toggleMicrophone();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public boolean setSpeaker() throws RemoteException {
        CallHandler callHandler = this.callHandler;
        // Returns whatever toggleSpeaker reports; no speaker state is kept here.
        if (callHandler != null)
            return callHandler.toggleSpeaker();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public void startVideo() throws RemoteException {
        CallHandler callHandler = this.callHandler;
        if (callHandler != null)
            callHandler.startVideo();
        else
            throw new RemoteException("Binder is about to Shutdown");

    }

    @Override
    public void switchCamera() throws RemoteException {
        CallHandler callHandler = this.callHandler;
        if (callHandler != null)
            callHandler.switchCamera();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public void transfer(String destination) throws RemoteException {
        CallHandler callHandler = this.callHandler;
        // The destination arrives already in wire form, because SCClient replaces "@" with "&amp"
        // before calling this.
        if (callHandler != null)
            callHandler.sendTransfer(destination);
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public void updateUI() throws RemoteException {
        CallHandler callHandler = this.callHandler;
        if (callHandler != null)
            callHandler.updateUIProps();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public void callActivityOnCreate() throws RemoteException {
        CallHandler callHandler = this.callHandler;
        // The two activity lifecycle calls only notify the handler; the binder itself does not
        // track whether an activity exists.
        if (callHandler != null)
            callHandler.callActivityOnCreate();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public void callActivityOnDestroy() throws RemoteException {
        CallHandler callHandler = this.callHandler;
        if (callHandler != null)
            callHandler.callActivityOnDestroy();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }
}
