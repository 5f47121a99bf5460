/*
 * Runs Verto JSON-RPC signaling over OkHttp websockets, with one ChannelState per socket name
 * holding that socket's connection state, its call ids and its presence subscriptions. A socket is
 * created on the executor, logs in from VertoSocketListener.onOpen, and once the server answers
 * "logged in" the calls waiting on it start their peer connections. Local SDP comes back through
 * onLocalDescription and is sent as invite, answer or attach, depending on the call's state and
 * its signalingStarted and accepted flags. Incoming text is flattened into a VertoMessage and
 * dispatched on the executor by method, error and result. reconnectSocket, reconnectAll and
 * onDestroy share the handler's monitor and the reconnectTimer field with
 * VertoSocketListener.onFailure.
 */
package io.torberen.torberen_android_framework;

import android.app.KeyguardManager;
import android.os.SystemClock;

import io.torberen.torberen_android_framework.Agent.AgentInfo;
import io.torberen.torberen_android_framework.Utils.ClassLogger;
import io.torberen.torberen_android_framework.Utils.Ring;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signaling over Verto JSON-RPC websockets, with one socket per call group. Every outgoing request
 * takes its "id" from nextRequestId and increments it in one step, so each built message uses
 * up one id whether or not it is sent. Incoming text is flattened into a VertoMessage and handled in
 * executor tasks, not on the socket thread.
 */
public class VertoSignalingHandler extends CallHandler {

    /**
     * Logger for this handler's own entries. Most other entries go through the static SCLogger.
     */
    private final ClassLogger logger = new ClassLogger("VertoSignalingHandler");
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the service is
     * created and after it is destroyed.
     */
    private static VertoSignalingHandler instance = null;
    /**
     * Timer used to schedule delayed reconnections.
     */

    Timer reconnectTimer = null;

    /**
     * Schedules a deferred call to the method that opens a socket, by socket name.
     *
     * @param socketName the name of the socket to open
     */

