/*
 * Client-side facade an app uses to reach the call service that runs in its own package. connect
 * binds by intent action; onServiceConnected then wraps the binder, registers callListener with
 * the service and reports the current call through onConnectionReady. Service events reach
 * callListener, which forwards each one to the app's SCClientListener if one is set. Control
 * methods call the service and turn any failure, including calls made before binding completes,
 * into SCClientException; a few rethrow it unchecked through sneakyThrow. shouldReconnect, set by
 * connect and cleared by disconnect, decides whether a lost service is bound again.
 */
package io.torberen.torberen_android_framework;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import io.torberen.torberen_android_framework.PeerConnection.VideoDisplay.VideoDisplay;
import io.torberen.torberen_android_framework.PeerConnection.VideoDisplayType;
import io.torberen.torberen_android_framework.Utils.ClassLogger;
import io.torberen.torberen_android_framework.Utils.Ring;

import org.json.JSONObject;

public final class SCClient implements ServiceConnection {

    private static ClassLogger logger = new ClassLogger("SCClient");
    private Context context = null;
    /**
     * Null until onServiceConnected and again after the connection is lost. A control method that
     * uses it while null hits a NullPointerException, which its catch turns into
     * SCClientException.
     */
    private AIDLTorberenServiceInterface service = null;
    /**
     * True from onServiceConnected until the service disconnects or the binding dies; connect and
     * disconnect do not change it.
     */
    private boolean clientConnected = false;
    /**
     * Set by connect and cleared by disconnect; onServiceDisconnected rebinds only while it is
     * true.
     */
    private boolean shouldReconnect = false;

    public static final String STATE_CREATED = "STATE_CREATED";
    public static final String STATE_TERMINATED = "STATE_TERMINATED";
    public static final String STATE_RECONNECT = "STATE_RECONNECT";
    public static final String STATE_CONNECTED = "STATE_CONNECTED";


    public SCClient(Context ctx) {
        this.context = ctx;
    }

    public SCClient(Context ctx, SCClientListener listener) {
        this.context = ctx;
        this.listener = listener;
    }

    public SCClient(Context ctx, boolean disablevideo) {
        this.context = ctx;
    }

    /**
     * Volatile so that a value written by setListener or release is seen by the callback threads
     * that read it.
     */
    private volatile SCClientListener listener = null;

    /**
     * Records only the last unlockScreen or releaseScreenLock call, not whether the device is
     * actually unlocked.
     */
    private boolean screenUnlocked = false;


