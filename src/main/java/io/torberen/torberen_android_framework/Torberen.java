package io.torberen.torberen_android_framework;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import io.torberen.torberen_android_framework.Agent.Agent;
import io.torberen.torberen_android_framework.Agent.TorberenAgent;
import io.torberen.torberen_android_framework.CallUserInterface.CallViewProperties;
import io.torberen.torberen_android_framework.Partner.PartnerActivity;
import io.torberen.torberen_android_framework.Partner.PartnerInterface;
import io.torberen.torberen_android_framework.Utils.ClassLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Single entry point of the SDK. Every call action is an Intent sent to VertoSignalingHandler,
 * with the "mod" extra choosing the action. Call progress comes back as broadcasts on the
 * torberen_broadcast_action action, with an int "state" extra that CallEventReceiver passes on to
 * the registered listeners.
 */
public class Torberen extends TorberenAgent {
    private static Torberen instance = null;

    public static boolean trackError = true;
    private static String callbackToken;
    private static String callbackAppName;

    private class CallEventReceiver extends BroadcastReceiver{
        long callStartTime = 0;
        final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        ScheduledFuture timeUpdateFuture = null;
        /**
         * Runs on the scheduler's own thread, not the main thread, so onTime is called off the UI
         * thread. Only the legacy Torberen_Call_Event listeners receive these periodic ticks.
         */
        Runnable timeUpdateTask = new Runnable(){
            @Override
            public void run() {
                long currentTime = SystemClock.elapsedRealtime();
                // callStartTime holds the "param" extra of the last state 7 broadcast, read on the
                // elapsedRealtime clock. Example: a start of 100000 ms and a current time of
                // 163500 ms give 63 seconds. The division truncates, so each tick reports whole
                // elapsed seconds.
                int time = (int)((currentTime - callStartTime) / 1000);
                for(Torberen_Call_Event listener : callEventListeners) {
                    listener.onTime(time);
                }
            }
        };

        private void dispatchCallEvent(Torberen.Torberen_Call_Event callEvent, int state,String error) {
            // State codes: 0 start, 1 call started, 2 ringing, 3 call ended (also stops the
            // timer), 4 UI shown, 5 end, 6 error with message, 7 timer start (reported as
            // onTime(0)), 8 UI closed.
            switch (state) {
                case 0:
                    callEvent.onStart();
                    break;
                case 1:
                    callEvent.onCallStart();
                    break;
                case 2:
                    callEvent.onCallRing();
                    break;
                case 3:
                    callEvent.onCallEnd();
                    if(timeUpdateFuture != null) {
                        timeUpdateFuture.cancel(true);
                    }
                    timeUpdateFuture = null;
                    break;
                case 4:
                    callEvent.onUIStart();
                    break;
                case 5:
                    callEvent.onEnd();
                    break;
                case 6:
                    callEvent.onError(error);
                    break;
                case 7:
                    callEvent.onTime(0);
                    break;
                case 8:
                    callEvent.onUIEnd();
                    break;
                default:
                    SCLogger.v("RemotesListener", "unknow message");
            }
        }
        private void dispatchTorberenCallEvent(torberenCallEvent callEvent, int state,SCCall call,String error) {
            switch (state) {
                case 0:
                    callEvent.onStart(call);
                    break;
                case 1:
                    callEvent.onCallStart(call);
                    break;
                case 2:
                    callEvent.onCallRing(call);
                    break;
                case 3:
                    callEvent.onCallEnd(call);
                    break;
                case 4:
                    callEvent.onUIStart(call);
                    break;
                case 5:
                    callEvent.onEnd(call);
                    break;
                case 6:
                    callEvent.onError(call,error);
                    break;
                case 7:
                    callEvent.onTime(call,0);
                    break;
                case 8:
                    callEvent.onUIEnd(call);
                    break;
                default:
                    SCLogger.e("RemotesListener", "unknow message");
            }
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // Comparing from the constant side means a null intent or a null action is ignored
            // without a NullPointerException.
            if (!"io.torberen.torberen_android_framework.torberen_broadcast_action".equals(intent != null ? intent.getAction() : null)) {
                return;
            }
            if (callEventListeners == null) {
                return;
            }

            String error = null;
            // A broadcast without a state extra gives -1. That value reaches the default branch of
            // both dispatchers, where it is only logged.
            int state = intent.getIntExtra("state", -1);

            if(state == 7) {
                callStartTime = intent.getLongExtra("param",0);
                if(timeUpdateFuture == null) {
                    // A timer is created only when none exists, so a repeated state 7 just moves
                    // the start time. The first tick comes after 1 second, then one every second
                    // until state 3 cancels it.
                    timeUpdateFuture = scheduler.scheduleAtFixedRate(timeUpdateTask, 1, 1, TimeUnit.SECONDS);
                }
            } else if(state == 6) {
                error = intent.getStringExtra("param");
            } else if(state == 3) {
                if(timeUpdateFuture != null) {
                    timeUpdateFuture.cancel(true);
                }
                // Cleared so that the next state 7 schedules a fresh timer. cancel(true) also
                // interrupts a tick that is running at that moment.
                timeUpdateFuture = null;
            }

            for (final Torberen_Call_Event callEvent : callEventListeners) {
                dispatchCallEvent(callEvent,state,error);
            }
            for (final torberenCallEvent callEvent : torberenCallListeners) {
                // Listeners of the newer interface always receive null as the call from this
                // receiver. Their onTime is reached only through state 7, with 0.
                dispatchTorberenCallEvent(callEvent,state,null,error);
            }
        }
    };
    private CallEventReceiver broadcastReceiver = null;