    private synchronized void scheduleSocketCreation(final String socketName) {
        // Only the enqueueing runs under the handler's lock. createWebSocket runs later on an
        // executor thread. The lock is reentrant, so reconnectSocket and reconnectAll can call
        // this while they already hold it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If the channel has been removed by the time the task runs, createWebSocket finds
                // no ChannelState and does nothing.
                createWebSocket(socketName);
            }
        });
    }

    @Override
    protected void onNewSocket(String socketName) {
        // The superclass handling runs before socket creation is queued. createWebSocket looks up
        // the ChannelState by this name when its task runs.
        super.onNewSocket(socketName);
        // The socket is opened asynchronously. Nothing can be sent on it until
        // VertoSocketListener.onOpen sets open.
        scheduleSocketCreation(socketName);
    }

    private int sendSocketMessage(String uuid, JSONObject info) {
        // Returns the JSON-RPC id of the info that was sent, or -1 when the call is unknown, the
        // message cannot be built, or sendToSocket refuses it. A message that is built but not
        // sent has still used up an id.
        CallParameters callInfo = findCall(uuid);

        if (callInfo != null) {
            // The caller's object becomes params.msg of a verto.info request that carries the
            // call's callID.
            final JSONObject messageObject = buildInfoMessage(info, callInfo);
            if (messageObject != null) {
                try {
                    if (sendToSocket(callInfo.socketName, messageObject.toString())) {
                        // Reads back the id that buildInfoMessage drew from nextRequestId, so the
                        // caller can match the server's reply to this request.
                        return messageObject.getInt("id");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }
        // -1 covers every failure path alike. Callers cannot tell an unknown call from a closed
        // socket.
        return -1;
    }

    /**
     * Fills the message with the keys of the JSON object, descending into nested objects.
     *
     * @param message     the message to fill
     * @param jsonMessage the received JSON object
     */
    private VertoMessage fillMessageFromJson(VertoMessage message, final JSONObject jsonMessage) {

        // Every key at every depth writes into the same flat VertoMessage. If a name such as "id"
        // or "message" appears at two levels, whichever is visited last wins. For example, the
        // nested "message" of an error object fills message.message just as a top-level one would.
        for (Iterator<String> iterator = jsonMessage.keys(); iterator.hasNext(); ) {
            String key = iterator.next();

            try {
                // get throws only for a missing key, and the key comes from the object's own
                // iterator, so the empty catch is in practice not reached through this call.
                Object keyValue = jsonMessage.get(key);
                // "data" is stored whole as info and then also goes through the type dispatch
                // below. An object under "data" is therefore recursed as well, so its own keys
                // such as "type" reach applyMessageKey and fall into its default case.
                if (key.equals("data")) {
                    storeMessageValue(message, keyValue);
                }
                // The checks use exact classes. Booleans, Longs, Doubles and JSONObject.NULL match
                // none of the branches and are skipped, apart from the log line below.
                if (keyValue.getClass() == Integer.class) {
                    applyMessageKey(key, null, (Integer) keyValue, message);
                } else if (keyValue.getClass() == String.class) {
                    applyMessageKey(key, (String) keyValue, null, message);
                } else if (keyValue.getClass() == JSONObject.class) {
                    // Object-valued keys reach applyMessageKey with both values null. This is what
                    // lets "result" and "error" set their flags from objects, and "params" falls
                    // into the default case before its contents are flattened.
                    applyMessageKey(key, null, null, message);
                    fillMessageFromJson(message, (JSONObject) keyValue);
                } else if (keyValue.getClass() == JSONArray.class) {
                    // Array contents are not flattened, so keys inside arrays never reach the
                    // message.
                    SCLogger.i("VertoSignalingHandler", keyValue.toString() + "\n parametre unhandled");
                }
                SCLogger.v("json explode", key);

            } catch (JSONException ignored) {
            }
        }
        // Returns the same instance it was given, filled in place.
        return message;
    }

    /**
     * A verto.modify with action "toggleHold", used by holdCall. Like the other dialog builders,
     * it returns null and raises ErrorJson on failure. useVideo is the string "true" or "false",
     * taken from video.
     */
    private String buildModifyMessage(ChannelState channel, SessionParameters connectionParameters, CallParameters call) {
        // Layout shared by the dialog builders:
        // {"jsonrpc","method","params":{"dialogParams":{...},"sessid"},"id"}. accumulate on a key
        // that is not yet present acts like put. The id is drawn last, so an exception thrown
        // earlier does not use up a request id.
        try {
            JSONObject jsonMessage = new JSONObject();
            JSONObject jsonParams = new JSONObject();
            JSONObject dialogParams = new JSONObject();
            JSONObject videoParams = new JSONObject();

            jsonMessage.accumulate("jsonrpc", "2.0");
            jsonMessage.accumulate("method", "verto.modify");


            dialogParams.accumulate("useVideo", call.video ? "true" : "false");
            dialogParams.accumulate("useStero", connectionParameters.useStereo);
            dialogParams.accumulate("screenShare", connectionParameters.screenShare);
            dialogParams.accumulate("useCamera", connectionParameters.useCamera);
            dialogParams.accumulate("useMic", connectionParameters.useMic);
            dialogParams.accumulate("useSpeak", connectionParameters.useSpeak);
            dialogParams.accumulate("tag", connectionParameters.tag);
            dialogParams.accumulate("localTag", null);
            dialogParams.accumulate("login", channel.login);

            // All video constraints are sent as 0, whatever the call's video settings.
            videoParams.accumulate("minWidth", 0);
            videoParams.accumulate("minHeight", 0);
            videoParams.accumulate("maxWidth", 0);
            videoParams.accumulate("maxHeight", 0);
            videoParams.accumulate("minFrameRte", 0);

            dialogParams.accumulate("videoParams", videoParams);
            dialogParams.accumulate("destination_number", connectionParameters.destinationNumber);
            dialogParams.accumulate("caller_id_name", connectionParameters.callerIdName);
            dialogParams.accumulate("caller_id_number", connectionParameters.callerIdNumber);
            dialogParams.accumulate("outgoingBandwith", connectionParameters.outgoingBandwidth);
            dialogParams.accumulate("incomingBandwith", connectionParameters.incomingBandwidth);
            dialogParams.accumulate("dedEnc", connectionParameters.dedEnc);
            dialogParams.accumulate("mirrorInput", connectionParameters.mirrorInput);
            // callID names the dialog to the server. It is the vertoCallId set locally or taken
            // from an incoming invite.
            dialogParams.accumulate("callID", call.vertoCallId);
            // invite, modify, transfer, bye and attach all send the constant "Android" here.
            // buildAnswerMessage sends the stored callerIdName instead.
            dialogParams.accumulate("remote_caller_id_name", "Android");
            dialogParams.accumulate("remote_caller_id", connectionParameters.destinationNumber);
            dialogParams.accumulate("callee_id_name", connectionParameters.calleeIdName);
            dialogParams.accumulate("callee_id_number", connectionParameters.calleeIdNumber);
            jsonParams.accumulate("dialogParams", dialogParams);
            // The request carries only the toggle action and no target hold state. handleDisplay
            // uses holdRequested so that it issues this at most once per call.
            jsonParams.accumulate("action", "toggleHold");
            // sessid is the socket's channelKey, the same value the login request sent. This ties
            // the dialog to the logged-in session.
            jsonParams.accumulate("sessid", channel.channelKey);
            jsonMessage.accumulate("params", jsonParams);
            jsonMessage.accumulate("id", nextRequestId.getAndIncrement());
            SCLogger.d("VertoSignalingHandler", jsonMessage.toString());
            return jsonMessage.toString();

        } catch (Exception e) {
            SCLogger.e("VertoSignalingHandler", "Json accumulate error", e);
            // The failure is reported against the call's destination, and the caller then receives
            // null instead of a message.
            onCallError(ErrorType.ErrorJson, "Json error", ErrorOrigin.Internal, null, call.destination);
        }
        return null;
    }

    private String buildAnswerMessage(ChannelState channel, SessionParameters connectionParameters, CallParameters call, String sdp) {
        // Reply to a received invite, built once the call is accepted and its local SDP exists. It
        // is called from onLocalDescription or releaseCallHold. Unlike the invite, it has no
        // destination_number, and caller_id_number comes from remoteCallerIdNumber, which
        // handleInvite filled from the invite's caller number.
        try {
            JSONObject jsonMessage = new JSONObject();
            JSONObject jsonParams = new JSONObject();
            JSONObject dialogParams = new JSONObject();
            JSONObject videoParams = new JSONObject();

            jsonMessage.accumulate("jsonrpc", "2.0");
            jsonMessage.accumulate("method", "verto.answer");

            // The SDP sits in params next to dialogParams, not inside it. The invite and attach
            // builders place it the same way.
            jsonParams.accumulate("sdp", sdp);
            dialogParams.accumulate("useVideo", call.video ? "true" : "false");
            dialogParams.accumulate("useStero", connectionParameters.useStereo);
            dialogParams.accumulate("screenShare", connectionParameters.screenShare);
            dialogParams.accumulate("useCamera", connectionParameters.useCamera);
            dialogParams.accumulate("useMic", connectionParameters.useMic);
            dialogParams.accumulate("useSpeak", connectionParameters.useSpeak);
            dialogParams.accumulate("tag", connectionParameters.tag);
            dialogParams.accumulate("localTag", null);
            dialogParams.accumulate("login", channel.login);

            videoParams.accumulate("minWidth", 0);
            videoParams.accumulate("minHeight", 0);
            videoParams.accumulate("maxWidth", 0);
            videoParams.accumulate("maxHeight", 0);
            videoParams.accumulate("minFrameRte", 0);

            dialogParams.accumulate("videoParams", videoParams);
            dialogParams.accumulate("caller_id_name", connectionParameters.callerIdName);
            dialogParams.accumulate("caller_id_number", connectionParameters.remoteCallerIdNumber);
            dialogParams.accumulate("outgoingBandwith", connectionParameters.outgoingBandwidth);
            dialogParams.accumulate("incomingBandwith", connectionParameters.incomingBandwidth);
            dialogParams.accumulate("dedEnc", connectionParameters.dedEnc);
            dialogParams.accumulate("mirrorInput", connectionParameters.mirrorInput);
            dialogParams.accumulate("callID", call.vertoCallId);
            // Unlike the other builders, the remote caller name here echoes the stored
            // callerIdName rather than a constant.
            dialogParams.accumulate("remote_caller_id_name", connectionParameters.callerIdName);
            dialogParams.accumulate("remote_caller_id", connectionParameters.remoteCallerIdNumber);
            dialogParams.accumulate("callee_id_name", connectionParameters.calleeIdName);
            dialogParams.accumulate("callee_id_number", connectionParameters.calleeIdNumber);
            jsonParams.accumulate("dialogParams", dialogParams);
            jsonParams.accumulate("sessid", channel.channelKey);
            jsonMessage.accumulate("params", jsonParams);
            jsonMessage.accumulate("id", nextRequestId.getAndIncrement());
            SCLogger.d("VertoSignalingHandler", jsonMessage.toString());
            return jsonMessage.toString();

        } catch (Exception e) {
            SCLogger.e("VertoSignalingHandler", "Json accumulate error", e);
            // A build failure is reported against the call, and callers pass the resulting null on
            // to sendToSocket.
            onCallError(ErrorType.ErrorJson, "Json error", ErrorOrigin.Internal, null, call.destination);
        }
        return null;
    }

    private String buildTransferMessage(String destination, ChannelState channel, SessionParameters connectionParameters, CallParameters call) {
        // Same dialog payload as buildModifyMessage. The action is "transfer", and the target goes
        // into params.destination, which sendTransfer fills from its argument.
        try {
            JSONObject jsonMessage = new JSONObject();
            JSONObject jsonParams = new JSONObject();
            JSONObject dialogParams = new JSONObject();
            JSONObject videoParams = new JSONObject();

            jsonMessage.accumulate("jsonrpc", "2.0");
            jsonMessage.accumulate("method", "verto.modify");


            dialogParams.accumulate("useVideo", call.video ? "true" : "false");
            dialogParams.accumulate("useStero", connectionParameters.useStereo);
            dialogParams.accumulate("screenShare", connectionParameters.screenShare);
            dialogParams.accumulate("useCamera", connectionParameters.useCamera);
            dialogParams.accumulate("useMic", connectionParameters.useMic);
            dialogParams.accumulate("useSpeak", connectionParameters.useSpeak);
            dialogParams.accumulate("tag", connectionParameters.tag);
            dialogParams.accumulate("localTag", null);
            dialogParams.accumulate("login", channel.login);

            videoParams.accumulate("minWidth", 0);
            videoParams.accumulate("minHeight", 0);
            videoParams.accumulate("maxWidth", 0);
            videoParams.accumulate("maxHeight", 0);
            videoParams.accumulate("minFrameRte", 0);

            dialogParams.accumulate("videoParams", videoParams);

            dialogParams.accumulate("destination_number", connectionParameters.destinationNumber);
            dialogParams.accumulate("caller_id_name", connectionParameters.callerIdName);
            dialogParams.accumulate("caller_id_number", connectionParameters.callerIdNumber);
            dialogParams.accumulate("outgoingBandwith", connectionParameters.outgoingBandwidth);
            dialogParams.accumulate("incomingBandwith", connectionParameters.incomingBandwidth);
            dialogParams.accumulate("dedEnc", connectionParameters.dedEnc);
            dialogParams.accumulate("mirrorInput", connectionParameters.mirrorInput);
            dialogParams.accumulate("callID", call.vertoCallId);
            dialogParams.accumulate("remote_caller_id_name", "Android");
            dialogParams.accumulate("remote_caller_id", connectionParameters.destinationNumber);
            dialogParams.accumulate("callee_id_name", connectionParameters.calleeIdName);
            dialogParams.accumulate("callee_id_number", connectionParameters.calleeIdNumber);
            jsonParams.accumulate("dialogParams", dialogParams);
            // Both the action and the destination sit at params level, beside dialogParams.
            jsonParams.accumulate("action", "transfer");
            jsonParams.accumulate("destination", destination);
            jsonParams.accumulate("sessid", channel.channelKey);
            jsonMessage.accumulate("params", jsonParams);
            jsonMessage.accumulate("id", nextRequestId.getAndIncrement());
            SCLogger.d("VertoSignalingHandler", jsonMessage.toString());
            return jsonMessage.toString();

        } catch (Exception e) {
            SCLogger.e("VertoSignalingHandler", "Json accumulate error", e);
            // The error is reported against the current call's destination, not against the
            // transfer target.
            onCallError(ErrorType.ErrorJson, "Json error", ErrorOrigin.Internal, null, call.destination);
        }
        return null;

    }

    private String buildSubscribeMessage(String presenceTarget, boolean subscribe) {
        // Produces {"method":"verto.subscribe" or
        // "verto.unsubscribe","params":{"eventChannel":[target]}}. There is no sessid and no
        // dialog, so the socket it is sent on decides which session it applies to.
        try {
            JSONObject jsonMessage = new JSONObject();
            JSONObject jsonParams = new JSONObject();
            JSONArray presenceTargets = new JSONArray();

            jsonMessage.accumulate("jsonrpc", "2.0");
            jsonMessage.accumulate("method", subscribe ? "verto.subscribe" : "verto.unsubscribe");
            // Always a one-element array. Each presence target is subscribed or unsubscribed in
            // its own request.
            presenceTargets.put(presenceTarget);
            jsonParams.accumulate("eventChannel", presenceTargets);
            jsonMessage.accumulate("params", jsonParams);
            // Each subscribe or unsubscribe uses up a request id, even if sendToSocket later
            // refuses it.
            jsonMessage.accumulate("id", nextRequestId.getAndIncrement());

            return jsonMessage.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // The failure is not tied to any call, so no destination is passed.
            onCallError(ErrorType.ErrorJson, "Json error", ErrorOrigin.Internal, null, null);
        }
        return null;
    }

    private JSONObject buildInfoMessage(final JSONObject info, CallParameters params) {
        // Returns the JSONObject rather than a string, so sendSocketMessage and sendMediaMessage
        // can read back its id after sending it.
        try {
            JSONObject jsonMessage = new JSONObject();
            JSONObject jsonParams = new JSONObject();
            JSONObject dialogParams = new JSONObject();

            jsonMessage.accumulate("jsonrpc", "2.0");
            jsonMessage.accumulate("method", "verto.info");
            // Without call parameters, dialogParams stays empty and no sessid is added.
            if (params != null) {
                dialogParams.accumulate("callID", params.vertoCallId);
                // Unlike the dialog builders, sessid here sits at the top level of the message,
                // not inside params. Its value comes from sessionParameters.socketId, not from
                // channel.channelKey.
                jsonMessage.accumulate("sessid", params.sessionParameters.socketId);
            }
            jsonParams.accumulate("dialogParams", dialogParams);
            // msg is the caller's object unchanged, for example {"data":{...},"inDialog":true}
            // from sendChannelMessage or buildVideoInfoMessage.
            jsonParams.accumulate("msg", info);
            jsonMessage.accumulate("params", jsonParams);
            jsonMessage.accumulate("id", nextRequestId.getAndIncrement());
            return jsonMessage;
        } catch (Exception e) {
            e.printStackTrace();
            onCallError(ErrorType.ErrorJson, "Json error", ErrorOrigin.Internal, null, null);
        }
        return null;
    }

    private void storeMessageValue(VertoMessage message, Object keyValue) {
        // A JSONObject.NULL value is not null, but it matches none of the branches below, so info
        // stays null and infoType stays -1.
        if (keyValue == null) {
            return;
        }

        if (keyValue.getClass() == JSONObject.class) {
            JSONObject jsonObject = (JSONObject) keyValue;

            // The object is kept twice: as text for listeners and as infoJson for handleInfo,
            // which checks its "type" key.
            message.info = JSONUtils.toJsonString(jsonObject);
            message.infoJson = jsonObject;
            // infoType codes used by handleInfo and notifyChannelInfoMessage: 1 for an object, 2
            // for a string, 3 for an integer. Any other value type leaves the defaults.
            message.infoType = 1;
        }
        if (keyValue.getClass() == String.class) {
            message.info = (String) keyValue;
            message.infoType = 2;
        }

        if (keyValue.getClass() == Integer.class) {
            message.info = keyValue.toString();
            message.infoType = 3;
        }

    }

    /**
     * Needs agentCall as the template. The agent lists are copied with ArrayList.clone, which
     * copies the lists but not their elements. destination and vertoCallId both take the remote
     * callId.
     */
    private void createAgentCall(VertoMessage message, String channelName) {
        // Without the agent template there is nothing to copy video, queue and agent settings
        // from, so the invite is dropped here.
        if (agentCall == null) {
            return;
        }

        CallParameters newCall = new CallParameters(-1);
        newCall.video = agentCall.video;
        // The new call starts with its local video not set up and content "none", whether or not
        // it has video.
        newCall.localVideoInfo = new VideoInfo(newCall.video, false, "none");
        newCall.sessionParameters = new SessionParameters();
        // The external parameters are rebuilt through a toIntent round trip, so the new call gets
        // its own object and does not share the template's.
        newCall.externalParameter = new Torberen_External_Parameter(agentCall.externalParameter.toIntent(null));
        newCall.destination = newCall.vertoCallId = message.callId;
        // AGENT_INVITE puts this call on the incoming path in onLocalDescription, where its local
        // SDP is parked until releaseCallHold accepts the call.
        newCall.state = "AGENT_INVITE";
        newCall.isRinging = true;
        newCall.socketName = channelName;
        newCall.switchPath = agentCall.switchPath;
        newCall.agentInfo = new AgentInfo(agentCall.agentInfo.toIntent(null));

        newCall.sessionParameters.availableAgents = (ArrayList) agentCall.sessionParameters.availableAgents.clone();
        newCall.sessionParameters.busyAgents = (ArrayList) agentCall.sessionParameters.busyAgents.clone();
        newCall.sessionParameters.waitingCalls = (ArrayList) agentCall.sessionParameters.waitingCalls.clone();
        newCall.sessionParameters.queueId = agentCall.sessionParameters.queueId;
        newCall.sessionParameters.queueName = agentCall.sessionParameters.queueName;
        newCall.sessionParameters.queueType = agentCall.sessionParameters.queueType;
        // logId is what findCallByCaller compares, so later channel-state events for this call are
        // matched on the invite's caller_id_name.
        newCall.sessionParameters.logId = message.callerIdName;
        // socketId ties the call to the agent socket. buildInfoMessage uses it as sessid.
        newCall.sessionParameters.socketId = channelName;
        newCall.sessionParameters.calleeIdName = agentCall.agentInfo.callInfo.username;
        newCall.sessionParameters.remoteSdp = message.sdp;
        registerCall(newCall);
        uiStartPending = true;
        // currentCallId makes this the call that currentCallEvent and sendTransfer act on.
        currentCallId = newCall.destination;
        eventDispatcher.notifyRinging(buildCallEventById(currentCallId));
        startForegroundCall("PUSHCALL", agentCall.externalParameter);
        // "keyguard" is the KEYGUARD_SERVICE name. The UI is started directly only while the
        // device is locked. Otherwise only the ringing notification and foreground call announce
        // it.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService("keyguard");
        if(keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode()) {
            startUi(newCall.destination, newCall.destination);
        }
        Ring.getInstance().startRing(this, true, null);
        // The remote offer from the invite is applied to the new peer connection. The local answer
        // later arrives in onLocalDescription.
        createPeerConnection(newCall, message.sdp);
    }

    /**
     * Only JSON infos with "type" equal to "video_type" are acted on, and only for video calls.
     * JSON infos with any other "type" are dropped, not forwarded. A missing setup, active or
     * content key throws and is logged.
     */
    private void handleInfo(String socketName, VertoMessage message) {
        // Called from dispatchMethod only when info is non-null, so message.info is set here.
        logger.info("handleInfo", message.info);

        // An infoType of 1 guarantees that infoJson was stored. JSON infos that lack a "type" key
        // take the else branch.
        if (message.infoType == 1 && message.infoJson.has("type")) {
            try {
                JSONObject info = message.infoJson;
                if ("video_type".equals(info.getString("type"))) {

                    // getBoolean and getString throw when a key is missing, and the catch below
                    // then drops the whole info.
                    boolean isSetup = info.getBoolean("setup");
                    boolean isActive = info.getBoolean("active");
                    String content = info.getString("content");
                    VideoInfo videoInfo = new VideoInfo(isSetup, isActive, content);
                    CallParameters callParameters = findCall(message.callId);
                    // The call is found by the message's callID. Audio-only calls ignore video
                    // info.
                    if (callParameters != null && callParameters.video) {
                        callParameters.remoteVideoInfo = videoInfo;
                        // The event is built from the current call, not necessarily from the call
                        // the info was found for.
                        eventDispatcher.notifyRemoteVideoInfo(currentCallEvent());

                    }

                }


            } catch (JSONException e) {
                logger.verbose("handleInfo", "err", e);
            }
        } else {
            // String, integer and untyped JSON infos reach listeners with their raw text and
            // infoType code.
            eventDispatcher.notifyChannelInfoMessage(message.callId, message.info, message.infoType);
        }
    }

    /**
     * Stores the value of a verto message key in the matching field.
     *
     * @param key     the JSON key
     * @param value   the value if it is a string
     * @param iValue  the value if it is an integer
     * @param message the message to fill
     */
    private void applyMessageKey(String key, String value, Integer iValue, VertoMessage message) {
        // value is set only for strings and iValue only for Integers. Keys whose value is an
        // object arrive with both null, so the flag cases such as "result" and "error" ignore the
        // values.
        switch (key) {
            case "code":
                SCLogger.d("VertoSignalingHandler", key + " : " + iValue.toString());
                // falls through: the error code is kept as cause code
            case "causeCode":
                message.causeCode = iValue;
                break;
            case "cause":
                message.cause = value;
                break;

            case "result":
                // Any "result" key sets the flag, whatever its content. handleResult then acts
                // only on the text in message.message.
                message.isResult = true;
                break;
            /*
              Handle session Id type of socket in case this key is meet.
             */
            case "sessid":
                SCLogger.d("VertoSignalingHandler", key + " : " + value);
                // Recorded but not read by any handler shown here.
                message.sessionId = value;
                break;
            case "eventSerno":
                // The ChannelEvent fields are filled from the nested data of verto.event messages.
                // handleChannelState reads only channelCallState and callerName.
                message.channelState.eventSerial = iValue;
                break;
            /*
              Each stream's state is listed under this keyword.
             */
            case "channelState":
                message.channelState.channelState = value;
                break;
            /*
              Retrieve useful info about caller's channel stat.
             */
            case "channelCallState":
                message.channelState.channelCallState = value;
                break;
            /*
              Retrieve useful info about caller's channel stat.
             */
            case "originalChannelCallState":
                message.channelState.originalChannelCallState = value;
                break;
            /*
              Give access to partitionning the info of the caller end according to DIRECTION.
             */
            case "presenceCallDirection":
                message.channelState.callDirection = value;
                break;
            /*
              Give identifier to the caller's presence channel.
             */
            case "channelPresenceID":
                message.channelState.presenceId = value;
                break;
            case "channelUUID":
                message.channelState.channelUuid = value;
                break;
            /*
              Holding caller's number.
             */
            case "callerIDNumber":
                message.channelState.callerNumber = value;
                break;
            /*
              Holding caller's name.
             */
            case "callerIDName":
                // This callerName is what handleChannelState uses to find the call, by comparing
                // it with each call's logId.
                message.channelState.callerName = value;
                break;

            case "callee_id_name":
                message.calleeIdName = value;
                break;

            case "callee_id_number":
                message.calleeIdNumber = value;
                break;


            /*
              Holding callee's name.
             */
            case "calleeIDName":
                message.channelState.calleeName = value;
                break;
            /*
              Holding callee's number.
             */
            case "calleeIDNumber":
                message.channelState.calleeNumber = value;
                break;
            case "message":
                SCLogger.d("VertoSignalingHandler", key + " : " + value);
                message.message = value;
                break;
            // Ignored on purpose so that the key is not logged as unhandled.
            case "jsonrpc":
                break;
            case "callID":
                // Most handlers look calls up by this value, often falling back to callerIdName or
                // calleeIdName.
                message.callId = value;
                break;
            case "sdp":
                message.sdp = value;
                break;
            // Appended after "@" to the presence URI built by buildPresenceUri.
            case "verto_h_domain_name":
                message.domainName = value;
                break;
            case "eventChannel":
                message.channelState.eventChannel = value;
                break;
            /*
              Fs's ID holder.
             */
            case "verto_h_fs_id":
                // A non-empty fsId makes dispatchMethod rewrite the socket path and every call's
                // switchPath.
                message.fsId = value;
                break;
            case "id":
                SCLogger.d("VertoSignalingHandler", key + " : " + iValue.toString());
                message.id = iValue;
                break;
            case "display_number":
                message.displayNumber = value;
                break;
            case "display_direction":
                message.displayDirection = value;
                break;
            case "error":
                // An error object usually carries nested "code" and "message". For example
                // {"error":{"code":-32000,"message":"Authentication Required"}} sets hasError,
                // then causeCode -32000 through the code fall-through, then message. This is
                // exactly the case handleError retries.
                message.hasError = true;
                break;
            /*
              Holding caller's name under a callerIDName type of label.
             */
            case "caller_id_name":
                // handleInvite, handleAttach and handleDisplay also try this name as a call key.
                message.callerIdName = value;
                break;

            case "caller_id_number":
                message.callerIdNumber = value;
                break;
            case "method":
                SCLogger.d("VertoSignalingHandler", key + " : " + value);

                DEFINE.SipMethod method;
                // Only these eight method names are mapped. Any other name leaves method at none,
                // so dispatchMessage does not call dispatchMethod for the message.
                switch (value) {
                    case "verto.invite":
                        method = DEFINE.SipMethod.invite;
                        break;
                    case "verto.media":
                        method = DEFINE.SipMethod.media;
                        break;
                    case "verto.attach":
                        method = DEFINE.SipMethod.attach;
                        break;
                    case "verto.display":
                        method = DEFINE.SipMethod.display;
                        break;
                    case "verto.answer":
                        method = DEFINE.SipMethod.answer;
                        break;
                    case "verto.info":
                        method = DEFINE.SipMethod.info;
                        break;
                    case "verto.bye":
                        method = DEFINE.SipMethod.bye;
                        break;
                    case "verto.event":
                        method = DEFINE.SipMethod.event;
                        break;
                    default:
                        SCLogger.e("Verto KEY Handler", "Unhandled verto method : " + value);
                        // Returning here skips the assignment below and keeps the none default.
                        return;
                }
                message.method = method;
                break;
            case "verto_h_transferred_to_agent":
                // The raw value is parsed by parseRemoteId in handleAttach and handleDisplay into
                // the agent mail.
                message.transferredToAgent = value;
                break;
            default:
                // Keys not listed above, including nested ones such as "params" and "type", are
                // only logged.
                SCLogger.d("VertoSignalingHandler", "unhandled verto message key");
                SCLogger.d("VertoSignalingHandler", key + " : " + value);
                break;
        }
    }

    private String buildByeMessage(ChannelState channel, SessionParameters connectionParameters, CallParameters call) {
        // Sent by endCall and onDestroy. Like answer and attach, the caller number fields carry
        // remoteCallerIdNumber. A failure is reported without a call destination.
        try {
            JSONObject jsonMessage = new JSONObject();
            JSONObject jsonParams = new JSONObject();
            JSONObject dialogParams = new JSONObject();
            JSONObject videoParams = new JSONObject();

            jsonMessage.accumulate("jsonrpc", "2.0");
            // verto.bye carries no action or reason, only the dialog identified by callID and
            // sessid.
            jsonMessage.accumulate("method", "verto.bye");

            dialogParams.accumulate("useVideo", call.video ? "true" : "false");
            dialogParams.accumulate("useStero", connectionParameters.useStereo);
            dialogParams.accumulate("screenShare", connectionParameters.screenShare);
            dialogParams.accumulate("useCamera", connectionParameters.useCamera);
            dialogParams.accumulate("useMic", connectionParameters.useMic);
            dialogParams.accumulate("useSpeak", connectionParameters.useSpeak);
            dialogParams.accumulate("tag", connectionParameters.tag);
            dialogParams.accumulate("localTag", null);
            dialogParams.accumulate("login", channel.login);

            videoParams.accumulate("minWidth", 0);
            videoParams.accumulate("minHeight", 0);
            videoParams.accumulate("maxWidth", 0);
            videoParams.accumulate("maxHeight", 0);
            videoParams.accumulate("minFrameRte", 0);

            dialogParams.accumulate("videoParams", videoParams);
            dialogParams.accumulate("caller_id_name", connectionParameters.callerIdName);
            dialogParams.accumulate("caller_id_number", connectionParameters.remoteCallerIdNumber);
            dialogParams.accumulate("outgoingBandwith", connectionParameters.outgoingBandwidth);
            dialogParams.accumulate("incomingBandwith", connectionParameters.incomingBandwidth);
            dialogParams.accumulate("dedEnc", connectionParameters.dedEnc);
            dialogParams.accumulate("mirrorInput", connectionParameters.mirrorInput);
            dialogParams.accumulate("callID", call.vertoCallId);
            dialogParams.accumulate("remote_caller_id_name", "Android");
            dialogParams.accumulate("remote_caller_id", connectionParameters.remoteCallerIdNumber);
            dialogParams.accumulate("callee_id_name", connectionParameters.calleeIdName);
            dialogParams.accumulate("callee_id_number", connectionParameters.calleeIdNumber);
            jsonParams.accumulate("dialogParams", dialogParams);
            jsonParams.accumulate("sessid", channel.channelKey);
            jsonMessage.accumulate("params", jsonParams);
            jsonMessage.accumulate("id", nextRequestId.getAndIncrement());
            SCLogger.d("VertoSignalingHandler", jsonMessage.toString());
            return jsonMessage.toString();

        } catch (Exception e) {
            SCLogger.e("VertoSignalingHandler", "Json accumulate error", e);
            onCallError(ErrorType.ErrorJson, "Json error", ErrorOrigin.Internal, null, null);

        }
        return null;
    }

    private String buildAttachMessage(final ChannelState channel, SessionParameters connectionParameters, CallParameters call, String sdp) {

        // Used instead of invite or answer once signalingStarted is set, so a call whose peer
        // connection was rebuilt after a reconnect rejoins the same dialog with its new local SDP.
        try {
            JSONObject jsonMessage = new JSONObject();
            JSONObject jsonParams = new JSONObject();
            JSONObject dialogParams = new JSONObject();
            JSONObject videoParams = new JSONObject();

            jsonMessage.accumulate("jsonrpc", "2.0");
            // Apart from the method name, the payload has the same shape as buildAnswerMessage's,
            // except that remote_caller_id_name is the constant "Android".
            jsonMessage.accumulate("method", "verto.attach");

            jsonParams.accumulate("sdp", sdp);
            dialogParams.accumulate("useVideo", call.video ? "true" : "false");
            dialogParams.accumulate("useStero", connectionParameters.useStereo);
            dialogParams.accumulate("screenShare", connectionParameters.screenShare);
            dialogParams.accumulate("useCamera", connectionParameters.useCamera);
            dialogParams.accumulate("useMic", connectionParameters.useMic);
            dialogParams.accumulate("useSpeak", connectionParameters.useSpeak);
            dialogParams.accumulate("tag", connectionParameters.tag);
            dialogParams.accumulate("localTag", null);
            dialogParams.accumulate("login", channel.login);

            videoParams.accumulate("minWidth", 0);
            videoParams.accumulate("minHeight", 0);
            videoParams.accumulate("maxWidth", 0);
            videoParams.accumulate("maxHeight", 0);
            videoParams.accumulate("minFrameRte", 0);

            dialogParams.accumulate("videoParams", videoParams);
            dialogParams.accumulate("caller_id_name", connectionParameters.callerIdName);
            dialogParams.accumulate("caller_id_number", connectionParameters.remoteCallerIdNumber);
            dialogParams.accumulate("outgoingBandwith", connectionParameters.outgoingBandwidth);
            dialogParams.accumulate("incomingBandwith", connectionParameters.incomingBandwidth);
            dialogParams.accumulate("dedEnc", connectionParameters.dedEnc);
            dialogParams.accumulate("mirrorInput", connectionParameters.mirrorInput);
            dialogParams.accumulate("callID", call.vertoCallId);
            dialogParams.accumulate("remote_caller_id_name", "Android");
            dialogParams.accumulate("remote_caller_id", connectionParameters.remoteCallerIdNumber);
            dialogParams.accumulate("callee_id_name", connectionParameters.calleeIdName);
            dialogParams.accumulate("callee_id_number", connectionParameters.calleeIdNumber);
            jsonParams.accumulate("dialogParams", dialogParams);
            jsonParams.accumulate("sessid", channel.channelKey);
            jsonMessage.accumulate("params", jsonParams);
            jsonMessage.accumulate("id", nextRequestId.getAndIncrement());
            SCLogger.d("VertoSignalingHandler", jsonMessage.toString());
            return jsonMessage.toString();

        } catch (Exception e) {
            SCLogger.e("VertoSignalingHandler", "Json accumulate error", e);
            // The error is reported against the call, and onLocalDescription then sends the
            // resulting null.
            onCallError(ErrorType.ErrorJson, "Json error", ErrorOrigin.Internal, null, call.destination);
        }
        return null;
    }


    /**
     * Unlike addSubscriptionIfAbsent, this sends the subscribe again even if the target is already
     * recorded. The target is recorded only after a successful send.
     */
    private void addSubscription(String channelName, String target) {
        // The subscribe is sent whether or not the target is already recorded. The check below
        // only keeps the set free of duplicates.
        ChannelState channel = findCallGroup(channelName);
        if (target != null && channel != null) {
            // If the socket is closed or the message cannot be built, nothing is recorded and no
            // retry is scheduled.
            if (sendToSocket(channelName, buildSubscribeMessage(target, true))) {
                if (!channel.subscriptions.contains(target)) {
                    synchronized (channel.subscriptions) {
                        channel.subscriptions.add(target);
                    }
                }
            }
        }
    }

    /**
     * Finds, among the calls of a socket, the one whose log id matches the given caller.
     *
     * @param socketName the socket name
     * @param callerName the caller name sent in the channel state
     * @return the matching call, or null
     */
    private CallParameters findCallByCaller(String socketName, String callerName) {
        // Iterates while holding the lock on the call ids. Ids that are null or no longer known
        // are skipped.
        ChannelState channel = findCallGroup(socketName);
        // Returns the first matching call in the iteration order of callIds.
        if (channel != null) {
            synchronized (channel.callIds) {
                for (String callId : channel.callIds) {
                    if (callId != null) {
                        CallParameters call = findCall(callId);
                        // A null callerName never matches, so events without a caller name change
                        // no call.
                        if (call != null && call.sessionParameters.logId.equals(callerName)) {
                            return call;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Processes an "attach" message: the call is attached again with the remote SDP.
     *
     * @param message    the message to be processed
     * @param socketName the socket name
     */
    private void handleAttach(VertoMessage message, String socketName) {
        // The acknowledgement is sent before the call is looked up, so the server gets it even
        // when the call is unknown.
        sendToSocket(socketName, buildResultMessage("verto.attach"));
        // Lookup order is caller name, then callee name, then callID. Example: with callerIdName
        // "x" registered, that call is used even if callID also names a call.
        CallParameters call = findCall(hasCall(message.callerIdName) ? message.callerIdName
                : hasCall(message.calleeIdName) ? message.calleeIdName : message.callId);
        if (call == null) {
            return;
        }
        // The peer connection is created again with the remote SDP from the attach. This is the
        // case after reconnectSocket or reconnectAll released the peer connections.
        createPeerConnection(call, message.sdp);
        // Kept to decide at the end whether listeners should be told the agent changed.
        String previousAgentMail = call.agentMail;
        if (previousAgentMail == null) {
            // displayNumber only fills an agent mail that was empty. A transfer or a non-empty
            // calleeIdNumber below overrides it.
            call.agentMail = parseRemoteId(message.displayNumber);
        }
        if (message.transferredToAgent != null) {
            // The presence URI is derived from agentMail, so the old subscription is removed
            // before agentMail switches to the agent.
            removeSubscription(socketName, buildPresenceUri(call));
            call.agentMail = parseRemoteId(call.sessionParameters.transferredToAgent = message.transferredToAgent);
            call.transferred = true;
        } else if (message.calleeIdNumber != null && message.calleeIdNumber.length() != 0) {
            // parseRemoteId returns null for a plain number, so a numeric calleeIdNumber clears
            // agentMail.
            call.agentMail = parseRemoteId(message.calleeIdNumber);
        }
        // A missing domain keeps the previously known one, which buildPresenceUri appends.
        if (message.domainName != null) {
            call.domainName = message.domainName;
        }
        if (socketName != null) {
            // The new presence URI is subscribed even if it is already recorded. buildPresenceUri
            // returns null when agentMail is null, and addSubscription ignores null.
            addSubscription(socketName, buildPresenceUri(call));
        }
        if (call.agentMail != null) {
            Torberen_External_Parameter externalParameter = call.externalParameter;
            // A timer of -1 means the call has not yet been marked connected. A reattach on a
            // connected call keeps its original answer time.
            if (externalParameter != null && externalParameter.timer == -1) {
                externalParameter.callState = "STATE_CONNECTED";
                externalParameter.timer = SystemClock.elapsedRealtime();
                call.sessionParameters.answerTime = SystemClock.elapsedRealtime();
            }
            // Listeners are notified only when the agent mail changed. A first mail after null
            // counts as a change.
            if (!call.agentMail.equals(previousAgentMail)) {
                eventDispatcher.notifyCallInfo(currentCallEvent());
            }
        }
    }

    /**
     * Events are matched to calls whose logId equals the event's callerName. HELD sets held,
     * UNHELD clears it, and ACTIVE reports unheld only if it was
     * set. Nothing happens without a channelCallState.
     */
    void handleChannelState(VertoMessage message, String socketName) {
        // Runs on its own executor task, queued by dispatchMethod for verto.event messages.
        VertoMessage.ChannelEvent state = message.channelState;
        if (state.channelCallState == null) {
            return;
        }
        // The HELD case returns directly and the others break. Nothing follows the switch, so both
        // exits end the method.
        switch (state.channelCallState) {
            case "HELD":
                CallParameters heldCall = findCallByCaller(socketName, state.callerName);
                if (heldCall != null) {
                    heldCall.held = true;
                    eventDispatcher.notifyHeld(buildCallEventById(heldCall.destination));
                }
                return;

            case "UNHELD":
                CallParameters unheldCall = findCallByCaller(socketName, state.callerName);
                if (unheldCall != null) {
                    unheldCall.held = false;
                    eventDispatcher.notifyUnheld(buildCallEventById(unheldCall.destination));
                } else {
                    return;
                }
                break;
            case "ACTIVE":
                CallParameters activeCall = findCallByCaller(socketName, state.callerName);
                if (activeCall != null) {
                    if (activeCall.held) {
                        activeCall.held = false;
                        eventDispatcher.notifyUnheld(buildCallEventById(activeCall.destination));
                    }
                } else {
                    return;
                }
                break;
            default:
                // Other states are only logged, and no call is looked up for them.
                SCLogger.i("handleSocket", "unhandled channelCallState : " + state.channelCallState);
                break;
        }

    }


    /**
     * Builds an invite message (sent to the server) from existing parameters.
     *
     * @param connectionParameters the session parameters of the call
     * @return the build verto invite message
     */
    String buildInviteMessage(final ChannelState channel, SessionParameters connectionParameters, CallParameters callParameters, String sdp) {
        // Sent by onLocalDescription for outgoing states. Unlike the answer, it carries
        // destination_number, the local callerIdNumber, and userVariables with bid and log ids.
        try {
            JSONObject jsonMessage = new JSONObject();
            JSONObject jsonParams = new JSONObject();
            JSONObject dialogParams = new JSONObject();
            JSONObject videoParams = new JSONObject();

            jsonMessage.accumulate("jsonrpc", "2.0");
            jsonMessage.accumulate("method", "verto.invite");

            jsonParams.accumulate("sdp", sdp);
            dialogParams.accumulate("useVideo", callParameters.video ? "true" : "false");
            dialogParams.accumulate("useStero", connectionParameters.useStereo);
            dialogParams.accumulate("screenShare", connectionParameters.screenShare);
            dialogParams.accumulate("useCamera", connectionParameters.useCamera);
            dialogParams.accumulate("useMic", connectionParameters.useMic);
            dialogParams.accumulate("useSpeak", connectionParameters.useSpeak);
            dialogParams.accumulate("tag", connectionParameters.tag);
            dialogParams.accumulate("localTag", null);
            dialogParams.accumulate("login", channel.login);

            videoParams.accumulate("minWidth", 0);
            videoParams.accumulate("minHeight", 0);
            videoParams.accumulate("maxWidth", 0);
            videoParams.accumulate("maxHeight", 0);
            videoParams.accumulate("minFrameRte", 0);
            // userVariables holds bid_id and log_id from the call, plus fixed "from" and
            // "platform" markers.
            dialogParams.accumulate("userVariables", buildUserVariables(callParameters));
            dialogParams.accumulate("videoParams", videoParams);

            dialogParams.accumulate("destination_number", connectionParameters.destinationNumber);
            dialogParams.accumulate("caller_id_name", connectionParameters.callerIdName);
            dialogParams.accumulate("caller_id_number", connectionParameters.callerIdNumber);
            dialogParams.accumulate("outgoingBandwith", connectionParameters.outgoingBandwidth);
            dialogParams.accumulate("incomingBandwith", connectionParameters.incomingBandwidth);
            dialogParams.accumulate("dedEnc", connectionParameters.dedEnc);
            dialogParams.accumulate("mirrorInput", connectionParameters.mirrorInput);
            dialogParams.accumulate("callID", callParameters.vertoCallId);
            dialogParams.accumulate("remote_caller_id_name", "Android");
            // remote_caller_id carries the destination number, the same value as
            // destination_number.
            dialogParams.accumulate("remote_caller_id", connectionParameters.destinationNumber);
            dialogParams.accumulate("callee_id_name", connectionParameters.calleeIdName);
            dialogParams.accumulate("callee_id_number", connectionParameters.calleeIdNumber);
            jsonParams.accumulate("dialogParams", dialogParams);
            jsonParams.accumulate("sessid", channel.channelKey);
            jsonMessage.accumulate("params", jsonParams);
            jsonMessage.accumulate("id", nextRequestId.getAndIncrement());
            SCLogger.d("VertoSignalingHandler", jsonMessage.toString());
            return jsonMessage.toString();
        } catch (Exception e) {
            SCLogger.e("VertoSignalingHandler", "Json accumulate error", e);
            // On failure the call is reported and onLocalDescription sends null instead of an
            // invite.
            onCallError(ErrorType.ErrorJson, "Json error", ErrorOrigin.Internal, null, callParameters.destination);

        }
        return null;

    }

    private void handleBye(VertoMessage message, String socketName) {
        SCLogger.d("VertoSignalingHandler", "handle_bye on socket  " + socketName);
        // The call is found by the server's callID through findCallByRemoteId, not by the local
        // key the other handlers use.
        CallParameters call = findCallByRemoteId(message.callId);
        if (call != null) {

            SCLogger.d("VertoSignalingHandler", "handle_bye on call " + call.destination);
            // This class's endCall answers with its own verto.bye and unsubscribe when the socket
            // is still open, then hands the call to the superclass.
            endCall(call.destination, null);
        } else {

            SCLogger.e("VertoSignalingHandler", "call not found " + message.callId);
            // A bye for an unknown call is reported as a socket error. dispatchMethod still
            // broadcasts state 3 afterwards.
            reportSocketError(true, socketName, new Throwable(), "hangup call not found", "handle_bye");
        }
    }

    /**
     * Called from VertoSocketListener.onMessage on the websocket's thread. Only the parsing runs
     * here, and all the handling is queued on the executor.
     */
    void handleSocketMessage(final String message, final String channelName) {
        VertoMessage vertoMessage = new VertoMessage();
        JSONObject jsonMessage = JSONUtils.createJsonObject(message);
        // Text that does not parse as a JSON object is reported as a JSON error with no socket or
        // call attached, and is dropped.
        if (jsonMessage == null) {
            onCallError(ErrorType.ErrorJson, "Json error", ErrorOrigin.Internal, null, null);
            return;
        }
        // The message is flattened completely before it is queued, so the handler sees a finished
        // VertoMessage.
        fillMessageFromJson(vertoMessage, jsonMessage);
        dispatchMessage(vertoMessage, channelName);
    }

    private void handleDisplay(VertoMessage message, String socketName) {
        // State 1 is broadcast before the lookup, even when no call matches.
        broadcastState(1);
        String key;
        CallParameters params = null;
        // Lookup order is callID, then callee name, then caller name. This differs from
        // handleAttach, which tries the caller name first.
        if (hasCall(message.callId)) {
            key = message.callId;
            params = findCall(key);
        } else if (hasCall(message.calleeIdName)) {
            key = message.calleeIdName;
            params = findCall(key);
        } else if (hasCall(message.callerIdName)) {
            key = message.callerIdName;
            params = findCall(key);
        }

        if (params == null) {
            return;
        }
        if (incomingCallActive) { // forcing pending call on hold if not yet done
            // holdRequested guards holdCall, so each call gets at most one hold request from here.
            if (!params.holdRequested) {
                params.holdRequested = true;
                holdCall(params.destination);
            }
        } else if (previousCallId != null) {
            if (hasCall(previousCallId)) {
                CallParameters previousParams = findCall(previousCallId);
                if (previousParams != null && !previousParams.holdRequested) {
                    previousParams.holdRequested = true;
                    holdCall(previousCallId);

                }
                previousCallId = null;
            }
        }

        // The first display marks the call connected and records its answer time. Later displays
        // keep it unchanged.
        if (params.externalParameter.timer == -1) {
            params.externalParameter.callState = "STATE_CONNECTED";
            params.externalParameter.timer = SystemClock.elapsedRealtime();
            params.sessionParameters.answerTime = SystemClock.elapsedRealtime();
        }
        // A transfer replaces the presence subscription. The old URI must be built before
        // agentMail changes.
        if (message.transferredToAgent != null) {
            if (socketName != null) {
                removeSubscription(socketName, buildPresenceUri(params));
            }
            params.sessionParameters.transferredToAgent = message.transferredToAgent;
            params.agentMail = parseRemoteId(params.sessionParameters.transferredToAgent);
            params.transferred = true;
        } else {
            // Unlike handleAttach, agentMail is always overwritten here. A numeric displayNumber
            // yields null, and then no presence subscription is added because buildPresenceUri
            // returns null.
            params.agentMail = parseRemoteId(message.displayNumber);
        }
        // Stored raw. The agent mail above holds the parsed form.
        params.sessionParameters.displayNumber = message.displayNumber;
        if (message.domainName != null) {
            params.domainName = message.domainName;
        }
        if (socketName != null) {
            // The IfAbsent variant means repeated displays for the same agent do not send the
            // subscribe again.
            addSubscriptionIfAbsent(socketName, buildPresenceUri(params));
        }
        // Sends the recorded answer time, which is the time from this display or from an earlier
        // one.
        broadcastCallTime(params.sessionParameters.answerTime);
        eventDispatcher.notifyCallInfo(currentCallEvent());
        // Runs last, after agentMail, domain and subscription are updated.
        logAnswerOffer(params.destination);

    }

    private void addSubscriptionIfAbsent(String channelName, String target) {
        // Unlike addSubscription, the set is checked before the message is built, so a target that
        // is already present uses up no request id.
        ChannelState channel = findCallGroup(channelName);
        if (target != null && channel != null) {
            if (!channel.subscriptions.contains(target)) {
                if (sendToSocket(channelName, buildSubscribeMessage(target, true))) {

                    // The contains check above runs outside this lock, and only the add is
                    // guarded.
                    synchronized (channel.subscriptions) {
                        channel.subscriptions.add(target);
                    }
                }
            }

        }
    }

    /**
     * Sends localVideoInfo as a "video_type" info with content "webcam", wrapped in "data" with
     * inDialog. A receiving handleInfo stores it as remoteVideoInfo.
     */
    private JSONObject buildVideoInfoMessage(CallParameters callParameters) {
        // Builds
        // {"inDialog":true,"data":{"setup","type":"video_type","active","content":"webcam"}}, the
        // shape handleInfo on the receiving side recognises.
        JSONObject infoData = new JSONObject();
        JSONObject videoTypeData = new JSONObject();
        try {
            infoData.accumulate("inDialog", Boolean.TRUE);
            // setup and active mirror the call's local video state. The content is always
            // "webcam".
            videoTypeData.accumulate("setup", callParameters.localVideoInfo.isSetup());
            videoTypeData.accumulate("type", "video_type");
            videoTypeData.accumulate("active", callParameters.localVideoInfo.isActive());
            videoTypeData.accumulate("content", "webcam");

            infoData.accumulate("data", videoTypeData);
        } catch (Exception e) {
            e.printStackTrace();
            onCallError(ErrorType.ErrorJson, "Json error", ErrorOrigin.Internal, null, null);
        }
        // The info wrapper adds the callID and a fresh request id. sendMediaMessage sends it after
        // each attach.
        return buildInfoMessage(infoData, callParameters);
    }

    /**
     * Processes an "invite" type of message.
     *
     * @param message the message to be processed
     * @param socketName the socket name
     */
    private void handleInvite(VertoMessage message, String socketName) {
        // The invite is acknowledged before any lookup, so the server gets a result even when the
        // call is unknown and the error branch below runs.
        sendToSocket(socketName, buildResultMessage("verto.invite"));

        // The three lookups decide the branch: by callID for push-created calls, or by caller or
        // callee name for calls registered under those names.
        CallParameters oldCall = findCall(message.callId);
        CallParameters callerCall = findCall(message.callerIdName);
        CallParameters calleeCall = findCall(message.calleeIdName);
        // Audio communication starts before the branch, even when the invite turns out not to
        // match any call.
        if (!audioManager.isInCommunication()) {
            audioManager.startCommunication();
        }
        // A PUSHCALL was created ahead of its invite. The invite supplies its remote identity,
        // dialog id and offer.
        if (oldCall != null && "PUSHCALL".equals(oldCall.state)) {
            Ring.getInstance().startRing(this, true, null);
            eventDispatcher.notifyRinging(buildCallEventById(oldCall.destination));
            logger.info("handle_invite", "found call for " + socketName);
            // The pending timeout is cancelled so it cannot end a call whose invite has now
            // arrived.
            if (oldCall.timeoutTask != null) {
                oldCall.timeoutTask.cancel();
                oldCall.timeoutTask = null;
            }
            oldCall.sessionParameters.calleeIdName = message.calleeIdName;
            oldCall.sessionParameters.calleeIdNumber = message.calleeIdNumber;
            oldCall.sessionParameters.callerIdName = message.callerIdName;
            oldCall.sessionParameters.remoteCallerIdNumber = message.callerIdNumber;
            // From here on, every dialog message for this call carries the server's callID.
            oldCall.vertoCallId = message.callId;
            oldCall.sessionParameters.remoteSdp = message.sdp;
            createPeerConnection(oldCall, message.sdp);
        } else {
            // On the agent socket, an invite that matched no PUSHCALL becomes a new call built
            // from the agent template, on a separate executor task.
            if (agentCall != null && socketName.equals(agentCall.sessionParameters.socketId)) {
                logger.info("handle_invite", "creating call from invite for agent");
                executor.execute(() -> createAgentCall(message, socketName));
            } else if (callerCall != null && calleeCall == null) {
                callerCall.sessionParameters.calleeIdName = message.calleeIdName;
                callerCall.sessionParameters.calleeIdNumber = message.calleeIdNumber;
                callerCall.sessionParameters.callerIdName = message.callerIdName;
                callerCall.sessionParameters.remoteCallerIdNumber = message.callerIdNumber;
                callerCall.vertoCallId = message.callId;
                createPeerConnection(callerCall, message.sdp);

            } else if (calleeCall != null && callerCall == null) {
                calleeCall.sessionParameters.calleeIdName = message.calleeIdName;
                calleeCall.sessionParameters.calleeIdNumber = message.calleeIdNumber;
                calleeCall.sessionParameters.callerIdName = message.callerIdName;
                calleeCall.sessionParameters.remoteCallerIdNumber = message.callerIdNumber;
                calleeCall.vertoCallId = message.callId;
                calleeCall.sessionParameters.remoteSdp = message.sdp;
                ringCall(calleeCall.destination);
            } else {
                logger.info("handle_invite", "agent ?" + ((agentCall != null) ? agentCall.agentMail : "NULL"));
                if (agentCall != null) {
                    logger.info("handle_invite", "buggy, shutting down agent");
                    endAgentConnection();
                }
                reportSocketError(true, socketName, new Throwable(), "handleInvite", "call not found");


            }
        }
    }

    private void removeSubscription(String channelName, String target) {
        // Only recorded targets are unsubscribed. If the send fails, the target stays in the set,
        // so a later unsubscribeAll tries it again.
        ChannelState channel = findCallGroup(channelName);
        if (target != null && channel != null) {
            if (channel.subscriptions.contains(target)) {
                SCLogger.d("unsubscribe Target", target + " for socket " + channelName);
                if (sendToSocket(channelName, buildSubscribeMessage(target, false))) {

                    synchronized (channel.subscriptions) {
                        channel.subscriptions.remove(target);
                    }
                }
            }

        }
    }

    /**
     * Example: agentMail "agent@host" with domainName "dom" gives "presence.agent&amphost@dom".
     * Without a domain it is "presence.agent&amphost". A null agentMail gives null, and every
     * subscription helper ignores a null target.
     */
    private String buildPresenceUri(CallParameters callParameters) {
        String presenceUri = null;
        if (callParameters.agentMail != null) {
            presenceUri = "presence." + callParameters.agentMail.replace("@", "&amp");
            if (callParameters.domainName != null) {
                presenceUri += "@" + callParameters.domainName;
            }
        }
        return presenceUri;
    }

    /**
     * Starts the communication and applies the remote SDP of the call.
     *
     * @param msg    the received message
     * @param socketName the socket name
     */
    private void handleMedia(VertoMessage msg, String socketName) {
        // Reached for verto.media, and for verto.answer when the answer carries SDP and the call
        // is not yet connected.
        SCLogger.d("VertoSignalingHandler", "media is about to start on session : " + socketName);
        if (!audioManager.isInCommunication()) {
            audioManager.startCommunication();
        }

        // Found by the callID key. An unknown call leaves the audio communication started but
        // changes nothing else.
        CallParameters call = findCall(msg.callId);

        if (call != null) {
            // signalingStarted is also set here, so any later local SDP for this call goes out as
            // verto.attach.
            call.isConnected = true;
            call.signalingStarted = true;
            // The remote SDP is applied to the peer connection stored under the call's
            // destination.
            peerFactory.setRemoteSessionDescription(call.destination, msg.sdp);
            eventDispatcher.notifyUnhook(buildCallEventById(call.destination));
        }

    }

    /**
     * Sends a message on an open socket.
     *
     * @param name the socket name
     * @param data the message to be sent
     * @return true if the datum has been successfully sent
     */
    private boolean sendToSocket(String name, String data) {
        ChannelState channel = findCallGroup(name);
        // open is true only between VertoSocketListener.onOpen and onClosed or onFailure, so a
        // message is only sent on an open socket. Returns false for an unknown name, a missing or
        // not-open socket, or when WebSocket.send refuses the message.
        if (channel != null && channel.socket != null && channel.open) {
            // Any payload containing "passwd" is logged only as "login message", so credentials do
            // not reach the log.
            SCLogger.d("send to : " + name, data != null && data.contains("\"passwd\"") ? "login message" : data);
            return channel.socket.send(data);
        }
        return false;
    }

    private JSONObject buildUserVariables(CallParameters call) throws org.json.JSONException {
        // For a null call, as used by the login request, only the from and platform markers are
        // sent.
        JSONObject jsonObject = new JSONObject();
        if (call != null) {
            jsonObject.accumulate("bid_id", call.bidId);
            jsonObject.accumulate("log_id", call.sessionParameters.logId);
        }
        jsonObject.accumulate("from", "mobileSDK");
        jsonObject.accumulate("platform", "android");
        return jsonObject;
    }

    /**
     * Asks the backend whether the incoming call is still available and ends it otherwise.
     *
     * @param call the call to check
     */
    private void checkCallAlive(final CallParameters call) {
        // Runs when an incoming call's socket logs in. The result arrives asynchronously through
        // the callback, which can end the call later.
        TorberenApi torberenApi = new TorberenApi();
        TorberenApi.RequestCallback callback = new TorberenApi.RequestCallback() {

            @Override
            public void onCallable(boolean isCallable) {
            }

            @Override
            public void onResult(String resultSet) {
                // Any result text other than "true" ends the call, and so does a request error.
                // The other two callbacks are ignored.
                if (!resultSet.equals("true")) {
                    endCall(call.destination, null);
                }
            }

            @Override
            public void onError(String error, String errorString, Exception exception) {
                endCall(call.destination, null);
            }

            @Override
            public void onSessionParameters(SessionParameters parameters) {

            }
        };
        // The request identifies the call by its incoming session, socket, caller display name,
        // destination and caller number.
        torberenApi.fetchFifoAppCall(call.incomingSessionId, call.socketName, call.callerDisplayName, call.destination, call.sessionParameters.callerIdNumber, callback);
    }

    @Override
    protected void endCall(String callId, CallParameters call) {
        // A call without socketName or without a channel gets no bye and no unsubscribe; it is
        // only passed on to super.endCall.
        CallParameters params = findCall(callId);
        if (params != null && params.socketName != null) {
            ChannelState channel = findCallGroup(params.socketName);
            if (channel != null) {
                // The presence URI is built from the call before the superclass ends it.
                // Unsubscribe and bye both need the socket still open.
                removeSubscription(channel.channelKey, buildPresenceUri(params));
                sendToSocket(channel.channelKey, buildByeMessage(channel, params.sessionParameters, params));
            }
        }
        // The superclass always runs, even for an unknown call or one without a socket.
        super.endCall(callId, call);
    }

    private void dispatchMethod(VertoMessage message, String socketName) {
        // Runs on the executor task queued by dispatchMessage.
        SCLogger.d("VertoSignalingHandler", "handle_message_method : " + message.method + " for socket " + socketName);
        switch (message.method) {
            case invite:
                handleInvite(message, socketName);
                break;
            case attach:
                handleAttach(message, socketName);
                break;
            case bye:
                handleBye(message, socketName);
                // State 3 is broadcast after every bye, found or not.
                broadcastState(3);
                break;
            case answer:
                CallParameters call = findCall(message.callId);
                if (call != null) {
                    // For a WEBTOAPP call, the answer marks signaling as started and sends a call
                    // notification through TorberenApi.
                    if (call.state.equals("WEBTOAPP")) {
                        call.signalingStarted = true;
                        new TorberenApi().sendCallNotification(call.socketName, call.bidId, call.externalParameter.senderName, call.externalParameter.senderBrand, message.callId, "", "false", "", null, null, "Voxline", null, "Appel Voxline", "");

                    }
                }
                // An answer with SDP for a call that is not yet connected is handled like
                // verto.media, which sets isConnected. A later answer skips this.
                if (call != null) {
                    if (!call.isConnected) {
                        if (message.sdp != null) {
                            handleMedia(message, socketName);
                        }
                    }
                }
                break;
            case media:
                // Reuses the variable declared in the answer case, since switch cases share one
                // scope.
                call = findCall(message.callId);
                if (call != null) {
                    // USERTOUSERC2C calls send their notification with the full external and
                    // identifier fields on media.
                    if (call.state.equals("USERTOUSERC2C")) {
                        new TorberenApi().sendCallNotification(call.socketName, call.bidId, call.externalParameter.senderName, call.externalParameter.senderBrand, message.callId, "", "false", call.externalParameter.torberenContext, call.torberenIdentifier, call.customClientIdentifier, call.appName, call.externalParameter.pushTransfertData, call.externalParameter.notificationTittle, call.externalParameter.notificationBody);
                    }
                }
                // Media is applied whether or not the call was already connected, unlike the
                // answer path.
                handleMedia(message, socketName);
                break;
            case display:
                handleDisplay(message, socketName);
                break;
            case respond:
                break;
            case event:
                // Channel events get their own executor task, so they may run in either order
                // relative to the following messages.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        handleChannelState(message, socketName);
                    }
                });

                break;
            case info:
                // info is null unless the message had a "data" value that was an object, string or
                // integer.
                if (message.info != null) {
                    handleInfo(socketName, message);
                }
                break;
            default:
                SCLogger.d("VertoSignalingHandler", "handle_message_method : unHandled method");
                break;
        }
        if (message.fsId != null && message.fsId.length() > 0) {
            ChannelState channel = findCallGroup(socketName);
            if (channel != null) {
                // Later socket paths point at the switch that sent verto_h_fs_id and keep a
                // "/video" suffix. With fsId "7", ".../video" becomes "/fs_7/video" and anything
                // else becomes "/fs_7". createWebSocket appends socketPath to serverUrl, so later
                // reconnects use this path.
                channel.socketPath = (channel.socketPath.contains("video") ? "/fs_" + message.fsId + "/video" : "/fs_" + message.fsId);
                // The callback returns true for every id. Each call's switchPath gets the same path,
                // with "/video" added for video calls.
                channel.forEachWhile(callId -> {
                    CallParameters params = findCall(callId);
                    if (params != null) {
                        params.switchPath = "/fs_" + message.fsId;
                        if (params.video) {
                            params.switchPath += "/video";
                        }
                    }
                    return true;
                });
            }
        }
    }

    private void handleResult(VertoMessage message, String socketName) {
        ChannelState channel = findCallGroup(socketName);
        // Results without a message text, or for an unknown socket, are ignored.
        if (message.message != null && channel != null) {

            switch (message.message) {
                case "logged in":
                    SCLogger.d("VertoSignalingHandler", "Socket : " + socketName + " logged in");
                    // Two authentication retries are allowed after each successful login. With
                    // retryCount above 0, loginSocket also builds the next login with retry set.
                    channel.retryCount = 2;
                    // Starts the calls waiting on this socket.
                    onSocketLoggedIn(socketName);
                    break;
                default:
                    SCLogger.d("Message Handler_Result", "unHandled result");
                    break;
            }
        }
    }

    private void onSocketLoggedIn(String name) {
        final String action = "Action_Logged_in";
        ChannelState channel = findCallGroup(name);

        logger.debug(action, name);
        if (channel != null) {
            // VertoSocketListener.onFailure schedules automatic reconnects only for sockets that
            // have logged in at least once.
            channel.loggedIn = true;
            // signalingStarted on the agent call acts as a once-flag, so onAgentConnected fires only on
            // the first login of the agent socket. "&amp" in queueName is turned back into "@".
            if (name != null && (agentCall != null && agentCall.sessionParameters != null) && name.equals(agentCall.sessionParameters.socketId) && !agentCall.signalingStarted) {
                agentCall.signalingStarted = true;
                eventDispatcher.notifyAgentConnected(agentCall.sessionParameters.queueName.replace("&amp", "@"));
            }
            // Calls that have already started signaling are skipped, so a reconnect login does not
            // send their invites again.
            channel.forEachWhile(callId -> {
                logger.debug(action, callId);
                CallParameters call = findCall(callId);
                if (call != null && !call.signalingStarted) {
                    logger.debug(action, "checking call " + call.socketName);

                    if (call.state.equals("CALLBID") ||
                            call.state.equals("USERTOUSEROUTGOING") ||
                            call.state.equals("USERTOUSERC2C") ||
                            call.state.equals("WEBTOAPP") ||
                            call.state.equals("AGENTOUTBOUND")) {
                        // Outgoing states create the peer connection with no remote SDP. Their
                        // local offer comes back through onLocalDescription as an invite.
                        intentHandled = false;
                        createPeerConnection(call, null);
                    } else if (call.state.equals("USERTOUSERINCOMING")) {
                        // Incoming calls are checked with the backend instead, since their offer
                        // comes with the server's invite.
                        checkCallAlive(call);
                    } else if (call.state.equals("PUSHCALL")) {
                        // nothing to do here for push calls
                    }
                }
                return true;
            });
            logger.debug(action + " end", name);
        }
    }

    private void createWebSocket(String socketName) {

        // Each socket gets its own client from the TLS helper.
        OkHttpClient client = Tls12SocketFactory.getNewHttpClient();
        ChannelState channel = findCallGroup(socketName);
        if (channel == null) {
            return;
        }
        /*
         * transforming simple socket url in usual http url.
         */


        HttpUrl url = HttpUrl.parse(channel.serverUrl.replaceFirst("^ws:", "http:").replaceFirst("^wss:", "https:") + channel.socketPath);
        if (url == null) { // if there's an error on url parse, handle it.
            reportSocketError(true, socketName, null, String.format("Bad socket URL at FS connection : %s%s ", channel.serverUrl, channel.socketPath), "VertoSignalingHandler::CreateWebsocket");
            return;
        }
        logger.debug("CreateWebsocket", url.toString());
        Request request = new Request.Builder().url(url).build();
        // The socket is stored at once, but open stays false until the listener's onOpen. The
        // listener is bound to this name for the lifetime of the socket.
        channel.socket = client.newWebSocket(request, new VertoSocketListener(this, socketName));
    }


    private String buildResultMessage(String text) {
        // Acknowledgement sent for server-initiated verto.invite and verto.attach. It carries a
        // fixed string id "1", not a value from nextRequestId, and result {"method": text}.
        try {
            JSONObject jsonMessage = new JSONObject();
            JSONObject jsonResult = new JSONObject();
            jsonMessage.accumulate("jsonrpc", "2.0");
            jsonMessage.accumulate("id", "1");
            jsonResult.accumulate("method", text);
            jsonMessage.accumulate("result", jsonResult);
            return jsonMessage.toString();
        } catch (Exception e) {
            e.printStackTrace();

        }
        // A build failure here returns null without reporting a call error.
        return null;


    }

    private String parseRemoteId(String externalId) {
        // Values made only of digits with an optional leading "+" give null, so phone numbers
        // never become an agent mail. Example: "+33123" gives null and "agent&ampa" gives "agent@a". A
        // null input gives null.
        return externalId != null && !externalId.matches("^[+]?[0-9]*$") ? externalId.replace("&amp", "@") : null;

    }

    static VertoSignalingHandler getInstance() {

        // Returns null when no service instance is alive.
        return instance;
    }

    /**
     * Shares its lock with reconnectAll, scheduleSocketCreation and onDestroy.
     */
    synchronized void reconnectSocket(final String name) {
        SCLogger.d("PeerconnectionHandler::reconnectSocket", "will try to reconnect");
        // The timer is cleared even when name is null, which lets onFailure schedule a new
        // ReconnectTask afterwards.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        // A null name only clears the timer.
        if (name == null) {
            return;
        }
        ChannelState channel = findCallGroup(name);
        if (channel != null) {
            // reconnectAttempts counts from the last onOpen, which resets it to 0.
            // onFailure stops scheduling once it reaches 5.
            channel.reconnectAttempts++;

            // The close runs asynchronously. onClosed later clears open, while the new socket is
            // being created.
            if (channel.socket != null && channel.open) {
                channel.socket.close(4356, "reconnection needed");
            }
            // Every call on the socket loses its peer connection and is flagged reattachPending.
            // localSdpReady is cleared so releaseCallHold sends no answer built from the old SDP.
            channel.forEachWhile(callId -> {
                CallParameters call = findCall(callId);
                if (call != null) {
                    call.reattachPending = true;
                    call.localSdpReady = false;
                    peerFactory.releasePeerconnection(callId,false);
                }
                return true;
            });
            // The new socket is created on the executor with a fresh listener, and on open it logs
            // in again.
            scheduleSocketCreation(name);
        }
    }

    /**
     * Used by onDestroy before it closes each socket, because every unsubscribe needs the socket
     * still open.
     */
    void unsubscribeAll(String channelKey) {
        ChannelState channel = findCallGroup(channelKey);

        if (channel != null) {
            // Iterates over a snapshot because removeSubscription removes entries from
            // subscriptions.
            Object[] targets = channel.subscriptions.toArray();
            int i = 0;
            // One request is sent for each target. Targets whose send fails stay recorded.
            while (targets != null && i < targets.length) {
                removeSubscription(channelKey, (String) targets[i]);
                i++;
            }
        }
    }

    /**
     * Handles an error message received on a socket, retrying the login on authentication errors.
     *
     * @param message  the received message
     * @param chanName the socket name
     */
    protected void handleError(VertoMessage message, String chanName) {

        // Worked retry example with retryCount 2 after a login: the first -32000 gives 1 and logs
        // in with retry set; the second gives 0 and logs in with the real credentials; the third
        // gives -1 and reports ErrorSocketLogin.
        String error;
        if (message.message != null) {
            SCLogger.d("Message Handler_error", message.message);
            switch (message.message) {
                case "Authentication Required":
                    // Only this exact code triggers a retry. Any other code with the same text is
                    // only logged.
                    if (message.causeCode != null && message.causeCode == -32000) {
                        SCLogger.d("Message Handler_error", "plop");
                        ChannelState channel = findCallGroup(chanName);
                        if (channel != null) {
                            // The count is decremented before the test, so a count of 0 reports
                            // the error without a retry.
                            if (--channel.retryCount >= 0) {
                                loginSocket(chanName);
                            } else {
                                onCallError(ErrorType.ErrorSocketLogin, "number of Auth try reached", ErrorOrigin.Socket, chanName, null);
                            }
                        }
                    } else {
                        error = "bad error code process stoped";
                        SCLogger.e("Message Handler_error", error);
                    }
                    break;
                default:
                    error = "unHandled error";
                    SCLogger.e("Message Handler_error", error);
                    break;
            }
        } else {
            error = "unknown FS error";
            SCLogger.e("Message Handler_error", error);
        }
    }

    protected String buildLoginMessage(ChannelState channel, boolean retry) {
        try {
            JSONObject message = new JSONObject();
            JSONObject params = new JSONObject();
            JSONObject loginParams = new JSONObject();
            // Login request; its "passwd" key is what sendToSocket masks in the log.
            message.accumulate("jsonrpc", "2.0");
            message.accumulate("method", "login");

            // With retry set, login and passwd are empty strings. The channel's login and password
            // are only sent when retry is false.
            params.accumulate("login", retry ? "" : channel.login);
            params.accumulate("passwd", retry ? "" : channel.password);
            params.accumulate("loginParams", loginParams);
            params.accumulate("userVariables", buildUserVariables(null));
            // sessid names the session that later dialog messages send as their own sessid.
            params.accumulate("sessid", channel.channelKey);
            message.accumulate("params", params);
            // Each login attempt, retries included, uses up a new request id.
            message.accumulate("id", nextRequestId.getAndIncrement());
            SCLogger.d("VertoSignalingHandler", "login message for session " + channel.channelKey);
            return message.toString();
        } catch (Exception e) {
            SCLogger.e("VertoSignalingHandler", "Json accumulate error", e);
            onCallError(ErrorType.ErrorJson, "Json error", ErrorOrigin.Internal, channel.channelKey, null);
        }
        return null;
    }

    @Override
    protected void holdCall(final String callId) {
        // Sends a verto.modify toggleHold. handleDisplay calls this for a pending call once a new
        // call is displayed.
        final CallParameters call = findCall(callId);
        if (call != null && call.socketName != null) {
            final ChannelState channel = findCallGroup(call.socketName);
            if (channel != null) {


                // Nothing is sent without socketName or a channel.
                sendToSocket(call.socketName, buildModifyMessage(channel, call.sessionParameters, call));
            }

        }
    }

    @Override
    void manageCall(String callId) {
        // Only adds a log line to the superclass behaviour.
        super.manageCall(callId);
        SCLogger.i("VertoSignalingHandler", "SCCall created and ready to start");
    }

    protected void dispatchMessage(VertoMessage message, String channelName) {
        // A single message can take all three paths, in this order: method, error, result. They
        // run in one executor task.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                // Messages whose method is unmapped or absent skip dispatchMethod but can still be
                // handled as errors or results.
                if (message.method != DEFINE.SipMethod.none) {
                    dispatchMethod(message, channelName);
                }
                if (message.hasError) {
                    handleError(message, channelName);
                }

                if (message.isResult) {
                    handleResult(message, channelName);
                }
            }
        });

    }

    protected void loginSocket(String name) {
        // An unknown socket name sends nothing.
        ChannelState channel = findCallGroup(name);
        if (channel != null) {
            // retry is set while retryCount is above 0. Example: with 2 or 1 left the login
            // carries empty credentials, and with 0 it carries the channel's real ones.
            sendToSocket(name, buildLoginMessage(channel, channel.retryCount > 0));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes the running service reachable through getInstance.
        instance = this;
        SCLogger.d("VertoSignalingHandler", "onCreate");
    }

    /**
     * Runs under the same lock as reconnectSocket and reconnectAll. Byes and unsubscribes go out
     * before the sockets are closed, because sendToSocket needs an open socket. 4569 is an
     * application close code.
     */
    @Override
    public void onDestroy() {
        synchronized (this) {
            instance = null;
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
            }
            // A bye goes out for each call whose channel still exists. sendToSocket drops it if
            // that socket is not open.
            for (String callId : callIds()) {
                final CallParameters call = findCall(callId);
                if (call != null) {

                    final ChannelState channel = findCallGroup(call.socketName);
                    if (channel != null) {
                        sendToSocket(channel.channelKey, buildByeMessage(channel, call.sessionParameters, call));
                    }
                }
            }

            // Each channel is unsubscribed and then closed, and its socket reference is dropped
            // whether or not it was open.
            for (String chan : callGroupIds()) {
                ChannelState channel = findCallGroup(chan);
                if (channel != null) {
                    unsubscribeAll(channel.channelKey);
                    if (channel.socket != null && channel.open) {
                        channel.socket.close(4569, "finish");
                    }
                    channel.socket = null;
                }
            }
            // Channels are cleared before the final state broadcast and the superclass teardown.
            clearCallGroups();
            broadcastState(5);
            super.onDestroy();
        }
    }

    /**
     * Processes the final local SDP of a call, whether it is an offer or an answer.
     *
     * @param callID the call this SDP belongs to.
     * @param error  the error message, or null
     * @param sdp    the SDP
     */
    @Override
    public void onLocalDescription(final String callID, String error, final String sdp) {
        // Called once the local SDP of a call's peer connection is ready, or failed.
        logger.info("onLocalDescription", callID);
        logger.info("onLocalDescription", sdp);
        // An SDP error is reported against the call and nothing is sent.
        if (error != null) {
            reportCallError(true, callID, null, error, "onLocalDescription");
            return;
        }
        CallParameters call = findCall(callID);
        if (call != null) {
            // Locks the same object as releaseCallHold, so the accepted, localSdpReady and
            // localSdp handoff between the two cannot interleave.
            synchronized (call) {
                logger.info("onLocalDescription", "call found started : " + call.signalingStarted);
                final ChannelState channel = findCallGroup(call.socketName);
                // signalingStarted is set once an invite or answer is sent,
                // or media received. A new local SDP for such a call is sent as verto.attach, not
                // as a second invite or answer. A null SDP does nothing.
                if (sdp == null || call.signalingStarted) {
                    if (sdp != null) {
                        call.reattachPending = false;
                        sendToSocket(call.socketName, buildAttachMessage(channel, call.sessionParameters, call, sdp));
                        // After the attach, the local video state is sent as a "video_type" info.
                        sendMediaMessage(call.destination);
                        call.externalParameter.callState = "STATE_CONNECTED";
                        logCurrentOffer();
                    }
                    return;
                }
                logger.verbose("VertoSignalingHandler", "OnlocalDescription success :" + sdp);
                /*
                 * Sends the SDP according to the call state.
                 */
                if (call.state.equals("USERTOUSERINCOMING") || "PUSHCALL".equals(call.state) || "AGENT_INVITE".equals(call.state)) {
                    if (!call.accepted) {
                        call.localSdp = sdp;
                        call.localSdpReady = true;
                    } else {
                        call.signalingStarted = true;
                        sendToSocket(call.socketName, buildAnswerMessage(channel, call.sessionParameters, call, sdp));
                    }
                } else if (call.state.equals("CALLBID") ||
                        call.state.equals("USERTOUSEROUTGOING") ||
                        call.state.equals("USERTOUSERC2C") ||
                        call.state.equals("WEBTOAPP") ||
                        call.state.equals("AGENTOUTBOUND")) {
                    // Outgoing states send the invite at once. localSdpReady is set here too, and
                    // reconnects clear it.
                    call.signalingStarted = true;
                    call.localSdpReady = true;
                    sendToSocket(call.socketName, buildInviteMessage(channel, call.sessionParameters, call, sdp));
                }

            }
        }
    }

    /**
     * Closes every open socket, releases the peer connections and recreates all the sockets.
     */
    @Override
    synchronized void reconnectAll() {
        // Closes every open socket with code 4356, releases all peer connections, then recreates
        // each socket from the same name snapshot. Unlike reconnectSocket, reconnectAttempts is not
        // incremented.
        SCLogger.d("PeerconnectionHandler::reconnectAll", "will try to reconnect");
        // The superclass runs first, under this method's lock.
        super.reconnectAll();
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        // The same name snapshot drives both the close loop and the re-creation loop, so channels
        // added meanwhile are not recreated here.
        final Set<String> socketNames = callGroupIds();

        for (String name : socketNames) {

            ChannelState channel = findCallGroup(name);
            if (channel != null) {
                if (channel.socket != null && channel.open) {
                    channel.socket.close(4356, "");
                }
            }
        }
        for (String callId : callIds()) {
            CallParameters call = findCall(callId);
            if (call != null) {
                // Same flags as reconnectSocket: reattach pending, with no parked answer left to send.
                call.reattachPending = true;
                // Peer connections are released by destination. The new local SDP after the
                // re-attach goes out as verto.attach.
                peerFactory.releasePeerconnection(call.destination,false);
                call.localSdpReady = false;
            }
        }
        for (String name : socketNames) {
            scheduleSocketCreation(name);
        }
    }

    /**
     * Sends an answer to the backend, admitting that a call is de facto active.
     */
    @Override
    boolean releaseCallHold(String callId) {
        // The superclass runs first for every id, known or not.
        super.releaseCallHold(callId);
        CallParameters call = findCall(callId);
        if (call != null) {
            synchronized (call) {
                // accepted is set only once. A repeated call to
                // this method sends nothing.
                if (!call.accepted) {
                    call.accepted = true;

                    // The answer is sent here only if onLocalDescription already parked the SDP in
                    // localSdp. Otherwise onLocalDescription sends it when the SDP arrives.
                    if (call.localSdpReady) {
                        // Without a channel the parked SDP stays in place, but accepted is already
                        // set, so onLocalDescription will not send it either.
                        ChannelState channel = findCallGroup(call.socketName);
                        if (channel != null) {
                            call.localSdpReady = false;
                            call.signalingStarted = true;
                            sendToSocket(call.socketName, buildAnswerMessage(channel, call.sessionParameters, call, call.localSdp));
                        }
                    }
                }
            }
            // The parked entry is removed whether or not the call exists.
            removeParkedCall(callId);
            // Returns true for any known call, even when nothing was sent.
            return true;
        }
        removeParkedCall(callId);
        return false;

    }

    @Override
    public int sendChannelMessage(String callId, JSONObject params) {

        // Wraps the caller's params as {"data": params, "inDialog": true}. On the receiving side,
        // fillMessageFromJson turns "data" into info.
        JSONObject channelInfo = new JSONObject();
        try {
            channelInfo.accumulate("data", params);
            channelInfo.accumulate("inDialog", Boolean.TRUE);

        } catch (Exception e) {
            return -1;
        }
        // Returns the request id of the sent info, or -1 if wrapping or sending failed.
        return sendSocketMessage(callId, channelInfo);
    }

    @Override
    public int sendMediaMessage(String callId) {
        // Called from onLocalDescription after each attach. Returns the request id of the sent
        // info, or -1.
        CallParameters callParameters = findCall(callId);

        if (callParameters != null) {
            JSONObject messageObject = buildVideoInfoMessage(callParameters);
            if (messageObject != null) {
                try {
                    if (sendToSocket(callParameters.socketName, messageObject.toString())) {
                        return messageObject.getInt("id");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Acts on currentCallId. Nothing is sent without a current call, its socketName or its
     * channel.
     */
    @Override
    public void sendTransfer(String transferTarget) {
        // currentCallId is set, for example, by createAgentCall.
        CallParameters callParameters = findCall(currentCallId);
        if (callParameters != null && callParameters.socketName != null) {
            ChannelState channel = findCallGroup(callParameters.socketName);
            if (channel != null) {

                // The transfer target is sent as params.destination of a verto.modify with action
                // "transfer".
                sendToSocket(channel.channelKey, buildTransferMessage(transferTarget, channel, callParameters.sessionParameters, callParameters));
            }
        }
    }

    /**
     * One instance per received text, filled in place by fillMessageFromJson. A null field, none,
     * -1 or false means the key was absent.
     */
    class VertoMessage {
        /**
         * none makes dispatchMessage skip dispatchMethod.
         */
        DEFINE.SipMethod method = DEFINE.SipMethod.none;
        /**
         * Always present, so applyMessageKey can write event fields without a null check.
         */
        ChannelEvent channelState = new ChannelEvent();
        Integer id;
        String callId = null;
        String sdp = null;
        String callerIdName = null;
        String callerIdNumber = null;
        String calleeIdName = null;
        String calleeIdNumber = null;
        String sessionId;
        String message = null;
        String cause;
        boolean hasError = false;
        /**
         * Set by any "result" key, whatever its value.
         */
        boolean isResult = false;
        Integer causeCode = null;
        String fsId = null;
        String displayDirection;
        String domainName = null;
        String transferredToAgent = null;
        String displayNumber = null;
        String info = null;
        JSONObject infoJson = null;
        /**
         * -1 when no usable "data" was seen. Otherwise 1 for an object, 2 for a string, 3 for an
         * integer, as set by storeMessageValue.
         */
        int infoType = -1;

        class ChannelEvent {
            // values of a verto.event channel state
            Integer eventSerial;
            /**
             * Flattened fields of a verto.event channel update. handleChannelState reads only
             * channelCallState and callerName.
             */
            String channelState;
            String channelCallState = null;
            String originalChannelCallState;
            String channelUuid;
            String callDirection;
            String presenceId;
            String eventChannel;
            String callerNumber;
            /**
             * Compared with each call's logId in findCallByCaller.
             */
            String callerName = null;
            String calleeNumber;
            String calleeName;
        }
    }
}