    /**
     * Registered with the service in onServiceConnected. Each callback is dropped when no listener
     * is set; it reads the listener once, since release or setListener may clear it meanwhile.
     */
    private final AIDLTorberenListenerInterface.Stub callListener = new AIDLTorberenListenerInterface.Stub() {
        @Override
        public void onCreated(SCClientEvent state) {
            SCClientListener listener = SCClient.this.listener;
            if (listener!= null) {
                listener.onCreated(state);
            }
        }

        @Override
        public void onAnswer(SCClientEvent state) {
            SCClientListener listener = SCClient.this.listener;
            if (listener!= null) {
                listener.onAnswer(state);
            }
        }

        @Override
        public void onHangup(SCClientEvent state) {
            SCClientListener listener = SCClient.this.listener;
            if (listener!= null) {
                listener.onHangup(state);
            }
        }

        @Override
        public void onTime(SCClientEvent state) {
            SCClientListener listener = SCClient.this.listener;

            if (listener!= null) {
                listener.onTime(state);
            }
        }


        @Override
        public void onInternetDown(SCClientEvent state) {
            SCClientListener listener = SCClient.this.listener;

            if (listener!= null) {
                listener.onInternetDown(state);
            }
        }

        @Override
        public void onInternetUP(SCClientEvent state) {
            SCClientListener listener = SCClient.this.listener;

            if (listener!= null) {
                listener.onInternetUP(state);
            }
        }

        @Override
        public void onAudioOutputChange(SCClientEvent state) {
            SCClientListener listener = SCClient.this.listener;

            if (listener!= null) {
                listener.onAudioOutputChange(state);
            }
        }

        @Override
        public void onError(int errorcode, String detail) {
            SCClientListener listener = SCClient.this.listener;
            if (listener!= null) {
                listener.onError(new CallError(errorcode,detail));
            }
        }


        @Override
        public void onHeld(SCClientEvent state) {
            SCClientListener listener = SCClient.this.listener;
            if (listener!= null) {
                listener.onHeld(state);
            }
        }


        @Override
        public void onUnheld(SCClientEvent state) {
            SCClientListener listener = SCClient.this.listener;
            if (listener!= null) {
                listener.onUnheld(state);
            }
        }


        // Call-info updates from the service reuse onConnectionReady, the same callback sent right
        // after binding.
        @Override
        public void onCallInfo(SCClientEvent state) {
            SCClientListener listener = SCClient.this.listener;
            if (listener!= null) {
                listener.onConnectionReady(state);
            }
        }

        @Override
        public void onUnhook(final SCClientEvent state) {
            SCClientListener listener = SCClient.this.listener;
            if (listener!= null) {
                listener.onUnhook(state);
            }
        }

        @Override
        public void onAgentConnected(String mail) {
            SCClientListener listener = SCClient.this.listener;
            if (listener!= null) {
                // Undoes the "&amp" substitution that replaces "@" on the wire.
                if (mail != null)
                    mail = mail.replace("&amp","@");
                listener.onAgentConnected(mail);
            }
        }

        @Override
        public void onMessageSuccessSending(int id, String message, String message_full_info) {

        }

        @Override
        public void onChannelInfoMessage(String callID, String message, int infoType) {
            SCClientListener listener = SCClient.this.listener;
            if (listener!= null) {
                // 1: JSON, 2: plain string, 3: integer
                if (infoType == 1) {
                    listener.onMessage(callID, JSONUtils.createJsonObject(message));

                } else if (infoType == 2) {
                    listener.onMessage(callID, message);

                } else if (infoType == 3) {
                    // parseInt throws NumberFormatException on non-numeric text, and that
                    // exception leaves this callback; any infoType other than 1 to 3 is dropped.
                    listener.onMessage(callID, Integer.parseInt(message));
                }
            }

        }

        @Override
        public void onLocalVideoInfo( SCClientEvent event ) {
            SCClientListener listener = SCClient.this.listener;
            if ( listener != null ) {
                listener.onLocalVideoInfo( event );
            }
        }

        @Override
        public void onRemoteVideoInfo( SCClientEvent event ) {
            SCClientListener listener = SCClient.this.listener;
            if ( listener != null ) {
                listener.onRemoteVideoInfo( event );
            }
        }

        @Override
        public void onRinging( SCClientEvent event ) {
            SCClientListener listener = SCClient.this.listener;
            if ( listener != null ) {
                listener.onRinging( event );
            }
        }

        @Override
        public void onUpdateUI( final SCClientEvent event ) {
            SCClientListener listener = SCClient.this.listener;
            if ( listener != null ) {
                listener.onUpdateUI( event );
            }
        }

        @Override
        public void onCallActivityCreate() {
            SCClientListener listener = SCClient.this.listener;
            if ( listener != null ) {
                listener.onCallActivityCreate();
            }
        }

        @Override
        public void onCallActivityDestroy() {
            SCClientListener listener = SCClient.this.listener;
            if ( listener != null ) {
                listener.onCallActivityDestroy();
            }
        }

    };

    /**
     * Republishes VideoDisplayType's FULL and FILL values under this public class.
     */
    public static class VideoType {
        public static int FULL = VideoDisplayType.FULL;
        public static int FILL = VideoDisplayType.FILL;

    }

    /**
     * Static and routed to the Ring singleton, so ringing works without an instance or a binding.
     */
    public static void startRing( Context ctx, boolean withVibrate, long[] ringTone) {
        Ring.getInstance().startRing(ctx,withVibrate, ringTone);
    }

    public static void stopRing() {
        Ring.getInstance().stopRing();
    }

    /**
     * Any exception, including the NullPointerException from a null service before binding or
     * after loss, is logged and replaced by an SCClientException that does not carry the cause.
     */
    public boolean answer() throws SCClientException {
        try {
            return service.answer();
        } catch (Exception e) {
            logger.error("answer", "client error", e);
            throw new SCClientException("answer","function is not callable now : connection error");
        }
    }

    public void callActivityOnCreate() throws SCClientException {
        try {
            service.callActivityOnCreate();
        } catch (Exception e) {
            logger.error("getConnectedAgent", "client error", e);
            throw new SCClientException("callActivityOnCreate", "function is not callable now : connection error");
        }
    }

    public void callActivityOnDestroy() throws SCClientException {
        try {
            service.callActivityOnDestroy();
        } catch (Exception e) {
            logger.error("getConnectedAgent", "client error", e);
            throw new SCClientException("callActivityOnDestroy", "function is not callable now : connection error");
        }
    }

