/*
 * Holds the changeable state of one call in package-private fields that other classes read and
 * write directly. Only callId is fixed at construction. The constructor puts every call in a known
 * starting state. toString gives a short summary, and logParameters sends it to the debug log
 * under the SCParameter tag.
 */
package io.torberen.torberen_android_framework;

import io.torberen.torberen_android_framework.Agent.AgentInfo;
import io.torberen.torberen_android_framework.PeerConnection.VideoDisplay.VideoDisplay;
import io.torberen.torberen_android_framework.api.ApiRequest;

import java.util.Date;
import java.util.TimerTask;

class CallParameters {
    String sessionId;
    PushData pushData = null;
    Date createdAt;
    String destination;
    boolean holdRequested;
    boolean signalingStarted;
    Boolean video;
    String vertoCallId;
    String bidId;
    boolean held;
    String state;
    String callerDisplayName;
    SessionParameters sessionParameters;
    boolean isRinging;
    boolean reattachPending;
    boolean isConnected;
    boolean accepted;
    boolean localSdpReady;
    String customClientIdentifier;
    String appName;
    String torberenIdentifier;
    String incomingSessionId;
    String switchPath;
    boolean transferred;
    String domainName;
    TimerTask timeoutTask;
    /**
     * Set once from the constructor argument; it is the only field that cannot change afterwards.
     */
    final int callId;
    String localSdp;
    String socketName;
    String agentMail;
    protected Torberen_External_Parameter externalParameter;
    ApiRequest apiRequest;
    AgentInfo agentInfo;
    VideoInfo localVideoInfo;
    VideoInfo remoteVideoInfo;
    VideoDisplay videoDisplay;
    CallParameters(int callId){
        externalParameter = null;
        createdAt = new Date();
        destination = null;
        holdRequested = false;
        signalingStarted = false;
        // video is a boxed Boolean, so it can later hold null; it starts as false.
        video = false;
        vertoCallId = null;
        bidId = null;
        held = false;
        // A new call starts in the string state NONE rather than null, so toString prints NONE for
        // it.
        state = "NONE";
        callerDisplayName = null;
        sessionParameters = null;
        isRinging = false;
        reattachPending = false;
        isConnected = false;
        accepted = false;
        localSdpReady = false;
        customClientIdentifier = null;
        appName = null;
        torberenIdentifier = null;
        // switchPath and domainName start as empty strings. The other string fields start as null,
        // either set here or left at the Java default.
        switchPath = "";
        transferred = false;
        domainName = "";
        timeoutTask = null;
        this.callId = callId;
        apiRequest = null;
        agentInfo = null;
        // Both video infos are created here, so neither is null on a new call.
        this.localVideoInfo = new VideoInfo(false,false,"none");
        this.remoteVideoInfo = new VideoInfo(false,false,"none");
    }
    void logParameters(){
        SCLogger.d("SCParameter", toString());
    }
    @Override
    public String toString(){
        // Example: bidId b1 and state NONE give three lines, SCParameter, Bid_id = b1 and NONE,
        // with no newline after the state.
        String str = "";
        str += "SCParameter\n";
        str += "Bid_id = " + bidId + "\n";
        str += state;
        return (str);
    }
}
