/*
 * Mutable holder whose package-visible fields other SDK classes fill and read directly. It has no
 * methods or checks, so every field stays null, false, 0 or an empty list until something sets it.
 */
package io.torberen.torberen_android_framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Session parameters of one call: what the API hands out for it (token, button, routing,
 * credentials, websocket, TURN servers), the Verto dialog parameters, and for agent calls the
 * queue state.
 */
class SessionParameters {
    // From the API (TorberenApi.logCall)
    String token;
    String btnName;
    String btnBrand;
    String destNum;
    String logId;
    String routing;
    String login;
    String passwd;
    String socketUrl;
    /**
     * The three lists stay index-aligned: entry i of each describes the same TURN server.
     */
    final List<String> turnUrls = new ArrayList<>();
    final List<String> turnUsernames = new ArrayList<>();
    /**
     * Each added server must append to all three lists together, or every later entry falls out of
     * step.
     */
    final List<String> turnCredentials = new ArrayList<>();

    // Verto dialog parameters
    boolean useStereo;
    boolean screenShare;
    boolean useCamera;
    boolean useMic;
    boolean useSpeak;
    boolean dedEnc;
    boolean mirrorInput;
    String tag;
    String outgoingBandwidth;
    String incomingBandwidth;
    String destinationNumber;
    String callerIdName;
    String callerIdNumber;
    String calleeIdName;
    String calleeIdNumber;
    String remoteCallerIdNumber;
    String remoteSdp;
    String displayNumber;
    String transferredToAgent;
    /**
     * Name of the socket the call runs on.
     */
    String socketId;
    /**
     * SystemClock.elapsedRealtime() when the call was answered.
     */
    long answerTime;

    // Agent queue
    String mail;
    String queueId;
    String queueName;
    String queueType;
    /**
     * Unlike the final TURN lists, these can be replaced as whole lists as well as changed in
     * place.
     */
    ArrayList<String> availableAgents = new ArrayList<>();
    ArrayList<String> busyAgents = new ArrayList<>();
    ArrayList<String> waitingCalls = new ArrayList<>();
}
