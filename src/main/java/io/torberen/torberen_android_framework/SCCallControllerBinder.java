package io.torberen.torberen_android_framework;

import android.os.RemoteException;

import org.json.JSONObject;

/**
 * Service-side AIDL stub that forwards each call to the CallHandler. Once shutdown has cleared the
 * handler, the guarded methods throw RemoteException rather than dereferencing null.
 */
public class SCCallControllerBinder extends AIDLTorberenServiceInterface.Stub {

    private CallHandler callHandler;

    SCCallControllerBinder(CallHandler handler) {
        this.callHandler = handler;
    }

    /**
     * After this, every method that checks callHandler fails with RemoteException.
     */
    void shutdown() {
        this.callHandler = null;
    }

    @Override
    public void addListener(AIDLTorberenListenerInterface guiInterface) throws RemoteException {
        if (this.callHandler != null)
            callHandler.eventDispatcher.addListener(guiInterface);
        else
            throw new RemoteException("Binder is about to Shutdown");

    }

    @Override
    public boolean answer() throws RemoteException {
        if (this.callHandler != null)
            return callHandler.answerCall();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public SCClientEvent getCallInfo() throws RemoteException {
        if (this.callHandler != null)
            return callHandler.currentCallEvent();
        else
            throw new RemoteException("Binder is about to Shutdown");

    }

    @Override
    public String getConnectedAgentMail() throws RemoteException {
        String mail = null;
        if (this.callHandler != null) {
            if (callHandler.agentCall != null && callHandler.agentCall.sessionParameters != null && callHandler.agentCall.sessionParameters.mail != null)
                mail = callHandler.agentCall.sessionParameters.mail.replace("&amp", "@");
        } else
            throw new RemoteException("Binder is about to Shutdown");
        // Returns null when there is no agent call, no session parameters, or no mail.
        return mail;
    }

    @Override
    public void hangup() throws RemoteException {
        if (this.callHandler != null)
            callHandler.declineCall();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public void pauseVideo() throws RemoteException {
        if (this.callHandler != null)
            callHandler.pauseLocalVideo();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public int sendChannelInfoMessage(String message) throws RemoteException {
        int tid;
        JSONObject chnMsg = null;

        // Text that is not valid JSON is only logged. chnMsg stays null and is still handed to
        // sendChannelMessage.
        try {
            chnMsg = new JSONObject(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.callHandler != null)
            tid = callHandler.sendChannelMessage(this.callHandler.currentCallId, chnMsg);
        else
            throw new RemoteException("Binder is about to Shutdown");
        // SCClient.sendInfo treats -1 from here as a failed send.
        return tid;

    }

    @Override
    public int sendChannelInfoMessageForID(String callID, String message) throws RemoteException {
        int tid;

        JSONObject chnMsg = null;
        try {
            chnMsg = new JSONObject(message);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.callHandler != null)
            tid = callHandler.sendChannelMessage(callID, chnMsg);
        else
            throw new RemoteException("Binder is about to Shutdown");
        return tid;

    }

    @Override
    public boolean setMicrophone() throws RemoteException {
        if (this.callHandler != null)
            return callHandler.toggleMicrophone();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public boolean setSpeaker() throws RemoteException {
        if (this.callHandler != null)
            return callHandler.toggleSpeaker();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public void startVideo() throws RemoteException {
        if (this.callHandler != null)
            this.callHandler.startVideo();
        else
            throw new RemoteException("Binder is about to Shutdown");

    }

    @Override
    public void switchCamera() throws RemoteException {
        if (this.callHandler != null)
            callHandler.switchCamera();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public void transfer(String destination) throws RemoteException {
        if (this.callHandler != null)
            callHandler.sendTransfer(destination);
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public void updateUI() throws RemoteException {
        if (this.callHandler != null)
            callHandler.updateUIProps();
        else
            throw new RemoteException("Binder is about to Shutdown");
    }

    @Override
    public void callActivityOnCreate() {
        callHandler.callActivityOnCreate();
    }

    @Override
    public void callActivityOnDestroy() {
        callHandler.callActivityOnDestroy();
    }
}
