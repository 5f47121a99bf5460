/*
 * Stand-in for the servers the SDK calls: a replacement for testing, not the real services.
 * One MockWebServer program on 127.0.0.1:443 and 127.0.0.1:8367 (TLS, HTTP/1.1) that dispatches on
 * the Host header and answers from the state it keeps (sessions, ratings, devices, agents, calls...).
 * The Verto websocket part is in Verto.java.
 *
 * Seeded state:
 * - businesses: "bid-open" (open and active: Support / Acme, destnum 3000, routing "queue") and
 *   "bid-closed" (closed: Sales / Acme, destnum 3001)
 * - Verto credentials: every pair this program issues (log.php sessions, agent info, placed calls)
 * - voice-service API key "vs-key-acme" with three agents:
 *   alice@agents.example (ag-1, Available / Waiting, Verto login 1001 / alice-secret),
 *   bob@agents.example (ag-2, On Break / IDLE, 1002 / bob-secret),
 *   carol@agents.example (ag-3, Logged Out / IDLE, 1003 / carol-secret)
 * - LiveChat: access token "lc-token-acme" for app id "lc-app-acme", whose API key is "vs-key-acme"
 */
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServers {
    public static final String OPEN_BID = "bid-open";
    public static final String CLOSED_BID = "bid-closed";
    public static final String API_KEY = "vs-key-acme";
    public static final String LIVECHAT_TOKEN = "lc-token-acme";
    public static final String LIVECHAT_APP = "lc-app-acme";
    public static final String SOCKET_URL = "wss://" + Verto.HOST;
    /** A picture for the call screens' image URLs: a PNG the project already has. */
    public static final String LOGO_URL = "https://api.callservice.example/logo.png";
    static final boolean VERBOSE = Boolean.getBoolean("stubs.verbose");

    public static class Business {
        public String bid, name, brand, destnum, routing;
        public boolean open, active;
    }

    public static class Device {
        public String idPhone, token, app, identifier;
        public boolean active = true;
    }

    public static class Agent {
        public String id, email, status, state, vertoLogin, vertoPassword, path, pushContact;
        public int lastBridgeStart, lastBridgeEnd, lastOfferedCall, lastStatusChange, noAnswerCount, callsAnswered, talkTime, wrapUpTime = 30;
        public boolean registered;
    }

    /** A Verto call leg. kind: outgoing, incoming, push, agent; state: pending, ringing, active, held, ended. */
    public static class Call {
        public String id, key, kind, state, login, destination, callerName, callerNumber = "1000", calleeName, logId, bid, offer, answer, transfer, linked;
        public boolean video;
        public final List<String> infos = new ArrayList<>();
        Verto.Sock sock;
    }

    private static StubServers instance;
    private final MockWebServer https = new MockWebServer();
    private final MockWebServer notify = new MockWebServer();
    final Verto verto = new Verto(this);
    final SecureRandom random = new SecureRandom();
    int counter = 1000;
    /** While set, every HTTPS answer (not the Verto websocket) is a 200 whose body is not JSON. */
    public volatile boolean notJson;
    /** While set, every answer to this path drops the connection halfway through its body. */
    public volatile String cutPath;

    final Map<String, Business> businesses = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>(); // log_id -> bid
    final Map<String, String> credentials = new HashMap<>(); // Verto login -> passwd
    final Map<String, Integer> ratings = new LinkedHashMap<>();
    final Map<String, String> contexts = new LinkedHashMap<>();
    final List<Device> devices = new ArrayList<>();
    final List<String> reports = new ArrayList<>();
    final Map<String, List<Map<String, String>>> notifications = new HashMap<>();
    final List<Agent> agents = new ArrayList<>();
    final Map<String, String> liveChatTokens = new HashMap<>(); // access token -> app id
    final Map<String, String> expiredTokens = new HashMap<>(); // access token -> app id; only refresh-token takes these
    final Map<String, String> liveChatKeys = new HashMap<>(); // app id -> API key
    final List<String> richMessages = new ArrayList<>();

    private StubServers() {
        business(OPEN_BID, "Support", "3000", true);
        business(CLOSED_BID, "Sales", "3001", false);
        agent("ag-1", "alice@agents.example", "Available", "Waiting", "1001", "alice-secret");
        agent("ag-2", "bob@agents.example", "On Break", "IDLE", "1002", "bob-secret");
        agent("ag-3", "carol@agents.example", "Logged Out", "IDLE", "1003", "carol-secret");
        liveChatTokens.put(LIVECHAT_TOKEN, LIVECHAT_APP);
        liveChatKeys.put(LIVECHAT_APP, API_KEY);
    }

    private void business(String bid, String name, String destnum, boolean open) {
        Business b = new Business();
        b.bid = bid;
        b.name = name;
        b.brand = "Acme";
        b.destnum = destnum;
        b.routing = "queue";
        b.open = open;
        b.active = true;
        businesses.put(bid, b);
    }

    private void agent(String id, String email, String status, String state, String login, String password) {
        Agent a = new Agent();
        a.id = id;
        a.email = email;
        a.status = status;
        a.state = state;
        a.vertoLogin = login;
        a.vertoPassword = password;
        a.path = "fs1";
        agents.add(a);
        credentials.put(login, password);
    }

    /** Starts both listeners once; later calls return the running instance. */
    public static synchronized StubServers start() {
        if (instance == null) {
            StubServers s = new StubServers();
            try {
                s.listen();
            } catch (Exception e) {
                s.stop();
                throw new IllegalStateException("stub servers did not start: " + e, e);
            }
            instance = s;
        }
        return instance;
    }

    public void stop() {
        synchronized (StubServers.class) {
            if (instance == this) instance = null;
        }
        verto.closeAll();
        try {
            https.shutdown();
            notify.shutdown();
        } catch (Exception ignored) {
        }
    }

    private void listen() throws Exception {
        String path = System.getProperty("stubs.keystore", "target/stubs/keystore.p12");
        char[] password = System.getProperty("stubs.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    MockResponse response = handle(request);
                    if (cutPath != null && request.getPath().startsWith(cutPath)) response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                    return response;
                } catch (Exception e) {
                    e.printStackTrace();
                    return text(500, "stub error: " + e);
                }
            }
        };
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        for (MockWebServer server : new MockWebServer[]{https, notify}) {
            server.useHttps(tls.getSocketFactory(), false);
            server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
            server.setDispatcher(dispatcher);
        }
        https.start(loopback, 443);
        notify.start(loopback, 8367);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub servers listening on 127.0.0.1:443 and 127.0.0.1:8367");
        Thread.currentThread().join();
    }

    // ---- read access to the state -----------------------------------------------------------

    public synchronized Business business(String bid) {
        return businesses.get(bid);
    }

    public synchronized Map<String, Integer> ratings() {
        return new LinkedHashMap<>(ratings);
    }

    public synchronized Map<String, String> contexts() {
        return new LinkedHashMap<>(contexts);
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(devices);
    }

    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    /** The push data that reached (or would reach) the callee, oldest first. */
    public synchronized List<Map<String, String>> notifications(String callee) {
        return new ArrayList<>(notifications.getOrDefault(callee, Collections.emptyList()));
    }

    public synchronized Agent agent(String mail) {
        for (Agent a : agents) if (a.email.equals(mail)) return a;
        return null;
    }

    public synchronized List<String> richMessages() {
        return new ArrayList<>(richMessages);
    }

    public synchronized List<Call> calls() {
        return new ArrayList<>(verto.calls.values());
    }

    public synchronized Call call(String id) {
        return verto.calls.get(id);
    }

    /** Logins of the open, logged-in websockets. */
    public synchronized List<String> logins() {
        return verto.logins();
    }

    // ---- making the server act --------------------------------------------------------------

    /** Issues a LiveChat access token for the app that has already expired: only refresh-token takes it. */
    public synchronized String expiredLiveChatToken(String app) {
        String token = "lc-" + secret();
        expiredTokens.put(token, app);
        return token;
    }

    /** Ends a call from the server side (verto.bye). */
    public synchronized void hangup(String callId) {
        verto.hangup(verto.calls.get(callId), "NORMAL_CLEARING", 16);
    }

    /**
     * Places a call toward a callee (a device id, identifier or any name) and returns the push data
     * that delivery would carry: for Torberen.receiveCall (push false) or receivePushCall (push true).
     * A push call's data also holds socketUrl, login and passwd; its verto.invite (callID = sessid)
     * goes out once a socket logs in with those credentials or with sessid as its Verto sessid. A user
     * call's invite (callee_id_name = sessid) goes out after a matching fifoappcall.php check.
     * Null when the callee is a device that was set inactive.
     */
    public synchronized Map<String, String> placeCall(String callee, String callerName, boolean push, boolean video) {
        Business b = businesses.get(OPEN_BID);
        Call c = new Call();
        c.id = newId();
        c.key = push ? c.id : newId();
        c.kind = push ? "push" : "incoming";
        c.callerName = callerName;
        c.video = video;
        Map<String, String> data = new LinkedHashMap<>();
        data.put("sessid", c.key);
        data.put("name", b64(callerName));
        data.put("brandname", b64(b.brand));
        data.put("A_Name", callerName);
        data.put("bid", b.bid);
        data.put("video", video ? "true" : "false");
        data.put("context", "");
        return verto.incoming(callee, c, data) ? data : null;
    }

    /** Sends a verto.invite to the logged-in socket of the agent; returns the call id, or null. */
    public synchronized String inviteAgent(String mail, String callerName) {
        return verto.inviteAgent(agent(mail), callerName);
    }

    /** Sends a verto.event with channelCallState HELD, UNHELD or ACTIVE for the call. */
    public synchronized void event(String callId, String channelCallState) {
        verto.event(verto.calls.get(callId), channelCallState);
    }

    /** Sends a verto.info; data starting with "{" goes as a JSON object, otherwise as a string. */
    public synchronized void info(String callId, String data) {
        verto.info(verto.calls.get(callId), data);
    }

    /** Sends a verto.attach with a new offer for the call. */
    public synchronized void attach(String callId) {
        verto.attach(verto.calls.get(callId));
    }

    // ---- HTTP -------------------------------------------------------------------------------

    synchronized MockResponse handle(RecordedRequest r) throws Exception {
        String host = String.valueOf(r.getHeader("Host")).replaceFirst(":\\d+$", "");
        String full = r.getPath();
        int q = full.indexOf('?');
        String path = q < 0 ? full : full.substring(0, q);
        Map<String, String> query = params(q < 0 ? "" : full.substring(q + 1));
        String body = r.getBody().readUtf8();
        if (VERBOSE) System.out.println("stubs: " + r.getMethod() + " " + host + full + " " + body);
        if (host.equals(Verto.HOST)) return verto.upgrade(path);
        if (notJson) return text(200, "not json");
        boolean json = String.valueOf(r.getHeader("Content-Type")).startsWith("application/json");
        Map<String, String> form = json ? Collections.emptyMap() : params(body);
        JSONObject in = json && !body.isEmpty() ? new JSONObject(body) : new JSONObject();
        String auth = String.valueOf(r.getHeader("Authorization"));
        String bearer = auth.startsWith("Bearer ") ? auth.substring(7) : "";
        switch (host) {
            case "api.callservice.example":
                if (path.equals("/logo.png")) return png("src/main/res/drawable-nodpi/ic_torberen_logo.png");
                return callService(path, form);
            case "p2.callservice.example":
                if (!path.equals("/scripts/webtoapp/php/fifoappcall.php")) break;
                return text(200, verto.fifo(query) ? "true" : "false");
            case "c.callservice.example":
                return text(200, notification(query) ? "true" : "false");
            case "reports.example":
                if (!path.equals("/error_handler.php") || form.get("error") == null) break;
                reports.add(form.get("error"));
                return text(200, "true");
            case "api.voice-service.example":
            case "gateway.voice-service.example":
                if (!API_KEY.equals(bearer)) return json(401, error("invalid credentials"));
                return host.startsWith("api") ? agents(r.getMethod(), path, query, in) : registration(path, in);
            case "livechat.torberen.io":
            case "api.livechatinc.com":
                return liveChat(path, in, bearer);
        }
        return json(404, error("not found"));
    }

    private MockResponse callService(String path, Map<String, String> form) throws JSONException {
        Business b = businesses.get(form.get("bid_id"));
        String id = form.get("id");
        switch (path) {
            case "/log.php": {
                if (b == null) return json(404, error("unknown bid_id"));
                String logId = newId(), token = secret(), login = "u" + logId, passwd = secret();
                sessions.put(logId, b.bid);
                credentials.put(login, passwd);
                return json(200, new JSONObject().put("token", token).put("btn_name", b.name).put("btn_brand", b.brand)
                        .put("destnum", b.destnum).put("log_id", logId).put("routing", b.routing)
                        .put("credentials", new JSONObject().put("login", login).put("passwd", passwd))
                        .put("websocket", new JSONObject().put("socketUrl", SOCKET_URL))
                        .put("iceServers", new JSONArray().put(new JSONObject().put("urls", "turn:turn.callservice.example:3478")
                                .put("username", logId).put("credential", token))));
            }
            case "/widget/is_callable":
                if (b == null) return json(404, error("unknown bid_id"));
                return json(200, new JSONObject().put("active", b.active ? "1" : "0").put("open", b.open));
            case "/call/rate":
                if (!knownCall(id) || !form.getOrDefault("rate", "").matches("\\d+")) return text(200, "false");
                ratings.put(id, Integer.parseInt(form.get("rate")));
                return text(200, "true");
            case "/call/context":
                if (!knownCall(id)) return text(200, "false");
                contexts.put(id, form.get("context"));
                return text(200, "true");
            case "/mobile/checkToken": {
                Device d = device(id, form.get("token"));
                if (d == null) {
                    d = new Device();
                    d.idPhone = newId();
                    devices.add(d);
                }
                d.token = form.get("token");
                d.app = unb64(form.get("app"));
                d.identifier = unb64(form.get("identifier"));
                return json(200, new JSONObject().put("id_phone", d.idPhone));
            }
            case "/mobile/desactive_token": {
                Device d = device(id, form.get("token"));
                if (d == null) return json(404, error("unknown device"));
                d.active = "true".equals(form.get("active"));
                return json(200, new JSONObject().put("id_phone", d.idPhone).put("active", d.active));
            }
        }
        return json(404, error("not found"));
    }

    private boolean knownCall(String id) {
        return id != null && (sessions.containsKey(id) || verto.calls.containsKey(id));
    }

    private Device device(String id, String token) {
        for (Device d : devices) if (d.idPhone.equals(id)) return d;
        for (Device d : devices) if (d.token != null && d.token.equals(token)) return d;
        return null;
    }

    /** c.callservice.example:8367: the caller's side asks for the callee to be notified. */
    private boolean notification(Map<String, String> q) {
        String sessid = q.get("sessid");
        if (sessid == null) return false;
        Call a = verto.calls.get(sessid);
        // the callee: a device id (external), else an app's client identifier (custom), else the number called
        String callee = q.get("external") != null ? q.get("external") : q.get("custom") != null ? unb64(q.get("custom"))
                : a != null ? a.destination : q.get("bid_id");
        Call c = new Call();
        c.id = newId();
        c.key = sessid;
        c.kind = "incoming";
        c.callerName = a != null ? a.callerName : unb64(q.get("name"));
        c.video = a != null && a.video;
        c.linked = a != null ? a.id : null;
        if (a != null) a.linked = c.id;
        Map<String, String> data = new LinkedHashMap<>();
        data.put("sessid", sessid);
        data.put("name", q.get("name"));
        data.put("brandname", q.get("brand"));
        data.put("A_Name", c.callerName);
        data.put("bid", q.get("bid_id"));
        data.put("video", c.video ? "true" : "false");
        data.put("context", unb64(q.get("context")));
        data.put("notificationTitle", unb64(q.get("notificationTitle")));
        data.put("notificationBody", unb64(q.get("notificationBody")));
        return verto.incoming(callee, c, data);
    }

    /** The device named by callee, if it is one; inactive devices get no calls. */
    boolean reachable(String callee) {
        for (Device d : devices) if (callee.equals(d.idPhone) || callee.equals(d.identifier)) return d.active;
        return true;
    }

    void notify(String callee, Map<String, String> data) {
        notifications.computeIfAbsent(callee, k -> new ArrayList<>()).add(data);
    }

    private MockResponse agents(String method, String path, Map<String, String> q, JSONObject in) throws JSONException {
        String[] parts = path.split("/");
        if (parts.length < 3 || !parts[1].equals("v2") || !parts[2].equals("agents")) return json(404, error("not found"));
        if (parts.length == 3) {
            String search = q.get("search");
            int limit = Integer.parseInt(q.getOrDefault("limit", "20")), page = Integer.parseInt(q.getOrDefault("page", "1"));
            List<Agent> found = new ArrayList<>();
            for (Agent a : agents) {
                if (search == null || (a.email + " " + a.id).toLowerCase().contains(search.toLowerCase())) found.add(a);
            }
            JSONArray data = new JSONArray();
            for (int i = (page - 1) * limit; i >= 0 && i < found.size() && i < page * limit; i++) data.put(agentJson(found.get(i)));
            return json(200, new JSONObject().put("data", data).put("total", found.size()).put("page", page));
        }
        Agent a = agent(decode(parts[3]));
        if (a == null) return json(404, error("unknown agent"));
        String sub = parts.length > 4 ? parts[4] : "";
        if (method.equals("GET") && sub.equals("")) return json(200, agentJson(a));
        if (method.equals("GET") && sub.equals("info")) {
            JSONArray ice = new JSONArray().put("turn:turn.callservice.example:3478");
            return json(200, new JSONObject().put("id", a.id).put("call", new JSONObject().put("icesServers", ice)
                    .put("username", a.vertoLogin).put("password", a.vertoPassword).put("path", "/" + a.path)
                    .put("websocket", SOCKET_URL).put("routing", "agent")));
        }
        if (method.equals("PUT") && sub.equals("")) {
            if (in.has("last_bridge_end")) a.lastBridgeEnd = in.optInt("last_bridge_end");
            return json(200, agentJson(a));
        }
        if (method.equals("PUT") && sub.equals("status")) {
            String status = in.optString("status");
            if (!status.equals("online") && !status.equals("onbreak")) return json(400, error("bad status"));
            a.status = status.equals("online") ? "Available" : "On Break";
            a.state = status.equals("online") ? "Waiting" : "IDLE";
            a.lastStatusChange = now();
            return json(200, agentJson(a));
        }
        return json(404, error("not found"));
    }

    private JSONObject agentJson(Agent a) throws JSONException {
        return new JSONObject().put("id", a.id).put("email", a.email).put("password", "").put("status", a.status)
                .put("state", a.state).put("last_bridge_start", a.lastBridgeStart).put("last_bridge_end", a.lastBridgeEnd)
                .put("last_offered_call", a.lastOfferedCall).put("last_status_change", a.lastStatusChange)
                .put("no_answer_count", a.noAnswerCount).put("calls_answered", a.callsAnswered)
                .put("talk_time", a.talkTime).put("wrap_up_time", a.wrapUpTime);
    }

    /** gateway.voice-service.example/verto_proxy[_path]: push registration of an agent's device. */
    private MockResponse registration(String path, JSONObject in) throws JSONException {
        Agent a = agent(in.optString("agent"));
        if (a == null || !(path.equals("/verto_proxy") || path.equals("/verto_proxy_" + a.path))) return json(404, error("not found"));
        switch (in.optString("action")) {
            case "register":
                a.registered = true;
                a.pushContact = in.has("pushContact") ? in.optJSONObject("pushContact").toString() : null;
                break;
            case "unregister":
                a.registered = false;
                a.pushContact = null;
                break;
            case "isRegistered":
                break;
            default:
                return json(400, error("bad action"));
        }
        JSONObject out = new JSONObject().put("isRegistered", a.registered).put("platform", "android");
        if (a.registered) out.put("path", a.path);
        if (a.pushContact != null) out.put("friendlyName", new JSONObject(a.pushContact).optString("friendlyName"));
        return json(200, out);
    }

    private MockResponse liveChat(String path, JSONObject in, String bearer) throws JSONException {
        String bodyToken = in.optString("access_token");
        if (path.equals("/mobile-sdk-auth")) {
            return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>Signed in (stand-in page)"
                    + "<script>torberenSDK.onAuthToken('" + LIVECHAT_TOKEN + "','" + LIVECHAT_APP + "');</script></body></html>");
        }
        if (path.equals("/backend/refresh-token")) {
            String app = liveChatTokens.getOrDefault(bodyToken, expiredTokens.remove(bodyToken));
            if (app == null) return json(401, error("unknown token"));
            String token = "lc-" + secret();
            liveChatTokens.put(token, app);
            return json(200, new JSONObject().put("access_token", token));
        }
        if (path.equals("/backend/mobile/torberen-api-key")) {
            if (!liveChatTokens.containsKey(bodyToken)) return json(401, error("unknown token"));
            return json(200, new JSONObject().put("torberen_api_key", liveChatKeys.get(liveChatTokens.get(bodyToken))));
        }
        if (!liveChatTokens.containsKey(bearer)) return json(401, error("unknown token"));
        if (path.equals("/backend/mobile-sdk-rich-message") || path.equals("/backend/mobile/rich-message")) {
            richMessages.add(in.optString("chat_id"));
            return json(200, new JSONObject().put("chat_id", in.optString("chat_id")).put("sent", true));
        }
        if (path.endsWith("/configuration/action/list_license_properties")) {
            String app = liveChatTokens.get(bearer);
            if (!liveChatKeys.containsKey(app)) return json(401, error("no access to the license"));
            return json(200, new JSONObject().put(app, new JSONObject().put("torberenApiKey", liveChatKeys.get(app))));
        }
        return json(404, error("not found"));
    }

    // ---- helpers ----------------------------------------------------------------------------

    String newId() {
        return Integer.toString(++counter);
    }

    String secret() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** a=b&c=d; '+' stays '+' (the SDK's Base64 values are not form-encoded in its GET queries). */
    static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return m;
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Base64 text back to text; what is not Base64 (e.g. "null") is returned as it came. */
    static String unb64(String s) {
        try {
            return s == null || s.equals("null") ? null : new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    static MockResponse text(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain").setBody(body);
    }

    static MockResponse png(String file) throws IOException {
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(Files.readAllBytes(Paths.get(file))));
    }
}