    private final CallViewProperties callViewProperties = new CallViewProperties();
    private boolean useDefaultInterface = true;
    private boolean startActivityOnReady = false;
    private Intent loadUIIntent = null;
    /**
     getLastCall
     Description : reads the last call stored on the device
     @param context android.content.Context
     @return SCCall the last call, or null if it could not be read
     */
    public SCCall getLastCall(Context context)  {
        byte[] inputBytes = new byte[1024];
        SCCall result = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // Reads the private app file in chunks of 1024 bytes. A missing file, a read error or
            // a parse failure all give null and are only logged.
            try (FileInputStream fis = context.openFileInput("lastTorbeRen")) {
                int read;
                while ((read = fis.read(inputBytes)) != -1) {
                    bos.write(inputBytes, 0, read);
                }
            }
            result = SCCall.fromBytesArray(bos.toByteArray());
        } catch (Exception e){
            SCLogger.e("Torberen","getLastCallFailed");
        }
        return result;
    }
    /**
     * Sends a rating for the last stored call.
     *
     * @param context Android context
     * @param rating the rating to send
     * @param result notified with the outcome of the request
     * @return the value returned by the rating request, false if there is no last call
     * @see RequestResult
     */
    public boolean rateLastCall(Context context, int rating, RequestResult result) {
        SCCall call = getLastCall(context);
        // When no call is stored, false is returned and result is never notified.
        if (call != null) {
            return sendRating(call.callID, rating, result);
        } else {
            return false;
        }
    }

    /**
     * Sends a rating for the given call.
     *
     * @param call the call to rate
     * @param rating the rating to send
     * @param result notified with the outcome of the request
     * @return the value returned by the rating request
     * @see RequestResult
     */
    public boolean rateCall(SCCall call, int rating,RequestResult result) {
        return sendRating(call.callID, rating, result);
    }

    private boolean sendRating(String callID,int rating,RequestResult result) {
        return new TorberenApi().rateCall(Integer.toString(rating), callID, new TorberenApi.RequestCallback() {
            @Override
            public void onResult(String responseBody) {
                // Only a body that is exactly "true" counts as success, and onSuccess then
                // receives null. result may be null, in which case the outcome is dropped.
                if (responseBody.equals("true") && result != null) {
                    result.onSuccess(null);
                } else if (result != null) {
                    result.onError("rejectedByServer",null);
                }
            }

            @Override
            public void onError(String classname, String message,Exception exception) {
                if (result != null) {
                    result.onError(message,exception);
                }
            }

            @Override
            public void onCallable(boolean value) {

            }

            @Override
            public void onSessionParameters(SessionParameters sessionParameters) {

            }
        });
    }
    /**<b>DEPRECATED</b><br>
     CallHystorypermissionStatus
     Description : checks the microphone permission
     @param context android.content.Context
     @return boolean true if the permission is granted or the Android version is older than 6.0, false otherwise
     */
    @Deprecated
    public final boolean CallHystorypermissionStatus(Context context) {
        boolean premissionOK = true;
        // Below API 23 permissions are granted at install, so they always count as granted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                premissionOK = false;
            }
        }
        return premissionOK;
    }

    /**<b>Restricted</b><br>
     askForCallHystoryPermissions
     Description : requests the permission to write the call log if it is denied
     @param activity the current Activity task which is requesting permission
     */
    public final void askForCallHystoryPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(activity.checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
                // Request code 1 is used only for the call log write permission.
                activity.requestPermissions(new String[] {Manifest.permission.WRITE_CALL_LOG},1);
            }
        }
    }

    /**<b>Restricted</b><br>
     askForCallLogPermissions
     Description : requests the permission to read the call log if it is denied
     @param activity the current Activity task which is requesting permission
     */
    public final void askForCallLogPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(activity.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
                // Request code 2 is shared by the call log read, camera and microphone requests. A
                // result handler must look at the permission names, not the code, to tell them
                // apart.
                activity.requestPermissions(new String[] {Manifest.permission.READ_CALL_LOG},2);
            }
        }
    }

    /**<b>Restricted</b><br>
     askForCameraPermissions
     Description : requests the camera permission if it is denied
     @param activity the current Activity task which is requesting permission
     */
    public final void askForCameraPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                activity.requestPermissions(new String[] {Manifest.permission.CAMERA},2);
            }
        }
    }

    /**<b>Restricted</b><br>
     askForPermissions
     Description : since Android 6.0 the microphone permission must be granted at runtime; requests it if it is denied
     @param activity the current Activity task which is requesting permission
     */
    public final void askForPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},2);
            }
        }
    }

    /**<b>Restricted</b><br>
     permissionStatus
     Description : the microphone permission is required to make calls
     @return boolean true if the permission is granted or the Android version is older than 6.0, false otherwise
     */
    public final boolean permissionStatus(Context context) {
        boolean premissionOK = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                premissionOK = false;
            }
        }
        return premissionOK;
    }

    /**
     * Returns true when the camera permission is granted, or when the Android version is older
     * than 6.0.
     */
    public final boolean videoPermissionStatus(Context context) {
        boolean premissionOK = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                premissionOK = false;
            }
        }
        return premissionOK;
    }

    private boolean isServiceRunning(Context context, String serviceClassName){
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // Since Android 8.0 this lists only the caller's own services. That is enough here,
            // because the class looked up is in this package. Any exception is treated as not
            // running.
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(
                Integer.MAX_VALUE);

            for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     buttonIsClosed
     Description : asks the server whether the given business id can currently be called
     @param bidId business id from the admin console
     @param listener receives true if the business id is closed or the request failed
     @see activate
     */
    public final void buttonIsClosed(String bidId,activate listener) {
        new TorberenApi().checkCallable(bidId,new TorberenApi.RequestCallback() {
            @Override
            public void onCallable(boolean result) {
                listener.callback(!result);
            }

            @Override
            public void onResult(String responseBody) {

            }

            @Override
            public void onError(String classname,String message,Exception exception) {
                listener.callback(true);
            }

            @Override
            public void onSessionParameters(SessionParameters sessionParameters) {

            }
        });
    }

    /**
     getPushDataParameter
     Description : reads the extra data of a push notification, if any
     @param  extra data from the Android notification
     @return the decoded extra data, or null if no data is given
     */
    public final String getPushDataParameter(Map extra) {
        if (null != extra) {
            // The extra value must be a String, otherwise the cast throws ClassCastException.
            return DEFINE.decodeBase64((String)extra.get("TorberenExtraData"));
        }
        return null;
    }

    /**
     isTorberenRunning
     Description : tells whether the call service is running
     @param  context Android application Context
     @return true if the VertoSignalingHandler service is running
     */
    public final boolean isTorberenRunning(Context context) {
        return isServiceRunning(context,"io.torberen.torberen_android_framework.VertoSignalingHandler");
    }

    /**
     deviceHasMicrophone
     Description : tells whether the device has a microphone
     @param  context Android application Context
     @return a flag which tells if a microphone is present on the device
     */
    public boolean deviceHasMicrophone(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature("android.hardware.microphone");
    }

    /**
     deviceHasCamera
     Description : tells whether the device has a camera
     @param  context Android application Context
     @return a flag which tells if a camera is present on the device
     */
    public boolean deviceHasCamera(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // "camera.any" counts front and external cameras too, not only a back camera.
        return packageManager.hasSystemFeature("android.hardware.camera.any");
    }

    final void answerCall(Context context) {
        Intent intent = new Intent();

        intent.putExtra("mod", "answer_call");
        startCallService(context,intent);
    }

    final void declineCall(Context context) {
        Intent intent = new Intent();

        intent.putExtra("mod", "decline_call");
        startCallService(context,intent);
    }

    /**
     * The constructor stores itself as the singleton, so getInstance returns this object
     * afterwards.
     */
    private Torberen() {
        new ClassLogger("Torberen");
        instance = this;
    }

    public static Torberen getInstance() {
        if (instance == null) {
            Log.d("torberen","version 2.10.2");
            instance = new Torberen();
        }
        return instance;
    }

    public static void releaseInstance() {
        // Listeners, the receiver and the UI settings belong to the dropped instance. The next
        // getInstance builds an empty one, and the old receiver stays registered unless
        // removeAllEventListener ran first. The callback token and app name are static and survive
        // this.
        instance = null;
    }
    // Copied on write: the receiver and the timer thread iterate snapshots while listeners are
    // added or removed, also from inside a callback.
    private final List<Torberen_Call_Event> callEventListeners = new CopyOnWriteArrayList<>();
    private final List<torberenCallEvent> torberenCallListeners = new CopyOnWriteArrayList<>();

    /**<b>DEPRECATED</b><br>
    addEventListener
     Description : once registered, the events sent by the SDK through a broadcast are passed to the listener
     @param context framework context
     @param listener listener which asks to receive the call events
     */
    @Deprecated
    public final void addEventListener(Context context,Torberen_Call_Event listener) {
        // Duplicates are allowed: adding one listener twice makes it receive every event twice,
        // and each remove call drops only one entry.
        callEventListeners.add(listener);

        // The receiver is registered once, on the first listener of either kind, with the context
        // given at that moment. removeAllEventListener must later be given a context that can
        // unregister this same receiver.
        if (broadcastReceiver == null) {
            broadcastReceiver = new CallEventReceiver();
            IntentFilter intents = new IntentFilter();
            intents.addAction("io.torberen.torberen_android_framework.torberen_broadcast_action");
            registerCallEventReceiver(context, broadcastReceiver, intents);
        }
    }

    private static void registerCallEventReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so only broadcasts sent from
            // inside this app reach it. Apps targeting API 34 or later must pass an export flag,
            // or registration throws.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
    /**
     addEventListener
     Description : once registered, the events sent by the SDK through a broadcast are passed to the listener
     @param context framework context
     @param listener listener which asks to receive the call events
     */
    public final void addEventListener(Context context,torberenCallEvent listener) {
        torberenCallListeners.add(listener);

        if (broadcastReceiver == null) {
            broadcastReceiver = new CallEventReceiver();
            IntentFilter intents = new IntentFilter();
            intents.addAction("io.torberen.torberen_android_framework.torberen_broadcast_action");
            registerCallEventReceiver(context, broadcastReceiver, intents);
        }
    }

    /**
     removeEventListener
     Description : stops passing call events to a listener
     @param context framework context
     @param listener listener previously added
     */
    @Deprecated
    public final void removeEventListener(Context context,Torberen_Call_Event listener) {
        // Removing the last listener keeps the receiver registered. Only removeAllEventListener
        // unregisters it.
        callEventListeners.remove(listener);
    }
    /**
     removeEventListener
     Description : stops passing call events to a listener
     @param context framework context
     @param listener listener previously added
     */
    public final void removeEventListener(Context context,torberenCallEvent listener) {
        torberenCallListeners.remove(listener);
    }
    /**
     removeAllEventListener
     Description : removes all listeners and unregisters the broadcast receiver
     @param context framework context
     */
    public final void removeAllEventListener(Context context) {
        callEventListeners.clear();
        torberenCallListeners.clear();
        if (broadcastReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException if this receiver is not
            // registered on that context.
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver.scheduler.shutdownNow();
        }
        broadcastReceiver = null;
    }

    /**
     reportError
     Description : sends an error report
     @param context framework context
     */
    public void reportError(Context context) {
        new CrashReporter(context).report();
    }

    public interface Torberen_Listener {
        void torberenIdentifierCallBack(String torberenIdentifier);
    }

    public final class TorberenException extends Exception {
        public final String cause;
        public TorberenException() {
            cause = "microphone permission not allowed";
        }
    }

    /**
     startCallService
     Description : starts the call service with the given intent and the user interface settings
     @param context framework context
     @param intent the request for the call service
     */
    private void startCallService(Context context,Intent intent) {
        // Every request to the service carries the current UI settings. The setters therefore
        // affect only requests sent after them, not a call already in progress.
        intent.putExtra("noUserInterface",!useDefaultInterface);
        intent.putExtra("callStartActivityOnReady",startActivityOnReady);
        intent.putExtra("startIntent",loadUIIntent);
        intent.setClass(context, VertoSignalingHandler.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 a service started this way must call startForeground within a few
            // seconds, or the system stops the app.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        SCLogger.d("TORBEREN","Call Service is going to start");
    }

    public final void launchAgentCall(Context context,Agent agent,String destination,Torberen_External_Parameter parameter) throws TorberenException {
        // Only the microphone permission is checked. The exception is thrown before any intent is
        // built, so no call service request is sent.
        if (!this.permissionStatus(context)) {
            throw new TorberenException();
        }
        if (parameter == null ) {
            parameter = new Torberen_External_Parameter(); //can be set as last parameter or ignore
        }
        {
            Intent tmp = new Intent();
            tmp.putExtra("auth",agent.getAuthorisation());
            tmp = parameter.toIntent(tmp);
            // hasExtraParameter is stored as the String "true", not a boolean, and the service
            // must read it that way. Agent calls always go out with video set to false.
            tmp.putExtra("hasExtraParameter","true");
            tmp.putExtra("mod", "AGENTOUTBOUND");
            tmp.putExtra("agent",agent.getAgentInfo().toIntent(null));
            tmp.putExtra("video",false);
            tmp.putExtra("customDestinationNumber",destination);
            this.startCallService(context,tmp);
        }
    }

    public final void connectAgent(Context context, Agent agent, Torberen_External_Parameter parameter) {
        try {
            if (!this.permissionStatus(context)) {
                throw new Torberen.TorberenException();
            }

            if (parameter == null) {
                parameter = new Torberen_External_Parameter(); //can be set as last parameter or ignore
            }
            Intent tmp = new Intent();
            tmp.putExtra("auth",agent.getAuthorisation());
            tmp = parameter.toIntent(tmp);
            tmp.putExtra("hasExtraParameter","true");
            tmp.putExtra("mod", "CONNECTEDAGENT");
            tmp.putExtra("agent",agent.getAgentInfo().toIntent(null));
            tmp.putExtra("agentMail",agent.getAgentMail());
            tmp.putExtra("video",false);
            this.startCallService(context,tmp);
        } catch (Throwable thrown) {
            // connectAgent declares no checked exception, yet a TorberenException from the
            // permission check still escapes through here. Java therefore rejects a catch of
            // TorberenException by name around a call to connectAgent, so callers must catch
            // Exception or Throwable. Runtime errors from the agent or the parameters are rethrown
            // unchanged.
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows a checked exception without declaring it in the caller's throws clause
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable is thrown unchanged.
        // Because T is inferred as RuntimeException at the call site, no throws clause is needed.
        // The method never returns normally; its return type only lets callers write "throw" in
        // front of the call.
        throw (T) thrown;
    }


    /**
     launchCall
     Description : starts a call to the given business id.
     If a token was registered with registerTokenForCallback, it is sent with the call parameters.

     @param context framework context
     @param bid business id to call
     @param parameter optional call parameters
     @see Torberen
     */
    public final void launchCall(Context context, String bid,Torberen_External_Parameter parameter) throws TorberenException {
        if (!this.permissionStatus(context)) {
            throw new TorberenException();
        }

        Intent tmp = new Intent();
        tmp.putExtra("mod", "CALLBID");
        if (parameter == null) {
            parameter = new Torberen_External_Parameter(); //can be set as last parameter or ignore
        }
        // A registered callback token replaces any contact the caller set on the parameter, and it
        // modifies the caller's parameter object itself. Both static values are assigned together
        // by registerTokenForCallback, so they are either both set or both unset.
        if (callbackToken != null && callbackAppName != null) {
            JSONObject contact = new JSONObject();
            parameter.contact = contact;
            JSONUtils.accumulateValue(contact,"token",callbackToken);
            JSONUtils.accumulateValue(contact,"registeredAppName",callbackAppName);
            JSONUtils.accumulateValue(contact,"platform","android");
        }

        tmp = parameter.toIntent(tmp);
        tmp.putExtra("hasExtraParameter","true");
        tmp.putExtra("Bid_id", bid);
        this.startCallService(context,tmp);
    }

    /**
     registerTokenForCallback
     Description : stores the app name and token sent with later calls to a business id, so the user can be called back.
     Call this method before making a calling request.

     @param appName registered application name
     @param token token for the callback
     @see Torberen
     */
    public static void registerTokenForCallback(String appName,String token) {
        // Values are stored only when both are non-null, and they stay set for every later
        // launchCall with a business id, across releaseInstance.
        if (appName != null && token != null) {
            callbackToken = token;
            callbackAppName = appName;
        } else {
            SCLogger.e("registerTokenForCallback","null data provided");
        }
    }

    /**DEPRECATED
     launchCall
     Description : starts a user to user call.

     @param context framework context
     @param bid business id to call
     @param appName application name
     @param torberenIdentifier identifier of the client to call
     @param parameter optional call parameters
     @see Torberen
     */
    public final void launchCall(Context context, String bid,String appName,String torberenIdentifier,Torberen_External_Parameter parameter) throws TorberenException {
        if (!this.permissionStatus(context)) {
            throw new TorberenException();
        }

        Intent tmp = new Intent();
        tmp.putExtra("mod", "USERTOUSERC2C");
        // With a null parameter the service gets neither the parameter extras nor
        // hasExtraParameter, unlike the business id launchCall, which always builds a default.
        if (parameter != null) {
            tmp = parameter.toIntent(tmp);
            tmp.putExtra("hasExtraParameter","true");
        }
        tmp.putExtra("Bid_id", bid);
        tmp.putExtra("appName", appName);
        tmp.putExtra("customClientIdentifier", torberenIdentifier);
        this.startCallService(context,tmp);
    }

    /**DEPRECATED
     launchCall
     Description : starts a user to user call.

     @param context framework context
     @param bid business id to call
     @param torberenIdentifier identifier from SCClient
     @param parameter optional call parameters
     @see Torberen
     */
    public final void launchCall(Context context, String bid,String torberenIdentifier,Torberen_External_Parameter parameter) throws TorberenException {
        if (!this.permissionStatus(context)) {
            throw new TorberenException();
        }
        Intent tmp = new Intent();
        tmp.putExtra("mod", "USERTOUSERC2C");
        if (parameter != null) {
            tmp = parameter.toIntent(tmp);
            tmp.putExtra("hasExtraParameter","true");
        }
        tmp.putExtra("torberenIdentifier", torberenIdentifier);
        tmp.putExtra("Bid_id", bid);
        this.startCallService(context,tmp);
    }

    public interface activate {
        void callback(boolean result);
    };

    /**
     setUserActive
     Description : sets the device as callable or not.

     This method needs an internet connection. The callback receives true if the server responded, false if the request failed.
     *
     @param active Set device as callable or not
     @param token push token of the device
     @param snaplcallId id of the device, may be null
     @param identifier identifier from SCClient, may be null
     @param appName application name
     @param listener async callback with the result
     */
    public void setUserActive(boolean active,String token,String snaplcallId,String identifier,String appName,activate listener) {
        String app = DEFINE.encodeBase64(appName);
        String custom = DEFINE.encodeBase64(identifier);

        RequestBody requestBody = new FormBody.Builder()
                .add("active", active ? "true" : "false")
                .add("token", token)
                .add("app", app)
                .add((custom != null) ? "identifier" : "", (custom != null) ? custom : "")
                .add((snaplcallId != null) ? "id" : "", (snaplcallId != null) ? snaplcallId : "")
                .build();

        Request request = new Request.Builder()
                .url("https://api.callservice.example/mobile/desactive_token")
                .post(requestBody)
                .build();

        Tls12SocketFactory.getNewHttpClient().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        if (listener != null) listener.callback(false);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                        // Any HTTP response, including an error status, reports true; only a
                        // network failure reports false. Both callbacks run on OkHttp's background
                        // thread.
                        if (listener != null) listener.callback(true);
                    }
                });

    }

    public final void disconnect(Context context) {
        Intent intent = new Intent();

        intent.putExtra("mod", "disconnect_call");
        startCallService(context,intent);
    }

    public final void receiveCall(Context context, Map data,Torberen_External_Parameter parameter) throws TorberenException {
        if (!this.permissionStatus(context)) {
            throw new TorberenException();
        }

        Intent tmp = new Intent();
        tmp.putExtra("mod", "USERTOUSERINCOMING");
        if (parameter == null) {
            parameter = new Torberen_External_Parameter(); //can be set as last parameter or ignore
        }
        // The map values must be Strings. Any other type throws ClassCastException straight to the
        // caller, because this overload catches nothing.
        String displayName = DEFINE.decodeBase64((String) data.get("name"));
        String displayBrand = DEFINE.decodeBase64((String) data.get("brandname"));
        String snapcallsession = (String) data.get("sessid");
        String username = (String) data.get("A_Name");
        String bid = (String) data.get("bid");
        String videoCall = (String) data.get("video");
        String torberenContext = (String) data.get("context");
        // Display values already set by the caller take priority over the ones decoded from the
        // push data.
        if (displayName != null && parameter.displayName == null) {
            parameter.displayName = displayName;
        }
        if (displayBrand != null && parameter.displayBrand == null) {
            parameter.displayBrand = displayBrand;
        }
        // Always overwritten, with null when the push data has no "context".
        parameter.torberenContext = torberenContext;
        tmp = parameter.toIntent(tmp);
        tmp.putExtra("hasExtraParameter","true");
        tmp.putExtra("sessid_entrant", snapcallsession);
        tmp.putExtra("A_name", username);
        tmp.putExtra("Bid_id", bid);
        boolean isVideoCall = false;
        // Only the exact string "true" makes a video call. A missing or different value gives an
        // audio call.
        if (videoCall != null && videoCall.equals("true")) {
            isVideoCall = true;
        }
        tmp.putExtra("video", isVideoCall);
        this.startCallService(context,tmp);
    }

    public final void receivePushCall(Context context,Map data,Torberen_External_Parameter parameter) throws TorberenException {
        if (!this.permissionStatus(context)) {
            throw new TorberenException();
        }

        Intent tmp = new Intent();
        tmp.putExtra("mod", "PUSHCALL");
        if (parameter == null) {
            parameter = new Torberen_External_Parameter(); //can be set as last parameter or ignore
        }
        String torberenSession = (String) data.get("sessid");

        PushData pushData = new PushData(torberenSession,data);

        tmp.putExtra("hasExtraParameter","true");

        tmp = parameter.toIntent(tmp);
        tmp = pushData.toIntent(tmp);

        boolean isVideoCall = false;
        // Same rule as receiveCall: video only when the push data holds exactly "true".
        if (pushData.video != null && pushData.video.equals("true")) {
            isVideoCall = true;
        }
        tmp.putExtra("video", isVideoCall);

        this.startCallService(context,tmp);
    }

    public final void receiveCall(Context context,JSONObject data,Torberen_External_Parameter parameter) throws TorberenException {
        if (!this.permissionStatus(context)) {
            throw new TorberenException();
        }

        Intent tmp = new Intent();
        tmp.putExtra("mod", "USERTOUSERINCOMING");
        if (parameter == null) {
            parameter = new Torberen_External_Parameter(); //can be set as last parameter or ignore
        }
        // A missing key gives null, as in the Map overload. Any other failure is only logged: no
        // call is started and the caller is not told.
        try {
            String displayName = DEFINE.decodeBase64((String) data.opt("name"));
            String displayBrand = DEFINE.decodeBase64((String) data.opt("brandname"));
            String snapcallsession = (String) data.opt("sessid");
            String username = (String) data.opt("A_Name");
            String bid = (String) data.opt("bid");
            String videoCall = (String) data.opt("video");
            String torberenContext = (String) data.opt("context");
            if (displayName != null && parameter.displayName == null) {
                parameter.displayName = displayName;
            }
            if (displayBrand != null && parameter.displayBrand == null) {
                parameter.displayBrand = displayBrand;
            }
            parameter.torberenContext = torberenContext;
            tmp = parameter.toIntent(tmp);
            tmp.putExtra("hasExtraParameter","true");
            tmp.putExtra("sessid_entrant", snapcallsession);
            tmp.putExtra("A_name", username);
            tmp.putExtra("Bid_id", bid);
            if ("true".equals(videoCall)) {
                tmp.putExtra("video", true);
            } else {
                tmp.putExtra("video", false);
            }
            this.startCallService(context,tmp);
        } catch(Exception e) {
            SCLogger.e("TORBEREN","error in receiveCall : " + e.getMessage(),e);
        }
    }
    /**<b>Experimental</b><br>
     * createClient is used to create a client to receive direct pstn or partner calls
     * @param ctx Android context
     * @param listener optional listener given to the client
     * @return the SCClient to add call event listener
     * @see SCClientListener
     */
    public SCClient createClient(Context ctx,SCClientListener listener) {
        if (listener != null) {
            return new SCClient(ctx,listener);
        }
        return new SCClient(ctx);
    }

    protected boolean pushCall(String token, String displayName, String torberenIdentifier, String callerNumber,boolean isVideoCall) {
        // Without a handler a push call is reported as not handled.
        if (pushCallHandler != null) {
            return pushCallHandler.handlePushCall(token, displayName, torberenIdentifier, callerNumber,isVideoCall);
        }
        return false;
    }

    private interface PushCallHandler {
        boolean handlePushCall(String dialerId,String displayName,String partnerId,String callId,boolean isVideoCall);
    }
    private PushCallHandler pushCallHandler = null;

    public void sendPartnerCallInvitation(Context context, int accountSid,String contactIdentifiers,PartnerActivity.CallingCardResult completion) {
        PartnerActivity.sendCallingCard(context,accountSid,contactIdentifiers,completion);
    }
    public void sendPartnerCallInvitation(Context context, int accountSid,String brand,String contactIdentifiers,PartnerActivity.CallingCardResult completion) {
        PartnerActivity.sendCallingCard(context,accountSid,brand,contactIdentifiers,completion);
    }
    public void sendPartnerCallInvitation(Context context, int accountSid, String brand, String contactIdentifier, TorberenExternalParameter parameters, PartnerInterface completion) {
        // The agent is created first, and onAgentCreated fires before the calling card is sent. A
        // failed send then reports onError after onAgentCreated.
        this.connectPartnerAgent(context, accountSid, brand, parameters, (error, agent) -> {
            if (agent != null) {
                completion.onAgentCreated(agent);
                sendPartnerCallInvitation(context,accountSid,contactIdentifier,(cardError, sent) -> {
                    if (cardError == null && sent) {
                        completion.onCallingCartSent();
                    } else {
                        completion.onError(cardError);
                    }
                });
            } else {
                completion.onError(error);
            }
        });
    }

    public void sendPartnerCallInvitation(Context context, int accountSid, String brand, String identifier, String contactIdentifier, TorberenExternalParameter parameters, PartnerInterface completion) {
        this.connectPartnerAgent(context, accountSid, brand,identifier, parameters, (error, agent) -> {
            if (agent != null) {
                completion.onAgentCreated(agent);
                // The calling card is sent with identifier in the brand position of the
                // five-argument overload.
                sendPartnerCallInvitation(context,accountSid,identifier,contactIdentifier,(cardError, sent) -> {
                    if (cardError == null && sent) {
                        completion.onCallingCartSent();
                    } else {
                        completion.onError(cardError);
                    }
                });
            } else {
                completion.onError(error);
            }
        });
    }

    public void connectPartnerAgent(Context context, int accountSid, String brand, TorberenExternalParameter parameters, Agent.OnAgentResult completion) {
        PartnerActivity.connectPartnerAgent(context, accountSid,brand,parameters,completion);
    }

    public void connectPartnerAgent(Context context, int accountSid, String brand, String identifier, TorberenExternalParameter parameters, Agent.OnAgentResult completion) {
        PartnerActivity.connectPartnerAgent(context, accountSid,brand,identifier,parameters,completion);
    }

    public void registerUser(String brand,String token,String identifier,String appName,Torberen_Listener listener) {
        String app = DEFINE.encodeBase64(appName);
        String custom = DEFINE.encodeBase64(identifier);

        RequestBody requestBody = new FormBody.Builder()
                .add("token", brand)
                .add("app", app)
                .add((custom != null) ? "identifier" : "", (custom != null) ? custom : "")
                .add((token != null) ? "id" : "", (token != null) ? token : "")
                .build();

        Request request = new Request.Builder()
                .url("https://api.callservice.example/mobile/checkToken")
                .post(requestBody)
                .build();

        Tls12SocketFactory.getNewHttpClient().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        // A failed request gives null, like a body that is not JSON.
                        if (listener != null) listener.torberenIdentifierCallBack(null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body;
                        try {
                            body = response.body().string();
                        } catch (IOException e) {
                            onFailure(call, e);
                            return;
                        }
                        JSONObject jsonObject = JSONUtils.createJsonObject(body);
                        String id = null;
                        if (jsonObject != null) {
                            try {
                                // The listener receives null when the body is not JSON or has no
                                // "id_phone" string.
                                id = jsonObject.getString("id_phone");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (listener != null) listener.torberenIdentifierCallBack(id);
                    }
                });
    }

    public final void restorCallUi(Context context) {
        Intent intent = new Intent();
        intent.putExtra("mod", "RELAUNCHUI");
        startCallService(context,intent);
    }

    public void setStartActivityOnReady(boolean startActivity) {
        this.startActivityOnReady = startActivity;
    }

    public void setLoadUIIntent(Intent startIntent) {
        loadUIIntent = startIntent;
    }

    public void setUseDefaultInterface(boolean isEnable) {
        useDefaultInterface = isEnable;
    }

    /**
     * Always returns the same instance, not a copy.
     */
    public CallViewProperties getCallViewProperties() {
        return callViewProperties;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * onSuccess receives null when it is called after a rating.
     */
    public interface RequestResult {
        void onSuccess(String id);
        void onError(final String message,Throwable error);
    }

    /**
     * Listeners registered through addEventListener receive null as the call argument.
     */
    public interface torberenCallEvent {
        void onCallEnd(SCCall call);

        void onCallRing(SCCall call);

        void onCallStart(SCCall call);

        void onEnd(SCCall call);

        void onError(SCCall call, String error);

        void onStart(SCCall call);

        void onTime(SCCall call, int time);

        void onUIEnd(SCCall call);

        void onUIStart(SCCall call);
    }

    /**
     * onTime is called once per second from a background thread while the call timer runs.
     */
    public interface Torberen_Call_Event {
        void onCallEnd();

        void onCallRing();

        void onCallStart();

        void onEnd();

        void onError(String error);

        void onStart();

        void onTime(int time);

        void onUIEnd();

        void onUIStart();
    }
}
