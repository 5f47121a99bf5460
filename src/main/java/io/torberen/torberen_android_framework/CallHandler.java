/*
 * Runs the call service. Start Intents are dispatched by their "mod" extra into call records keyed
 * by destination. Each call joins a call group, which is one socket keyed by its session id, and a
 * subclass signals through the abstract send methods and the onNewSocket hook. Session parameters
 * come from the API asynchronously, then manageCall opens or joins the group, and peers are built
 * on the RTC thread. The calls, groups and parked-call set are reached from the timer, API
 * callbacks and binder, hence the concurrent collections. Every start enters the foreground, and
 * the service stops itself once no call and no agent session remain.
 */
package io.torberen.torberen_android_framework;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import io.torberen.torberen_android_framework.Agent.AgentInfo;
import io.torberen.torberen_android_framework.Audio.SCAudioManager;
import io.torberen.torberen_android_framework.PeerConnection.PeerBuilder;
import io.torberen.torberen_android_framework.PeerConnection.PeerFactory;
import io.torberen.torberen_android_framework.PeerConnection.SessionDescriptionListener;
import io.torberen.torberen_android_framework.PeerConnection.VideoDisplay.FillVideoDisplay;
import io.torberen.torberen_android_framework.PeerConnection.VideoDisplay.FullVideoDisplay;
import io.torberen.torberen_android_framework.PeerConnection.VideoDisplay.VideoDisplay;
import io.torberen.torberen_android_framework.PeerConnection.VideoDisplayType;
import io.torberen.torberen_android_framework.Utils.Ring;
import io.torberen.torberen_android_framework.Utils.SCUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The call service base. It reads the "mod" start Intents, keeps the calls (keyed by destination)
 * and the call groups (one ChannelState per socket, keyed by its verto sessid), creates the peer
 * connections, ends calls, sends the broadcasts that Torberen's listeners receive, starts the call
 * screen and the foreground notification, and hands out the SCCallControllerBinder on bind. The
 * signaling itself is the subclass's (VertoSignalingHandler).
 */