    /**
     * Flags of 0 omit BIND_AUTO_CREATE, so this binding does not start the service; it connects
     * only once the service is running by other means. setPackage limits the match to a service in
     * this app's own package. shouldReconnect is set first so that a later loss triggers a rebind.
     */
    public void connect() {
        shouldReconnect = true;
        Intent serviceIntent = new Intent("io.torberen.torberen_android_framework.remote_ui_binding");
        serviceIntent.setPackage(context.getPackageName());
        boolean bound = context.bindService( serviceIntent, this, 0 );
        logger.debug("connect",bound ? "connect success": "connect failed");
    }

    /**
     * Clearing shouldReconnect first stops onServiceDisconnected from binding again. unbindService
     * throws IllegalArgumentException if this connection is not currently bound.
     */
    public void disconnect() {
        shouldReconnect = false;
        context.unbindService(this);
    }

    public String getConnectedAgentMail() throws SCClientException {
        try {
            return service.getConnectedAgentMail();
        } catch (Exception e) {
            logger.error("getConnectedAgent", "client error", e);
            throw new SCClientException("getConnectedAgent", "function is not callable now : connection error");
        }
    }

    /**
     * Declares no checked exception, yet sneakyThrow lets it throw SCClientException. A caller
     * that must handle it needs to catch Exception, since the compiler rejects a catch of a
     * checked type the call does not declare.
     */
    public SCClientEvent getCurrentState() {
        try {
            return service.getCallInfo();
        } catch (Exception e) {
            logger.error("getCurrentState", "client error", e);
            throw sneakyThrow(new SCClientException("getCurrentState","function is not callable now : connection error"));
        }
    }

    /**
     * Comes straight from the in-process VertoSignalingHandler singleton rather than through the
     * bound service, and is null when no instance exists.
     */
    public VideoDisplay getLocalVideoRenderer(Context c) {
        logger.info("getVideoRenderer");
        VertoSignalingHandler signaling = VertoSignalingHandler.getInstance();
        if (signaling != null) {
            return signaling.getLocalRenderer(c);

        }
        return null;

    }

    /**
     * Works like getLocalVideoRenderer, with type passed through unchanged.
     */
    public VideoDisplay getRemoteVideoRenderer(Context c, int type) {
        logger.info("getVideoRenderer");
        VertoSignalingHandler signaling = VertoSignalingHandler.getInstance();
        if (signaling != null) {
            return signaling.getRemoteRenderer(c, type);

        }
        return null;

    }

    public void hangup() throws SCClientException {
        try {
            service.hangup();
        } catch (Exception e) {
            logger.error("hangup", "client error", e);
            throw new SCClientException("hangup","function is not callable now : connection error");
        }
    }

    public boolean isClientConnected() {
        return clientConnected;
    }

    public boolean isRingSoundActive() {
        return Ring.getInstance().isRingSoundActive();
    }

    public boolean isScreenUnlocked() {
        return screenUnlocked;
    }

    public boolean isVibrateActive() {
        return Ring.getInstance().isVibrateActive();
    }

    /**
     * Delegates to setMicrophone and returns its result unchanged.
     */
    public boolean mute() throws SCClientException {
        try {
            return service.setMicrophone();
        } catch (Exception e) {
            logger.error("mute", "client error", e);
            throw new SCClientException("mute","function is not callable now : connection error");
        }
    }

