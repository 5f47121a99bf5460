/*
 * Stand-in for the Verto JSON-RPC websocket server (a replacement for testing, not the real
 * switch): upgrades at any path of g2.callservice.example (the socketUrl log.php hands out, and
 * /fs_N), checks logins against the credentials StubServers issued, answers invites with an SDP
 * mirroring the offer, and keeps the calls, their sockets and states. All methods run under the
 * StubServers lock.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Verto {
    static final String HOST = "g2.callservice.example";

    static final class Sock {
        WebSocket ws;
        String path, sessid = "", login;
        boolean open = true, loggedIn;
        final List<String> subscriptions = new ArrayList<>();
    }

    private final StubServers s;
    private final List<Sock> socks = new ArrayList<>();
    final Map<String, StubServers.Call> calls = new LinkedHashMap<>();
    private int nextId = 1;

    Verto(StubServers s) {
        this.s = s;
    }

    MockResponse upgrade(String path) {
        Sock k = new Sock();
        k.path = path;
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (s) {
                    k.ws = ws;
                    socks.add(k);
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                synchronized (s) {
                    if (StubServers.VERBOSE) System.out.println("stubs: ws " + k.path + " <- " + text);
                    try {
                        handle(k, new JSONObject(text));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                closed(k);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                closed(k);
            }
        });
    }

    private void closed(Sock k) {
        synchronized (s) {
            k.open = false;
            k.loggedIn = false;
        }
    }

    void closeAll() {
        synchronized (s) {
            for (Sock k : socks) if (k.open) k.ws.close(1001, "server stopped");
        }
    }

    List<String> logins() {
        List<String> out = new ArrayList<>();
        for (Sock k : socks) if (k.open && k.loggedIn) out.add(k.login);
        return out;
    }

    private void handle(Sock k, JSONObject msg) throws JSONException {
        String method = msg.optString("method");
        Object id = msg.opt("id");
        JSONObject p = msg.optJSONObject("params") != null ? msg.getJSONObject("params") : new JSONObject();
        JSONObject dp = p.optJSONObject("dialogParams") != null ? p.getJSONObject("dialogParams") : new JSONObject();
        StubServers.Call c = calls.get(dp.optString("callID"));
        if (method.isEmpty()) return; // the client's acks
        if (method.equals("login")) {
            login(k, id, p);
            return;
        }
        if (!k.loggedIn) {
            error(k, id, -32000, "Authentication Required");
            return;
        }
        switch (method) {
            case "verto.invite":
                invite(k, id, p, dp);
                return;
            case "verto.answer":
            case "verto.attach":
                if (c == null) break;
                c.answer = p.optString("sdp");
                if (c.state.equals("ringing")) answered(c);
                reply(k, id, new JSONObject().put("callID", c.id).put("message", "CALL ANSWERED"));
                return;
            case "verto.bye":
                if (c != null) end(c);
                reply(k, id, new JSONObject().put("callID", dp.optString("callID")).put("message", "CALL ENDED")
                        .put("cause", "NORMAL_CLEARING").put("causeCode", 16));
                return;
            case "verto.modify":
                if (c == null) break;
                if (p.optString("action").equals("toggleHold")) {
                    event(c, c.state.equals("held") ? "UNHELD" : "HELD");
                    reply(k, id, new JSONObject().put("callID", c.id).put("holdState", c.state));
                } else {
                    c.transfer = p.optString("destination");
                    reply(k, id, new JSONObject().put("callID", c.id).put("message", "CALL TRANSFERRED"));
                }
                return;
            case "verto.info":
                if (c == null) break;
                c.infos.add(String.valueOf(p.opt("msg")));
                reply(k, id, new JSONObject().put("message", "SENT"));
                return;
            case "verto.subscribe":
            case "verto.unsubscribe": {
                JSONArray channels = p.optJSONArray("eventChannel") != null ? p.getJSONArray("eventChannel") : new JSONArray();
                for (int i = 0; i < channels.length(); i++) {
                    k.subscriptions.remove(channels.getString(i));
                    if (method.equals("verto.subscribe")) k.subscriptions.add(channels.getString(i));
                }
                reply(k, id, new JSONObject().put(method.equals("verto.subscribe") ? "subscribedChannels" : "unsubscribedChannels", channels));
                return;
            }
            default:
                error(k, id, -32601, "Method not found");
                return;
        }
        error(k, id, -32602, "CALL DOES NOT EXIST");
    }

    private void login(Sock k, Object id, JSONObject p) throws JSONException {
        String login = p.optString("login");
        k.sessid = p.optString("sessid");
        if (login.isEmpty() || !p.optString("passwd").equals(s.credentials.get(login))) {
            error(k, id, -32000, "Authentication Required");
            return;
        }
        k.loggedIn = true;
        k.login = login;
        reply(k, id, new JSONObject().put("message", "logged in").put("sessid", k.sessid));
        for (StubServers.Call c : calls.values()) {
            if (c.state.equals("ended")) continue;
            if (c.sock != null && c.sock != k && !k.sessid.isEmpty() && k.sessid.equals(c.sock.sessid)) {
                // the same session on a new socket: calls move over and live ones are re-attached
                c.sock = k;
                if (!c.state.equals("ringing")) attach(c);
            } else if (c.kind.equals("push") && c.state.equals("pending") && (login.equals(c.login) || k.sessid.equals(c.key))) {
                c.sock = k;
                sendInvite(c);
            }
        }
    }

    private void invite(Sock k, Object id, JSONObject p, JSONObject dp) throws JSONException {
        StubServers.Call c = new StubServers.Call();
        c.id = c.key = dp.optString("callID");
        c.kind = "outgoing";
        c.state = "ringing";
        c.sock = k;
        c.login = k.login;
        c.destination = dp.optString("destination_number");
        c.callerName = dp.optString("caller_id_name");
        c.callerNumber = dp.optString("caller_id_number");
        JSONObject vars = dp.optJSONObject("userVariables") != null ? dp.getJSONObject("userVariables") : new JSONObject();
        c.bid = vars.optString("bid_id");
        c.logId = vars.optString("log_id");
        c.video = dp.optString("useVideo").equals("true");
        c.offer = p.optString("sdp");
        calls.put(c.id, c);
        reply(k, id, new JSONObject().put("message", "CALL CREATED").put("callID", c.id));
        StubServers.Business b = s.businesses.get(c.bid);
        if (b != null && !(b.open && b.active)) {
            hangup(c, "CALL_REJECTED", 21);
            return;
        }
        // The call counts as answered at once with no ringing or routing; a real Verto server
        // routes it to its destination and it is answered only when the far end picks up.
        c.answer = answerSdp(c.offer);
        c.state = "active";
        send(k, "verto.media", new JSONObject().put("callID", c.id).put("sdp", c.answer));
        send(k, "verto.display", new JSONObject().put("callID", c.id).put("display_name", b != null ? b.name : c.destination)
                .put("display_number", c.destination).put("verto_h_fs_id", "1"));
    }

    /** Registers an incoming leg toward callee and records its push data; false for an inactive device. */
    boolean incoming(String callee, StubServers.Call c, Map<String, String> data) {
        if (!s.reachable(callee)) return false;
        c.calleeName = c.kind.equals("push") ? callee : c.key;
        c.state = "pending";
        if (c.kind.equals("push")) {
            c.login = "push" + c.id;
            String passwd = s.secret();
            s.credentials.put(c.login, passwd);
            data.put("socketUrl", StubServers.SOCKET_URL);
            data.put("login", c.login);
            data.put("passwd", passwd);
        }
        calls.put(c.id, c);
        s.notify(callee, data);
        return true;
    }

    /** p2 fifoappcall.php: true when a pending incoming call matches; its invite then goes to the device's socket. */
    boolean fifo(Map<String, String> q) throws JSONException {
        String caller = q.getOrDefault("caller", "");
        for (StubServers.Call c : calls.values()) {
            if (!c.kind.equals("incoming") || !(c.state.equals("pending") || c.state.equals("ringing"))) continue;
            if (!c.key.equals(q.get("callee")) && !c.key.equals(q.get("webuuid"))) continue;
            if (!caller.isEmpty() && !caller.equals("null") && !caller.equals(c.callerName)) continue;
            Sock target = null;
            for (Sock k : socks) {
                if (k.open && k.loggedIn && (target == null || !target.sessid.equals(q.get("appssid")))) target = k;
            }
            if (target != null && target != c.sock) {
                c.sock = target;
                c.login = target.login;
                sendInvite(c);
            }
            return true;
        }
        return false;
    }

    String inviteAgent(StubServers.Agent a, String callerName) {
        Sock target = null;
        for (Sock k : socks) if (a != null && k.open && k.loggedIn && a.vertoLogin.equals(k.login)) target = k;
        if (target == null) return null;
        StubServers.Call c = new StubServers.Call();
        c.id = c.key = s.newId();
        c.kind = "agent";
        c.sock = target;
        c.login = target.login;
        c.callerName = callerName;
        c.calleeName = a.vertoLogin;
        calls.put(c.id, c);
        a.state = "Receiving";
        a.lastOfferedCall = StubServers.now();
        try {
            sendInvite(c);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return c.id;
    }

    private void sendInvite(StubServers.Call c) throws JSONException {
        c.offer = offerSdp(c.video);
        c.state = "ringing";
        send(c.sock, "verto.invite", new JSONObject().put("callID", c.id).put("sdp", c.offer)
                .put("caller_id_name", c.callerName).put("caller_id_number", c.callerNumber)
                .put("callee_id_name", c.calleeName).put("callee_id_number", c.calleeName));
    }

    private void answered(StubServers.Call c) throws JSONException {
        c.state = "active";
        JSONObject display = new JSONObject().put("callID", c.id).put("display_name", c.callerName)
                .put("display_number", c.callerNumber).put("verto_h_fs_id", "1");
        if (!c.key.equals(c.id)) display.put("callee_id_name", c.key);
        send(c.sock, "verto.display", display);
        StubServers.Agent a = agentOf(c);
        if (a != null) {
            a.state = "In a queue call";
            a.lastBridgeStart = StubServers.now();
        }
    }

    void hangup(StubServers.Call c, String cause, int code) {
        if (c == null || c.state.equals("ended")) return;
        try {
            send(c.sock, "verto.bye", new JSONObject().put("callID", c.id).put("cause", cause).put("causeCode", code));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        end(c);
    }

    private void end(StubServers.Call c) {
        if (c.state.equals("ended")) return;
        boolean wasActive = c.state.equals("active") || c.state.equals("held");
        c.state = "ended";
        StubServers.Agent a = agentOf(c);
        if (a != null) {
            if (wasActive) {
                a.callsAnswered++;
                a.lastBridgeEnd = StubServers.now();
                a.talkTime += a.lastBridgeEnd - a.lastBridgeStart;
            } else {
                a.noAnswerCount++;
            }
            a.state = a.status.startsWith("Available") ? "Waiting" : "IDLE";
        }
        if (c.linked != null) hangup(calls.get(c.linked), "NORMAL_CLEARING", 16);
    }

    private StubServers.Agent agentOf(StubServers.Call c) {
        if (!c.kind.equals("agent")) return null;
        for (StubServers.Agent a : s.agents) if (a.vertoLogin.equals(c.calleeName)) return a;
        return null;
    }

    void event(StubServers.Call c, String channelCallState) {
        if (c == null) return;
        if (!c.state.equals("ended")) c.state = channelCallState.equals("HELD") ? "held" : "active";
        try {
            send(c.sock, "verto.event", new JSONObject().put("eventChannel", "presence").put("channelCallState", channelCallState)
                    .put("callerIDName", c.logId != null && !c.logId.isEmpty() ? c.logId : c.callerName).put("channelUUID", c.id));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void info(StubServers.Call c, String data) {
        if (c == null) return;
        try {
            send(c.sock, "verto.info", new JSONObject().put("callID", c.id).put("data", data.startsWith("{") ? new JSONObject(data) : data));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    void attach(StubServers.Call c) {
        if (c == null || c.state.equals("ended")) return;
        c.offer = offerSdp(c.video);
        try {
            JSONObject params = new JSONObject().put("callID", c.id).put("sdp", c.offer).put("display_number", c.callerNumber);
            if (!c.key.equals(c.id)) params.put("callee_id_name", c.key);
            send(c.sock, "verto.attach", params);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- wire ---------------------------------------------------------------------------------

    private void send(Sock k, String method, JSONObject params) throws JSONException {
        write(k, new JSONObject().put("jsonrpc", "2.0").put("id", nextId++).put("method", method).put("params", params));
    }

    private void reply(Sock k, Object id, JSONObject result) throws JSONException {
        write(k, new JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result));
    }

    private void error(Sock k, Object id, int code, String message) throws JSONException {
        write(k, new JSONObject().put("jsonrpc", "2.0").put("id", id).put("error", new JSONObject().put("code", code).put("message", message)));
    }

    private void write(Sock k, JSONObject message) {
        if (k == null || !k.open) return;
        if (StubServers.VERBOSE) System.out.println("stubs: ws " + k.path + " -> " + message);
        k.ws.send(message.toString());
    }

    // ---- SDP ----------------------------------------------------------------------------------

    private String offerSdp(boolean video) {
        // The offer has no ICE credentials, candidates or DTLS fingerprint, and its ports are
        // fixed, so no media can flow; a real server's offers to WebRTC peers carry these.
        StringBuilder b = new StringBuilder("v=0\r\no=- " + s.newId() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        b.append("m=audio 16384 UDP/TLS/RTP/SAVPF 111 0\r\nc=IN IP4 127.0.0.1\r\na=mid:0\r\n")
                .append("a=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n");
        if (video) {
            b.append("m=video 16386 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 127.0.0.1\r\na=mid:1\r\n")
                    .append("a=rtpmap:96 VP8/90000\r\na=sendrecv\r\n");
        }
        return b.toString();
    }

    /** One section per m= line of the offer, same media and formats, direction mirrored. */
    private String answerSdp(String offer) {
        // Echoes the offer's formats instead of choosing codecs, and adds no ICE or DTLS lines,
        // which a real server's answer carries.
        StringBuilder b = new StringBuilder("v=0\r\no=- " + s.newId() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        String direction = null;
        for (String line : (offer + "\r\nm=").split("\r?\n")) {
            if (line.startsWith("m=") && direction != null) {
                b.append("a=").append(direction.equals("sendonly") ? "recvonly" : direction.equals("recvonly") ? "sendonly" : direction).append("\r\n");
            }
            if (line.startsWith("m=") && line.length() > 2) {
                b.append(line).append("\r\nc=IN IP4 127.0.0.1\r\n");
                direction = "sendrecv";
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                direction = line.substring(2);
            } else if (direction != null && line.matches("a=(mid|rtpmap|fmtp):.*")) {
                b.append(line).append("\r\n");
            }
        }
        return b.toString();
    }
}