abstract class CallHandler extends Service implements SessionDescriptionListener,
        NetworkObserver.NetworkListener, SCAudioManager.AudioManagerListener {

    private static final String TAG = "CallHandler";
    /**
     * Receivers get the state broadcasts under this action, and stateIntent limits them to this
     * app's package.
     */
    private static final String BROADCAST_ACTION = "io.torberen.torberen_android_framework.torberen_broadcast_action";
    /**
     * Every foreground notification uses this one id, so each startForeground call replaces the
     * notification shown before it.
     */
    private static final int NOTIFICATION_ID = 4242;
    /** Milliseconds a pushed call waits for its invite, and a ringing call for its answer. */
    static long callTimeout = 45000;

    /**
     * onCallError reports a type by its ordinal, so reordering these constants changes the codes
     * clients see. Only ErrorJson leaves the calls running.
     */
    enum ErrorType {ErrorJson, ErrorSocketLogin, ErrorSocket, ErrorSession, ErrorPeer}

    enum ErrorOrigin {Internal, Socket, Api}

    ExecutorHolder executor;
    RemoteListenerHandler eventDispatcher;
    SCAudioManager audioManager;
    PeerFactory peerFactory;
    NetworkObserver networkObserver;
    /**
     * Written by the network callbacks and read elsewhere; volatile makes the latest value visible
     * across threads.
     */
    volatile boolean internetConnected = true;

    /** The agent session of mod CONNECTEDAGENT, template of the calls its socket's invites create. */
    CallParameters agentCall = null;
    /**
     * The call that answer, decline, video and renderer actions apply to, or null when none
     * remains. endCall falls back to previousCallId when this call ends.
     */
    volatile String currentCallId = null;
    /** The call that a new current call replaced; the next verto.display puts it on hold once. */
    String previousCallId = null;
    /** True while a call rings on top of another one. */
    boolean incomingCallActive = false;
    /** True from a start Intent until its call's peer connection is created after login. */
    boolean intentHandled = false;
    /** The call screen is to be started once the call is answered or connected. */
    boolean uiStartPending = false;
    /** JSON-RPC id of the next message the subclass builds. */
    final AtomicInteger nextRequestId = new AtomicInteger();

    private CrashReporter crashReporter;
    private ExecutorService executorService;
    private SCCallControllerBinder binder;
    private Timer timer;
    /**
     * Keyed by destination. The timer's thread and the API callbacks reach it as well as the
     * service, hence the concurrent map.
     */
    private final Map<String, CallParameters> calls = new ConcurrentHashMap<>();
    /**
     * Keyed by group name, which is also the socket's session id and the socketName of the calls
     * it carries.
     */
    private final Map<String, ChannelState> callGroups = new ConcurrentHashMap<>();
    /** Calls waiting for the user's answer, oldest first. */
    private final Set<String> parkedCalls = Collections.synchronizedSet(new LinkedHashSet<String>());

    // UI settings of the last start Intent that carried them (RELAUNCHUI from a notification does not).
    private boolean noUserInterface = false;
    /**
     * When true, an outgoing call's screen waits for logAnswerOffer instead of opening in
     * startCall.
     */
    private boolean callStartActivityOnReady = false;
    /**
     * When present, startUi copies it instead of using the SDK's screens, and noUserInterface is
     * then not consulted.
     */
    private Intent startIntent = null;

    @Override
    public void onCreate() {
        super.onCreate();
        DEFINE.loadResourceStrings(getResources());
        // A single thread, so tasks handed to executor run one at a time in submission order.
        executorService = Executors.newSingleThreadExecutor();
        executor = new ExecutorHolder(executorService);
        eventDispatcher = new RemoteListenerHandler();
        audioManager = new SCAudioManager(this, this);
        peerFactory = new PeerFactory(this);
        networkObserver = new NetworkObserver(this, this);
        // Seeded once here; afterwards only the network callbacks and reconnectAll change it.
        internetConnected = networkObserver.isNetworkAvailable();
        timer = new Timer();
        binder = new SCCallControllerBinder(this);
        crashReporter = new CrashReporter(this);
        crashReporter.register();
    }

    /**
     * The subclass has sent its byes and closed its sockets before this runs. The executor is shut
     * down and drained before the listeners are cleared, because a cleared RemoteListenerHandler
     * throws on every notify.
     */
    @Override
    public void onDestroy() {
        binder.shutdown();
        executor.shutdown();
        try {
            executorService.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt during the wait is only logged, and the teardown goes on.
            SCLogger.e(TAG, "onDestroy", e);
        }
        eventDispatcher.clear();
        timer.cancel();
        calls.clear();
        parkedCalls.clear();
        // Ring is a process-wide singleton, so it is stopped explicitly rather than with the
        // service's own objects.
        Ring.getInstance().stopRing();
        networkObserver.stop();
        audioManager.release();
        peerFactory.release();
        // true also removes the foreground notification.
        stopForeground(true);
        crashReporter.unregister();
        crashReporter.clearContext();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no Intent there is nothing to dispatch; START_NOT_STICKY keeps the system from
        // recreating the service for it.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if (intent.hasExtra("noUserInterface")) {
            noUserInterface = intent.getBooleanExtra("noUserInterface", false);
            callStartActivityOnReady = intent.getBooleanExtra("callStartActivityOnReady", false);
            startIntent = intent.getParcelableExtra("startIntent");
        }
        String mod = intent.getStringExtra("mod");
        SCLogger.d(TAG, "onStartCommand " + mod);
        // A switch on a null String throws NullPointerException, so a missing mod becomes empty
        // and lands in default.
        switch (mod != null ? mod : "") {
            case "CALLBID":
            case "USERTOUSERC2C":
                startOutgoingCall(mod, intent);
                break;
            case "USERTOUSERINCOMING":
                startIncomingCall(intent);
                break;
            case "PUSHCALL":
                startPushCall(intent);
                break;
            case "AGENTOUTBOUND":
                startAgentCall(intent);
                break;
            case "CONNECTEDAGENT":
                connectAgent(intent);
                break;
            case "answer_call":
                answerCall();
                break;
            case "decline_call":
                declineCall();
                break;
            case "disconnect_call":
                disconnect();
                break;
            case "RELAUNCHUI":
                // Reopens the current call's screen; startUi returns without doing anything when
                // there is no current call.
                startUi(currentCallId, mod);
                break;
            default:
                SCLogger.e(TAG, "unknown mod " + mod);
                break;
        }
        // Every start Intent comes through startForegroundService, so one that leaves nothing to do
        // still enters the foreground once before the service stops.
        if (calls.isEmpty() && agentCall == null) {
            // For example, answer_call with no call leaves both empty, so a generic ongoing-call
            // notification is shown and removed straight away.
            startForegroundCall(mod, null);
            stopCallService();
        }
        return START_NOT_STICKY;
    }

    private void stopCallService() {
        stopForeground(true);
        stopSelf();
    }

    /** The parameter extras are present only when "hasExtraParameter" is the String "true". */
    private CallParameters newCall(String state, Intent intent) {
        CallParameters call = new CallParameters(-1);
        call.state = state;
        // Any other value, including a missing extra, gives default external parameters, and a
        // missing callState is then set to STATE_CREATED.
        call.externalParameter = "true".equals(intent.getStringExtra("hasExtraParameter"))
                ? new Torberen_External_Parameter(intent) : new Torberen_External_Parameter();
        if (call.externalParameter.callState == null) {
            call.externalParameter.callState = DEFINE.STATE_CREATED;
        }
        // The video extra wins; the external parameters' flag is only the fallback when the extra
        // is absent.
        call.video = intent.getBooleanExtra("video", call.externalParameter.video);
        // Setup follows the call's video flag. The other flag starts false and is set true only by
        // startVideo.
        call.localVideoInfo = new VideoInfo(call.video, false, VideoInfo.VIDEO_TYPE_NONE);
        call.bidId = intent.getStringExtra("Bid_id");
        call.sessionParameters = new SessionParameters();
        return call;
    }

    /**
     * CALLBID and USERTOUSERC2C. The call's key is also the callID of its invite, so verto.media,
     * verto.answer and verto.display find it.
     */
    private void startOutgoingCall(String mod, Intent intent) {
        CallParameters call = newCall(mod, intent);
        // One random id serves as both the map key and the invite's callID, so the two can never
        // differ for an outgoing call.
        call.destination = call.vertoCallId = SCUtils.generateRandomIdentifier();
        // USERTOUSERC2C: what the callee's call notification is addressed with (VSH verto.media)
        call.appName = intent.getStringExtra("appName");
        call.customClientIdentifier = intent.getStringExtra("customClientIdentifier");
        call.torberenIdentifier = intent.getStringExtra("torberenIdentifier");
        startCall(call, mod, false);
        // Until the API answers, the call is registered but has no socketName, so it belongs to no
        // group.
        requestSession(call);
    }

    /**
     * USERTOUSERINCOMING. The server's invite names the call by callee_id_name, which is the push's
     * session id; fifoappcall gets webuuid=that id, caller=A_name, callee=the call key.
     */
    private void startIncomingCall(Intent intent) {
        CallParameters call = newCall("USERTOUSERINCOMING", intent);
        // Key and incomingSessionId are both the push's session id. Unlike the outgoing modes,
        // vertoCallId is not set here.
        call.destination = call.incomingSessionId = intent.getStringExtra("sessid_entrant");
        call.callerDisplayName = intent.getStringExtra("A_name");
        startCall(call, "USERTOUSERINCOMING", true);
        requestSession(call);
    }

    /**
     * PUSHCALL: registered under the push's session id, which is the callID of the invite to come.
     * It rings from now on, and ends as missed when no invite comes in time.
     */
    private void startPushCall(Intent intent) {
        CallParameters call = newCall("PUSHCALL", intent);
        call.pushData = PushData.fromIntent(intent);
        // The key, the invite callID and, later in applySessionParameters, the socket's session id
        // are all the push's sessid. This ties the awaited invite to this record.
        call.destination = call.vertoCallId = call.pushData.sessid;
        call.bidId = call.pushData.bid;
        if (call.externalParameter.displayName == null) {
            call.externalParameter.displayName = call.pushData.displayName;
        }
        if (call.externalParameter.displayBrand == null) {
            call.externalParameter.displayBrand = call.pushData.displayBrand;
        }
        call.isRinging = true;
        // The call rings from the push itself. It is parked for answerCall and gets a missed-call
        // timer of callTimeout (45000 ms, 45 s, by default) before any invite arrives.
        parkedCalls.add(call.destination);
        call.timeoutTask = scheduleMissedCall(call.destination);
        startCall(call, "PUSHCALL", true);
        requestSession(call);
    }

    /** AGENTOUTBOUND: the socket, credentials and ICE servers come from the agent's call info. */
    private void startAgentCall(Intent intent) {
        CallParameters call = newCall("AGENTOUTBOUND", intent);
        call.agentInfo = new AgentInfo((Intent) intent.getParcelableExtra("agent"));
        call.destination = call.vertoCallId = SCUtils.generateRandomIdentifier();
        // Agent calls skip the API request: setAgentSession fills the socket and credentials from
        // the agent info, so the call goes straight to manageCall.
        setAgentSession(call);
        call.sessionParameters.destinationNumber = intent.getStringExtra("customDestinationNumber");
        startCall(call, "AGENTOUTBOUND", false);
        manageCall(call.destination);
    }

    /** CONNECTEDAGENT: opens the agent socket and waits for invites on it. */
    private void connectAgent(Intent intent) {
        CallParameters agent = newCall("CONNECTEDAGENT", intent);
        agent.agentInfo = new AgentInfo((Intent) intent.getParcelableExtra("agent"));
        setAgentSession(agent);
        // the Agent's own mail (Torberen.connectAgent), which getConnectedAgentMail and onAgentConnected give
        agent.sessionParameters.mail = agent.sessionParameters.queueName = intent.getStringExtra("agentMail");
        // The agent record is kept in agentCall and is not registered in calls. The empty-calls
        // checks therefore treat it separately.
        agent.signalingStarted = false;
        agentCall = agent;
        startForegroundCall("CONNECTEDAGENT", agent.externalParameter);
        // Opened with no call queued, so the group exists before any call does. releaseCallGroup
        // leaves it open while agentCall names it.
        openCallGroup(agent.socketName, agent.sessionParameters, null);
    }

    private void setAgentSession(CallParameters call) {
        AgentInfo.AgentCallInfo info = call.agentInfo.callInfo;
        SessionParameters parameters = call.sessionParameters;
        // A fresh random id names both the socket and the group, so each agent call or session
        // gets its own socket.
        parameters.socketId = call.socketName = SCUtils.generateRandomIdentifier();
        // openCallGroup splits this at the first slash after the scheme, so a path starting with
        // '/' comes back out as socketPath.
        parameters.socketUrl = info.websocket + info.path;
        parameters.login = info.username;
        parameters.passwd = info.password;
        parameters.routing = info.routing;
        // The agent's username serves as both caller id name and caller id number.
        parameters.callerIdName = parameters.callerIdNumber = info.username;
    }

    private void startCall(CallParameters call, String mod, boolean incoming) {
        startForegroundCall(mod, call.externalParameter);
        // Registered first, so buildCallEventById below finds it.
        registerCall(call);
        // If another existing call was current, it becomes previousCallId here.
        setCurrentCall(call.destination);
        intentHandled = true;
        eventDispatcher.notifyCreated(buildCallEventById(call.destination));
        // State 0 is the start broadcast.
        broadcastState(0);
        // An incoming call shows its screen once answered, an outgoing one at once or when ready.
        if (incoming || callStartActivityOnReady) {
            uiStartPending = true;
        } else {
            startUi(call.destination, mod);
        }
    }

    /** Session parameters (socket, credentials, TURN servers) for the call's business id. */
    private void requestSession(final CallParameters call) {
        final String callId = call.destination;
        // Without a business id the API cannot be asked. The call ends at once, because
        // onCallError ends calls for ErrorSession.
        if (call.bidId == null) {
            onCallError(ErrorType.ErrorSession, "no business id", ErrorOrigin.Api, null, callId);
            return;
        }
        // Only the error and session-parameter callbacks act; the callable and token results are
        // ignored for this request.
        new TorberenApi().logCall(call, new TorberenApi.RequestCallback() {
            @Override
            public void onCallable(boolean callable) {}

            @Override
            public void onError(String classname, String error, Exception except) {
                // the call may have ended before the answer came
                if (hasCall(callId)) {
                    onCallError(ErrorType.ErrorSession, error, ErrorOrigin.Api, null, callId);
                }
            }

            @Override
            public void onResult(String token) {}

            @Override
            public void onSessionParameters(SessionParameters sessionParameters) {
                // The call is looked up again by id, so an answer for a call that ended meanwhile
                // is dropped.
                applySessionParameters(callId, sessionParameters);
            }
        });
    }

    private void applySessionParameters(String callId, SessionParameters parameters) {
        CallParameters call = findCall(callId);
        if (call == null) {
            return;
        }
        // The group name is the socket's verto sessid. A push call's socket logs in with the push's
        // session id, by which the server knows where to send its invite.
        parameters.socketId = call.socketName = call.pushData != null ? call.pushData.sessid : SCUtils.generateRandomIdentifier();
        // The API's destNum and token become the destination and caller id number that the
        // signaling uses.
        parameters.destinationNumber = parameters.destNum;
        parameters.callerIdNumber = parameters.token;
        call.sessionParameters = parameters;
        // The API's display name and brand only fill gaps; values from the start Intent or the
        // push are kept.
        if (call.externalParameter.displayName == null) {
            call.externalParameter.displayName = parameters.btnName;
        }
        if (call.externalParameter.displayBrand == null) {
            call.externalParameter.displayBrand = parameters.btnBrand;
        }
        // Only CALLBID posts the device context (platform, model, OS release), filed under the
        // call's log id.
        if ("CALLBID".equals(call.state)) {
            JSONObject userAgent = new JSONObject();
            JSONUtils.accumulateValue(userAgent, "platform", "android");
            JSONUtils.accumulateValue(userAgent, "model", Build.MODEL);
            JSONUtils.accumulateValue(userAgent, "version", Build.VERSION.RELEASE);
            new TorberenApi().postCallContext(parameters.logId, call.externalParameter, userAgent);
        }
        manageCall(callId);
    }

    /**
     * Attaches a call whose session parameters are known to its call group, opening the group's
     * socket when the group is new. The subclass logs in and starts the call from there.
     */
    void manageCall(String callId) {
        CallParameters call = findCall(callId);
        // A call ended before its parameters came is no longer in calls and is skipped.
        if (call == null) {
            return;
        }
        ChannelState group = findCallGroup(call.socketName);
        // Calls with the same socketName share one group and one socket; only the first of them
        // opens it.
        if (group != null) {
            group.enqueue(callId);
        } else {
            openCallGroup(call.socketName, call.sessionParameters, callId);
        }
    }

    /**
     * The group's name is also its verto sessid (channelKey). socketUrl is split into the scheme and
     * host part and the path, which the subclass joins again and later rewrites to /fs_N.
     */
    private void openCallGroup(String name, SessionParameters parameters, String callId) {
        ChannelState group = new ChannelState();
        String url = parameters.socketUrl;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        group.serverUrl = path < 0 ? url : url.substring(0, path);
        group.socketPath = path < 0 ? "" : url.substring(path);
        group.login = parameters.login;
        group.password = parameters.passwd;
        group.channelKey = name;
        if (callId != null) {
            group.enqueue(callId);
        }
        // Stored before onNewSocket runs, so the subclass can find the group by name there.
        callGroups.put(name, group);
        onNewSocket(name);
    }

    /** Called once a new call group is registered; the subclass opens its socket. */
    protected void onNewSocket(String socketName) {
        SCLogger.d(TAG, "new call group " + socketName);
    }

    /** Registers the call under its destination, and in its call group if that exists already. */
    void registerCall(CallParameters call) {
        // A call registered before its session parameters has no socketName. findCallGroup then
        // gives null, and manageCall attaches the call later.
        calls.put(call.destination, call);
        ChannelState group = findCallGroup(call.socketName);
        if (group != null) {
            group.enqueue(call.destination);
        }
    }

    CallParameters findCall(String key) {
        // A null key is answered with null here, because ConcurrentHashMap throws on null keys;
        // hasCall and findCallGroup guard the same way.
        return key != null ? calls.get(key) : null;
    }

    boolean hasCall(String key) {
        return key != null && calls.containsKey(key);
    }

    /**
     * A linear scan matching the remote callID rather than the key; the first match is returned.
     */
    CallParameters findCallByRemoteId(String remoteCallId) {
        if (remoteCallId != null) {
            for (CallParameters call : calls.values()) {
                if (remoteCallId.equals(call.vertoCallId)) {
                    return call;
                }
            }
        }
        return null;
    }

    Set<String> callIds() {
        // A copy, so callers can end calls while iterating without touching the live key set.
        return new HashSet<>(calls.keySet());
    }

    ChannelState findCallGroup(String name) {
        return name != null ? callGroups.get(name) : null;
    }

    Set<String> callGroupIds() {
        return new HashSet<>(callGroups.keySet());
    }

    void clearCallGroups() {
        callGroups.clear();
    }

    void removeParkedCall(String callId) {
        parkedCalls.remove(callId);
    }

    private void setCurrentCall(String callId) {
        // previousCallId is overwritten only when a different, still-existing call was current.
        // Making the same call current again keeps the old value.
        if (currentCallId != null && !currentCallId.equals(callId) && hasCall(currentCallId)) {
            previousCallId = currentCallId;
        }
        currentCallId = callId;
    }

    /**
     * A null SDP makes an offer peer, an SDP an answer peer. The peer is named after the call's
     * destination and reports its description to this service. It is built on the RTC thread, after
     * the factory's own initialisation, and replaces any earlier peer of the call.
     */
    void createPeerConnection(final CallParameters call, final String remoteSdp) {
        // A push call already rings when its invite's SDP arrives, so startRinging restarts its
        // missed-call timer from the invite.
        if (remoteSdp != null && call.isRinging) {
            startRinging(call);
        }
        // Any earlier peer of this destination is released on the calling thread, before the new
        // one is queued.
        peerFactory.releasePeerconnection(call.destination, false);
        PeerFactory.runOnRTCThread(() -> {
            PeerBuilder builder = peerFactory.createPeerconnection()
                    .setIdentifier(call.destination)
                    .setSessionDescriptionListener(this)
                    .addAudio(peerFactory.getAudioInput(true));
            SessionParameters parameters = call.sessionParameters;
            // Agent ICE servers come first, then the API's TURN servers. The three TURN lists are
            // read by the same index, so turnUsernames and turnCredentials need at least as many
            // entries as turnUrls.
            if (call.agentInfo != null) {
                builder.setIceServer(call.agentInfo.callInfo.icesServers, call.agentInfo.callInfo.username, call.agentInfo.callInfo.password);
            }
            for (int i = 0; i < parameters.turnUrls.size(); i++) {
                builder.setIceServer(parameters.turnUrls.get(i), parameters.turnUsernames.get(i), parameters.turnCredentials.get(i));
            }
            if (call.video) {
                // The local camera source is created before the video track is taken from the
                // factory.
                peerFactory.createVideoLocal(this);
                builder.addVideo(peerFactory.getVideoInput(true));
            }
            if (remoteSdp != null) {
                builder.setOfferSessionDesciption(remoteSdp);
            }
            // A renderer set earlier by getRemoteRenderer is attached to each new peer, so a
            // replaced peer keeps showing in the same view.
            if (call.videoDisplay != null) {
                builder.setRemoteRenderer(call.videoDisplay);
            }
            builder.build();
        });
    }

    /** An incoming call starts ringing: it waits for the user's answer until callTimeout. */
    private void startRinging(CallParameters call) {
        call.isRinging = true;
        parkedCalls.add(call.destination);
        // True when this call rings while another exists; for example, a calls size of 2 gives
        // true.
        incomingCallActive = calls.size() > 1;
        // The earlier task is cancelled, so at most one missed-call task per call stays scheduled.
        if (call.timeoutTask != null) {
            call.timeoutTask.cancel();
        }
        call.timeoutTask = scheduleMissedCall(call.destination);
        // State 2 is the ringing broadcast.
        broadcastState(2);
    }

    private TimerTask scheduleMissedCall(final String callId) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A call answered before the timeout had this task cancelled, and an ended call is
                // gone from calls. Only a call still pending is ended here.
                if (hasCall(callId)) {
                    // still ringing, so endCall shows it as missed
                    endCall(callId, null);
                    broadcastState(3);
                }
            }
        };
        // One shared Timer runs every such task on its single thread. onDestroy cancels it, which
        // discards the tasks not yet run.
        timer.schedule(task, callTimeout);
        return task;
    }

    /** An incoming user-to-user call rings; its SDP is only stored until the user answers. */
    void ringCall(String callId) {
        CallParameters call = findCall(callId);
        if (call == null) {
            return;
        }
        setCurrentCall(callId);
        // The screen waits until the call is answered; answerCall then opens it after
        // releaseCallHold.
        uiStartPending = true;
        Ring.getInstance().startRing(this, true, null);
        startRinging(call);
        eventDispatcher.notifyRinging(buildCallEventById(callId));
    }

    /** The local side of answering a ringing call. The subclass then sends the answer. */
    boolean releaseCallHold(String callId) {
        CallParameters call = findCall(callId);
        if (call == null) {
            return false;
        }
        // The ring stops on every answer, whether or not this call was still ringing.
        Ring.getInstance().stopRing();
        incomingCallActive = false;
        if (call.isRinging) {
            call.isRinging = false;
            if (call.timeoutTask != null) {
                call.timeoutTask.cancel();
                call.timeoutTask = null;
            }
            // Communication mode is entered only once, even when a second call is answered on top
            // of the first.
            if (!audioManager.isInCommunication()) {
                audioManager.startCommunication();
            }
            setCurrentCall(callId);
            startForegroundCall("answer_call", call.externalParameter);
            eventDispatcher.notifyAnswer(buildCallEventById(callId));
            // ringCall only stored the offer
            if ("USERTOUSERINCOMING".equals(call.state) && call.sessionParameters.remoteSdp != null) {
                createPeerConnection(call, call.sessionParameters.remoteSdp);
            }
        }
        // True for any existing call, including one already answered; false only when no call
        // matches.
        return true;
    }

    /**
     * Tears one call down. The subclass has sent its bye. A call that was still ringing is shown as
     * missed. The service stops with its last call, unless an agent session waits for more: a
     * session that is not persistentAgent ends with the last call its socket brought.
     */
    protected void endCall(String callId, CallParameters call) {
        // Removing the call first makes a second endCall for the same id return here, so the
        // cleanup runs at most once per call.
        CallParameters ended = callId != null ? calls.remove(callId) : null;
        if (ended == null) {
            return;
        }
        SCLogger.d(TAG, "endCall " + callId);
        parkedCalls.remove(callId);
        if (ended.timeoutTask != null) {
            ended.timeoutTask.cancel();
        }
        peerFactory.releasePeerconnection(callId, true);
        ChannelState group = findCallGroup(ended.socketName);
        if (group != null) {
            // The call leaves its group first, so releaseCallGroup sees an empty group when this
            // was the last call on it.
            group.remove(callId);
            releaseCallGroup(ended.socketName);
        }
        if (ended.isRinging) {
            Ring.getInstance().stopRing();
            // The missed notification names the call by its display name, else by its session's
            // caller id name.
            CallNotification.showMissedCallNotification(this, ended.externalParameter.displayName != null
                    ? ended.externalParameter.displayName : ended.sessionParameters.callerIdName);
        }
        if (callId.equals(currentCallId)) {
            // Focus returns to the call that was current before, if it still exists. For example,
            // when a call answered on top of another ends, the first becomes current again.
            currentCallId = hasCall(previousCallId) ? previousCallId : null;
            previousCallId = null;
        }
        eventDispatcher.notifyHangup(buildCallEvent(ended));
        if (calls.isEmpty()) {
            incomingCallActive = false;
            audioManager.endCommunication();
            // Reached only when the last call has ended, e.g. for a non-persistent agent whose own
            // socket carried it. Any other agent session returns to the waiting notification, and
            // without an agent the service stops.
            if (agentCall != null && !agentCall.externalParameter.persistentAgent
                    && agentCall.socketName.equals(ended.socketName)) {
                endAgentConnection();
            } else if (agentCall != null) {
                startForegroundCall("CONNECTEDAGENT", agentCall.externalParameter);
            } else {
                stopCallService();
            }
        }
    }

    /** Closes and forgets a call group once no call uses it, unless it is the agent's socket. */
    private void releaseCallGroup(String name) {
        ChannelState group = findCallGroup(name);
        if (group == null || !group.callIds.isEmpty()
                || (agentCall != null && name.equals(agentCall.sessionParameters.socketId))) {
            return;
        }
        callGroups.remove(name);
        if (group.socket != null) {
            group.socket.close(4569, "finish");
        }
    }

    /**
     * Ends the agent session started by CONNECTEDAGENT. Its socket closes once its calls have ended.
     */
    void endAgentConnection() {
        CallParameters agent = agentCall;
        // Cleared before releaseCallGroup, so that call no longer treats the socket as the agent's
        // and closes it when the socket has no calls.
        agentCall = null;
        if (agent != null) {
            releaseCallGroup(agent.sessionParameters.socketId);
        }
        // With calls still running, the service stays; the last endCall then stops it, since
        // agentCall is null by then.
        if (calls.isEmpty()) {
            stopCallService();
        }
    }

    private void endCallGroup(String name) {
        // The agent session ends first, so when this group's last call ends, endCall stops the
        // service instead of restoring the waiting notification.
        if (agentCall != null && name.equals(agentCall.sessionParameters.socketId)) {
            endAgentConnection();
        }
        ChannelState group = findCallGroup(name);
        if (group != null) {
            final List<String> ids = new ArrayList<>();
            // The ids are collected first because endCall changes the group's membership while the
            // loop runs.
            group.forEachWhile(ids::add);
            for (String id : ids) {
                endCall(id, null);
            }
        }
    }

    /** disconnect_call: ends every call and the agent session. */
    private void disconnect() {
        // callIds gives a copy, so ending calls inside the loop does not disturb the iteration.
        Set<String> ids = callIds();
        for (String id : ids) {
            endCall(id, null);
        }
        if (!ids.isEmpty()) {
            // State 3 is broadcast once for all the calls, and only when there was at least one.
            broadcastState(3);
        }
        // This also stops the service when no calls remain, including when there were none at all.
        endAgentConnection();
    }

    /** Called on network recovery, before the subclass recreates every socket. */
    void reconnectAll() {
        internetConnected = true;
        for (CallParameters call : calls.values()) {
            // Every call is marked STATE_RECONNECT until logCurrentOffer reports a re-attached
            // call again.
            call.externalParameter.callState = DEFINE.STATE_RECONNECT;
        }
        eventDispatcher.notifyInternetUp(currentCallEvent());
    }

    protected abstract void holdCall(String callId);

    abstract int sendChannelMessage(String callId, JSONObject params);

    abstract int sendMediaMessage(String callId);

    abstract void sendTransfer(String transferTarget);

    /**
     * Enters the foreground with the notification the mod calls for: incoming (with answer and
     * refuse), waiting (agent session) or ongoing call; the app's own notification when it gave one.
     */
    void startForegroundCall(String mod, Torberen_External_Parameter param) {
        Notification notification;
        // PUSHCALL with an app-supplied ringing notification shows that notification, and CALLBID
        // without one builds the outgoing one. Every mod not named here, answer_call and
        // RELAUNCHUI included, takes the ongoing-call branch.
        if ("PUSHCALL".equals(mod) || "USERTOUSERINCOMING".equals(mod)) {
            notification = param != null && param.ringingNotification != null
                    ? param.ringingNotification : CallNotification.buildIncomingCallNotification(this);
        } else if ("CONNECTEDAGENT".equals(mod)) {
            notification = param != null && param.waitingNotification != null
                    ? param.waitingNotification : CallNotification.buildWaitingCallNotification(this);
        } else {
            notification = param != null && param.callNotification != null
                    ? param.callNotification : CallNotification.buildOutgoingCallNotification(this);
        }
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Starts the app's startIntent if it gave one, else the SDK's call screen chosen by
     * userInterfaceV2, unless the app asked for no user interface.
     */
    void startUi(String callId, String reason) {
        // uiStartPending is cleared only when the call exists, so a pending start is kept across a
        // lookup that finds no call.
        CallParameters call = findCall(callId);
        if (call == null) {
            return;
        }
        uiStartPending = false;
        Intent ui;
        if (startIntent != null) {
            // A copy, so the flag added below leaves the stored Intent unchanged; an app
            // startIntent wins even over noUserInterface.
            ui = new Intent(startIntent);
        } else if (noUserInterface) {
            return;
        } else if (call.externalParameter.userInterfaceV2) {
            ui = new Intent(this, io.torberen.torberen_android_framework.CallUserInterface.CallActivity.class);
        } else {
            ui = new Intent(this, CallActivity.class);
        }
        SCLogger.d(TAG, "startUi " + reason + " for " + callId);
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(ui);
        // State 4 marks the screen as shown.
        broadcastState(4);
    }

    SCClientEvent buildCallEventById(String callId) {
        return buildCallEvent(findCall(callId));
    }

    /** Never null; without a call its call and intent are null. */
    SCClientEvent currentCallEvent() {
        return buildCallEventById(currentCallId);
    }

    private SCClientEvent buildCallEvent(CallParameters call) {
        SCClientEvent event = new SCClientEvent();
        // The audio fields are filled even without a call, so clients always see speaker, mute and
        // output count.
        event.speaker = audioManager.isSpeakerOn();
        event.muted = audioManager.isMicrophoneMute();
        event.audioOutputCount = audioManager.countOutput();
        if (call != null) {
            event.connected = call.isConnected;
            event.call = buildCall(call);
            event.intent = call.externalParameter.toIntent(null);
        }
        return event;
    }

    /**
     * callID is the log id the API issued for the call, which the rating API takes.
     */
    private SCCall buildCall(CallParameters call) {
        SCCall scCall = new SCCall(call.destination);
        scCall.callID = call.sessionParameters.logId;
        scCall.displayName = call.externalParameter.displayName;
        scCall.displayBrand = call.externalParameter.displayBrand;
        scCall.currentCallState = call.externalParameter.callState;
        scCall.startedTime = call.externalParameter.timer;
        scCall.date = call.createdAt.getTime();
        scCall.held = call.held;
        scCall.agentMail = call.agentMail;
        scCall.transferred = call.transferred;
        scCall.ringing = call.isRinging;
        scCall.localVideoInfo = call.localVideoInfo;
        scCall.remoteVideoInfo = call.remoteVideoInfo;
        return scCall;
    }

    /**
     * Sent to Torberen's CallEventReceiver: 0 start, 1 call started, 2 ringing, 3 call ended, 4 UI
     * shown, 5 end, 6 error, 7 timer start, 8 UI closed.
     */
    void broadcastState(int state) {
        sendBroadcast(stateIntent(state));
    }

    /** State 7; the start time is on the SystemClock.elapsedRealtime clock. */
    void broadcastCallTime(long startElapsedRealtime) {
        Intent intent = stateIntent(7);
        // The start time goes in the "param" extra as a long, the same key that error broadcasts
        // use for their message.
        intent.putExtra("param", startElapsedRealtime);
        sendBroadcast(intent);
        eventDispatcher.notifyTime(currentCallEvent());
    }

    private Intent stateIntent(int state) {
        Intent intent = new Intent(BROADCAST_ACTION);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("state", state);
        return intent;
    }

    /**
     * Reports to bound clients (the code is the ErrorType's ordinal) and as broadcast 6. Errors
     * other than JSON ones end the call and the socket's calls they name.
     */
    void onCallError(ErrorType type, String message, ErrorOrigin origin, String socketName, String callId) {
        SCLogger.e(TAG, origin + " " + type + " : " + message);
        // For example, ErrorSession is reported with code 3 and ErrorPeer with code 4.
        eventDispatcher.notifyError(type.ordinal(), message);
        Intent intent = stateIntent(6);
        intent.putExtra("param", message);
        sendBroadcast(intent);
        // ErrorJson is only reported. Every other type ends the named call and every call of the
        // named socket.
        if (type != ErrorType.ErrorJson) {
            if (callId != null) {
                endCall(callId, null);
            }
            if (socketName != null) {
                endCallGroup(socketName);
            }
        }
    }

    /**
     * A socket that is not open any more takes its calls down; an error about a message on an open
     * socket is only reported. Sockets already given up are ignored.
     */
    void reportSocketError(boolean fatal, String socketName, Throwable t, String message, String origin) {
        SCLogger.e(TAG, origin + " : " + message, t);
        // A socket whose group is already gone has been torn down, so its errors are only logged.
        ChannelState group = findCallGroup(socketName);
        if (group != null) {
            // The group is ended only for a fatal error on a socket that is no longer open.
            // Otherwise socketName is passed as null and nothing ends.
            onCallError(ErrorType.ErrorSocket, message, ErrorOrigin.Socket, fatal && !group.open ? socketName : null, null);
        }
    }

    void reportCallError(boolean fatal, String callId, Throwable t, String message, String origin) {
        SCLogger.e(TAG, origin + " : " + message, t);
        // A non-fatal peer error passes a null call id, so it is only reported.
        onCallError(ErrorType.ErrorPeer, message, ErrorOrigin.Internal, null, fatal ? callId : null);
    }

    /**
     * The call is connected: it becomes the last call (Torberen.getLastCall), and the call screen
     * starts if it waited for this.
     */
    void logAnswerOffer(String callId) {
        CallParameters call = findCall(callId);
        if (call == null) {
            return;
        }
        // Written on every connect, so the stored last call is always the most recent connected
        // one.
        storeLastCall(call);
        if (uiStartPending) {
            startUi(callId, "call ready");
        }
    }

    /** A call is re-attached and connected again: bound clients get its state, no longer STATE_RECONNECT. */
    void logCurrentOffer() {
        CallParameters call = findCall(currentCallId);
        if (call != null) {
            storeLastCall(call);
        }
        eventDispatcher.notifyCallInfo(currentCallEvent());
    }

    private void storeLastCall(CallParameters call) {
        // MODE_PRIVATE replaces the file's content. A write failure is only logged, and the call
        // goes on.
        try (FileOutputStream out = openFileOutput("lastTorbeRen", Context.MODE_PRIVATE)) {
            out.write(SCCall.toBytesArray(buildCall(call)));
        } catch (Exception e) {
            SCLogger.e(TAG, "storeLastCall", e);
        }
    }

    /** Answers the oldest call waiting for an answer, else the current call. */
    boolean answerCall() {
        String callId;
        synchronized (parkedCalls) {
            // Taking the first element needs the set's own lock, as a synchronizedSet requires for
            // iteration. With calls A then B parked, A is answered first.
            callId = parkedCalls.isEmpty() ? currentCallId : parkedCalls.iterator().next();
        }
        // releaseCallHold returns false for a null or unknown id, e.g. when no call is parked and
        // none is current.
        boolean answered = releaseCallHold(callId);
        // An answered call whose screen was deferred by startCall or ringCall opens it now.
        if (answered && uiStartPending) {
            startUi(callId, "answer_call");
        }
        return answered;
    }

    /** Hangs up or refuses the current call. */
    void declineCall() {
        CallParameters call = findCall(currentCallId);
        if (call == null) {
            return;
        }
        // refused, not missed
        call.isRinging = false;
        Ring.getInstance().stopRing();
        endCall(call.destination, null);
        broadcastState(3);
    }

    boolean toggleMicrophone() {
        // Returns the state read back after the change, true meaning muted; toggleSpeaker likewise
        // returns whether the speaker is on.
        audioManager.setMicrophone(!audioManager.isMicrophoneMute());
        return audioManager.isMicrophoneMute();
    }

    boolean toggleSpeaker() {
        audioManager.setSpeaker(!audioManager.isSpeakerOn());
        return audioManager.isSpeakerOn();
    }

    /**
     * Turns the local video on. Without a video track in its peer, the call gets a new peer whose
     * offer the subclass sends as verto.attach.
     */
    void startVideo() {
        CallParameters call = findCall(currentCallId);
        if (call == null) {
            return;
        }
        call.localVideoInfo = new VideoInfo(true, true, VideoInfo.VIDEO_TYPE_CAMERA);
        // With a video sender already in the peer, video starts on it and a media message informs
        // the other side. Otherwise call.video is set and an offer peer replaces the current one.
        if (peerFactory.videoSenderReady(call.destination)) {
            peerFactory.startRemoteVideo(call.destination);
            sendMediaMessage(call.destination);
        } else {
            call.video = true;
            createPeerConnection(call, null);
        }
        eventDispatcher.notifyLocalVideoInfo(buildCallEventById(call.destination));
    }

    void pauseLocalVideo() {
        CallParameters call = findCall(currentCallId);
        if (call == null) {
            return;
        }
        peerFactory.pauseVideo(call.destination);
        // The setup flag and video type are kept; only the second flag is cleared.
        call.localVideoInfo = new VideoInfo(call.localVideoInfo.isSetup(), false, call.localVideoInfo.getVideoType());
        sendMediaMessage(call.destination);
        eventDispatcher.notifyLocalVideoInfo(buildCallEventById(call.destination));
    }

    void switchCamera() {
        peerFactory.switchCamera();
    }

    void updateUIProps() {
        eventDispatcher.notifyUpdateUI(currentCallEvent());
    }

    void callActivityOnCreate() {
        eventDispatcher.notifyCallActivityCreate();
    }

    void callActivityOnDestroy() {
        eventDispatcher.notifyCallActivityDestroy();
        broadcastState(8);
    }

    VideoDisplay getLocalRenderer(Context context) {
        // The local view is always a fill display, whatever type the remote view uses.
        VideoDisplay display = new FillVideoDisplay(context);
        peerFactory.addLocalVideoRenderer(display, context);
        return display;
    }

    VideoDisplay getRemoteRenderer(Context context, int type) {
        // FULL gives a FullVideoDisplay; any other type gives a FillVideoDisplay.
        VideoDisplay display = type == VideoDisplayType.FULL ? new FullVideoDisplay(context) : new FillVideoDisplay(context);
        CallParameters call = findCall(currentCallId);
        if (call != null) {
            // Stored on the call, so createPeerConnection attaches it to any later peer. Without a
            // current call, the view is returned unattached.
            call.videoDisplay = display;
            peerFactory.addRemoteVideoRenderer(call.destination, display);
        }
        return display;
    }

    @Override
    public void onInternetConnected() {
        // Recovery goes through reconnectAll, which also sets internetConnected back to true.
        reconnectAll();
    }

    @Override
    public void onInternetDisconnected() {
        // Only the flag and an event change; the calls are left as they are until the network
        // returns.
        internetConnected = false;
        eventDispatcher.notifyInternetDown(currentCallEvent());
    }

    @Override
    public void onAudioOutputChange() {
        eventDispatcher.notifyAudioOutputChange(currentCallEvent());
    }

    @Override
    public void onBluetoothHeadsetHangup() {
        // A hangup from the headset acts like decline: it ends the current call, ringing or not,
        // without a missed-call notification.
        declineCall();
    }
}