   /**
    * Rebuilds a dead binding in four steps: mark it disconnected, unbind the old connection (which
    * clears shouldReconnect), drop the stale interface, then connect, which sets shouldReconnect
    * back to true. When the system calls this, it rebinds whatever shouldReconnect held before.
    */
   @Override
   public void onBindingDied(ComponentName name) {
       clientConnected = false;
       disconnect();
       service = null;
       connect();
   }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        clientConnected = true;
        logger.info("onServiceConnected", "service connected");
        try {
            this.service = AIDLTorberenServiceInterface.Stub.asInterface(service);
            // The listener is registered before the first getCallInfo, so events raised after that
            // snapshot already reach callListener.
            this.service.addListener(callListener);
            if(this.listener!= null) {
                this.listener.onConnectionReady(this.service.getCallInfo());
            }
        } catch (Exception e) {
            // A failure here, including a RemoteException from a dead binder, reaches the app only
            // as onConnectionShutDown.
            logger.error("onServiceConnected", "Connection set up Failed",e);
            if(this.listener != null) {
                this.listener.onConnectionShutDown();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        clientConnected = false;

        if(listener!= null) {
            listener.onConnectionShutDown();
        }
        service = null;
        logger.debug("onServiceDisconnected", "service disconnected");
        if (shouldReconnect) {
            // While shouldReconnect is set, this reuses onBindingDied to unbind and bind again.
            onBindingDied(null);
        }
    }

    public void pauseVideo() {
        try {
            service.pauseVideo();
        } catch (Exception e) {
            logger.error("transfer", "client error", e);
            throw sneakyThrow(new SCClientException("startVideo", "function is not callable now : connection error"));
        }
    }

    /**
     * Drops the context and the listener. Call disconnect first, because connect and disconnect
     * both dereference context.
     */
    public void release() {
        this.context = null;
        this.listener = null;
    }

    public void releaseScreenLock(Activity activity) {
        screenUnlocked = false;
        // API 27 (O_MR1) and later use the Activity setters; older releases clear the equivalent
        // window flags.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            activity.setShowWhenLocked( false);
            activity.setTurnScreenOn( false);
        }
        else
        {
            Window w = activity.getWindow();
            w.clearFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
        }
    }

    /**
     * A thrown exception, including one from a null service or a null message, becomes the
     * connection-error SCClientException. A -1 result, which the service returns for invalid JSON
     * or a failed send, becomes the failed-send one.
     */
    public void sendInfo(String callID, JSONObject message) throws SCClientException {
        int res;
        try {
            res = service.sendChannelInfoMessageForID(callID, message.toString());
        } catch (Exception e) {
            throw new SCClientException("sendInfo", "function is not callable now : connection error");
        }
        if (res == -1)
            throw new SCClientException("sendInfo", "failed to send data to the server");

    }

    /**
     * Works like the other overload, but the service sends to its own current call.
     */
    public void sendInfo(JSONObject message) throws SCClientException {
        int res;
        try {
            res = service.sendChannelInfoMessage(message.toString());
        } catch (Exception e) {
            throw new SCClientException("sendInfo", "function is not callable now : connection error");
        }
        if (res == -1)
            throw new SCClientException("sendInfo", "failed to send data to the server");

    }

    /**
     * Takes effect from the next callback; passing null silences all forwarding.
     */
    public void setListener(SCClientListener listener) {
        this.listener = listener;
    }

    public boolean setSpeaker() throws SCClientException {
        try {
            return service.setSpeaker();
        } catch (Exception e) {
            logger.error("setSpeaker", "client error", e);
            throw new SCClientException("setSpeaker","function is not callable now : connection error");
        }
    }

    /**
     * Unlike most control methods, this one and pauseVideo surface SCClientException unchecked
     * through sneakyThrow.
     */
    public void startVideo() {
        try {
            service.startVideo();
        } catch (Exception e) {
            logger.error("transfer", "client error", e);
            throw sneakyThrow(new SCClientException("startVideo","function is not callable now : connection error"));
        }
    }

    public void switchCamera() throws SCClientException {
        try {
            service.switchCamera();
        } catch (Exception e) {
            logger.error("switchCamera", "client error", e);
            throw new SCClientException("switchCamera","function is not callable now : connection error");
        }
    }

    public void transfer(String destination) throws SCClientException {
        if (destination != null) {
            try {
                // The wire form carries "&amp" in place of "@". A null destination is ignored
                // without any error.
                destination = destination.replace("@","&amp");
                service.transfer(destination);
            } catch (Exception e) {
                logger.error("transfer", "client error", e);
                throw new SCClientException("transfer", "function is not callable now : connection error");
            }
        }
    }

    public void unlockScreen(Activity activity) {
        screenUnlocked = true;
        logger.debug("unlockScreen","unlockScreen");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            activity.setShowWhenLocked( true);
            activity.setTurnScreenOn( true);
            // Keyguard dismissal is requested separately here, with no callback; a null
            // KeyguardManager skips that step.
            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            if(keyguardManager != null)
                keyguardManager.requestDismissKeyguard( activity, null);
        }
        else
        {
            Window w = activity.getWindow();
            // Before API 27, FLAG_DISMISS_KEYGUARD asks the window to dismiss a non-secure
            // keyguard, alongside showing when locked and turning the screen on.
            w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
        }
    }

    public void updateUI() throws SCClientException {
        try {
            service.updateUI();
        } catch (Exception e) {
            logger.error("updateUI", "client error", e);
            throw new SCClientException("updateUI", "function is not callable now : connection error");
        }
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
