/*
 * Drives agent sessions and partner invitations end to end against the stub servers, using the
 * shared call setup of CallTestBase. Tests read progress from several sources: client events,
 * partner callbacks collected in a synchronized list, the foreground notification of Host.service,
 * and stub state such as logins, calls and rich messages. The partner token lives in the app's
 * "torberen" shared preferences under TorberenAuthToken and TorberenAuthAppID. Several tests seed
 * or clear those keys directly to choose between the sign-in page, the refresh of an expired
 * token, and a refused token.
 */
package io.torberen.torberen_android_framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.torberen.torberen_android_framework.Agent.Agent;
import io.torberen.torberen_android_framework.Partner.Partner2Activity;
import io.torberen.torberen_android_framework.Partner.PartnerActivity;
import io.torberen.torberen_android_framework.Partner.PartnerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.StubServers;

/**
 * Agent calls (connectAgent, invites on the agent socket, launchAgentCall, disconnect) and the
 * partner invitation through both token paths, against the stub servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentCallsTest extends CallTestBase {
    private static final String ALICE = "alice@agents.example";
    /**
     * The partner callbacks may run on other threads, hence the synchronized list. Order matters:
     * tests expect onAgentCreated to be the first entry.
     */
    private final List<String> partner = Collections.synchronizedList(new ArrayList<>());
    private final PartnerInterface completion = new PartnerInterface() {
        public void onError(Exception e) { partner.add("onError:" + e.getMessage()); }
        public void onAgentCreated(Agent agent) { partner.add("onAgentCreated:" + agent.getAgentMail()); }
        public void onCallingCartSent() { partner.add("onCallingCartSent"); }
    };

    /** The stubs' agent, loaded through TorberenAgent.getAgent with their API key. */
    private Agent agent(String mail) {
        // getAgent is an API request, so the stubs' key is set first. An error leaves found empty,
        // and the 10 s wait then fails the test.
        torberen.setApiCredentials(StubServers.API_KEY);
        // A one-element array lets the lambda store its result, because captured locals must be
        // effectively final.
        Agent[] found = new Agent[1];
        torberen.getAgent(mail, (e, agent) -> found[0] = agent);
        assertTrue(Host.waitFor(() -> found[0] != null, 10000));
        return found[0];
    }

    private SharedPreferences stored() {
        // This is the file the SDK writes the partner token into, as partnerInvitationAfterSignIn
        // checks. Edits here therefore decide which token path a call takes.
        return app.getSharedPreferences("torberen", Context.MODE_PRIVATE);
    }

    @Test
    public void connectedAgentAnswersAnInviteAndDisconnectsFromItsNotification() throws Exception {
        // The agent counts as connected only once the client reports onAgentConnected with Alice's
        // mail. The service must exist before client() is used.
        torberen.connectAgent(app, agent(ALICE), null);
        assertTrue(Host.waitFor(() -> Host.service != null, 5000));
        SCClient client = client();
        assertTrue(Host.waitFor(() -> clientEvents.contains("onAgentConnected:" + ALICE), 20000));
        assertEquals(ALICE, client.getConnectedAgentMail());

        // The stubs ring the agent with a caller named Carl and return the call id. That id is
        // used later to read the stub call's state and to end it.
        String id = stubs.inviteAgent(ALICE, "Carl");
        assertNotNull(id);
        assertTrue(waitFor("onCallRing"));
        // The answer goes out through the client, and the stub call then reads active.
        assertTrue(client.answer());
        assertTrue(waitFor("onCallStart"));
        assertEquals("active", stubs.call(id).state);
        stubs.hangup(id);
        assertTrue(waitFor("onCallEnd"));

        // the agent session waits on, under the waiting notification, until its disconnect action;
        // its broadcast is delivered to CallNotification as Android would (Robolectric does not
        // deliver to a manifest receiver without an intent filter)
        Notification waiting = shadowOf(Host.service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.title_waiting_call_notification), waiting.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, waiting.actions.length);
        // Tapping the only action, disconnect, must both stop the service and log agent 1001 out
        // of the stubs. Both are awaited together.
        Host.tap(waiting.actions[0].actionIntent);
        assertTrue(Host.waitFor(() -> Host.service == null && !stubs.logins().contains("1001"), 10000));
    }

    @Test
    public void agentSessionThatIsNotPersistentEndsWithItsCall() throws Exception {
        Torberen_External_Parameter parameter = new Torberen_External_Parameter();
        // With persistentAgent off, ending the stub call alone stops the service and the 1001
        // login, with no notification tap.
        parameter.persistentAgent = false;
        torberen.connectAgent(app, agent(ALICE), parameter);
        // 1001 is Alice's callInfo username, so its presence in the stubs' logins shows the
        // session is up.
        assertTrue(Host.waitFor(() -> stubs.logins().contains("1001"), 20000));
        String id = stubs.inviteAgent(ALICE, "Carl");
        assertTrue(waitFor("onCallRing"));
        assertTrue(client().answer());
        assertTrue(waitFor("onCallStart"));
        stubs.hangup(id);
        assertTrue(Host.waitFor(() -> Host.service == null && !stubs.logins().contains("1001"), 10000));
    }

    @Test
    public void agentCallReachesItsDestination() throws Exception {
        // Dials 5005 as Alice. The stub call records that destination and the login 1001 it came
        // from.
        torberen.launchAgentCall(app, agent(ALICE), "5005", null);
        assertTrue(waitFor("onCallStart"));
        StubServers.Call call = lastStubCall();
        assertEquals("5005", call.destination);
        assertEquals("1001", call.login);
        assertEquals("active", call.state);
        stubs.hangup(call.id);
        assertTrue(waitForEnd());
    }

    @Test
    public void partnerInvitationWithTheCallersToken() throws Exception {
        // This is the version 2 path with the caller's own token, so no sign-in page opens.
        // Waiting for onCallingCartSent, the last partner event, makes it safe to check the first
        // entry afterwards. The rich message for chat-v2 reaches the stubs, and the agent's
        // session ends up connected.
        torberen.sendPartnerCallInvitation(app, 2, ALICE, StubServers.LIVECHAT_TOKEN, "chat-v2", null, completion);
        assertTrue(Host.waitFor(() -> partner.contains("onCallingCartSent"), 20000));
        assertEquals("onAgentCreated:" + ALICE, partner.get(0));
        assertTrue(stubs.richMessages().contains("chat-v2"));
        assertTrue(Host.waitFor(() -> Host.service != null, 5000));
        assertEquals(ALICE, client().getConnectedAgentMail());
    }

    @Test
    public void partnerInvitationAfterSignIn() throws Exception {
        // No token is passed or stored, so the invitation opens Partner2Activity for sign-in. It
        // is launched from a fully set-up Activity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        torberen.sendPartnerCallInvitation(host, 2, ALICE, "chat-v1", null, completion);
        assertTrue(Host.waitFor(() -> !Host.activities.isEmpty(), 5000));
        ActivityController<? extends Activity> signIn = Host.activities.get(0);
        assertTrue(signIn.get() instanceof Partner2Activity);
        // The sign-in page is the first child of the activity's content view, and it has loaded
        // the HTTPS sign-in address.
        WebView page = (WebView) ((ViewGroup) signIn.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://livechat.torberen.io/mobile-sdk-auth", shadowOf(page).getLastLoadedUrl());

        // a picture of the page that fails to load leaves the sign-in open
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The request and error are built by hand: a host lookup failure on a logo image, with
        // isForMainFrame false.
        client.onReceivedError(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://livechat.torberen.io/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertFalse(signIn.get().isFinishing());
        // a link to a torberen.io page over plain http opens outside the view
        assertTrue(client.shouldOverrideUrlLoading(page, "http://livechat.torberen.io/mobile-sdk-auth"));
        assertEquals("https://livechat.torberen.io/mobile-sdk-auth", shadowOf(page).getLastLoadedUrl());
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://livechat.torberen.io/mobile-sdk-auth", outside.getDataString());

        // what the sign-in page's script does once the user has signed in
        Object bridge = shadowOf(page).getJavascriptInterface("torberenSDK");
        // The bridge is found by the name torberenSDK and its method by reflection. The method
        // must carry @JavascriptInterface, because Android exposes only annotated methods to page
        // scripts.
        Method onAuthToken = bridge.getClass().getMethod("onAuthToken", String.class, String.class);
        assertNotNull(onAuthToken.getAnnotation(JavascriptInterface.class));
        onAuthToken.setAccessible(true);
        // The page's script passes the stubs' live-chat token and app id. The sign-in then
        // finishes, stores the token and carries on with the invitation.
        onAuthToken.invoke(bridge, StubServers.LIVECHAT_TOKEN, StubServers.LIVECHAT_APP);

        assertTrue(signIn.get().isFinishing());
        assertEquals(StubServers.LIVECHAT_TOKEN, stored().getString("TorberenAuthToken", null));
        assertTrue(Host.waitFor(() -> partner.contains("onCallingCartSent"), 20000));
        assertEquals("onAgentCreated:" + ALICE, partner.get(0));
        assertTrue(stubs.richMessages().contains("chat-v1"));
        assertTrue(Host.waitFor(() -> Host.service != null, 5000));
        assertEquals(ALICE, client().getConnectedAgentMail());
    }

    @Test
    public void storedTokenIsRefreshedOnceExpiredAndClearedWhenRevoked() {
        // The stubs treat this token as expired for that app, so connectPartnerAgent has to
        // refresh it. Success shows as Alice's mail in the callback and as a stored token that
        // differs from the expired one.
        String expired = stubs.expiredLiveChatToken(StubServers.LIVECHAT_APP);
        stored().edit().putString("TorberenAuthToken", expired).putString("TorberenAuthAppID", StubServers.LIVECHAT_APP).commit();
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        torberen.connectPartnerAgent(app, 2, ALICE, null, (e, agent) -> results.add(agent != null ? agent.getAgentMail() : "error"));
        assertTrue(Host.waitFor(() -> !results.isEmpty(), 20000));
        assertEquals(ALICE, results.get(0));
        // The default passed to getString is the expired token, so a missing key would also fail
        // this check.
        assertNotEquals(expired, stored().getString("TorberenAuthToken", expired));

        results.clear();
        // The stubs reject this token outright. The callback gets an error, and the stored token
        // key is removed.
        stored().edit().putString("TorberenAuthToken", "lc-revoked").commit();
        torberen.connectPartnerAgent(app, 2, ALICE, null, (e, agent) -> results.add(agent != null ? agent.getAgentMail() : "error"));
        assertTrue(Host.waitFor(() -> !results.isEmpty(), 20000));
        assertEquals("error", results.get(0));
        assertFalse(stored().contains("TorberenAuthToken"));
    }

    @Test
    public void storedTokenFailuresReachTheCaller() throws Exception {
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        // an agent that the voice service does not know
        stored().edit().putString("TorberenAuthToken", StubServers.LIVECHAT_TOKEN).putString("TorberenAuthAppID", StubServers.LIVECHAT_APP).commit();
        // The token is valid, but the mail is unknown to the voice service, so the callback gets
        // an error.
        torberen.connectPartnerAgent(app, 2, "nobody@agents.example", null, (e, agent) -> results.add(e != null ? "error" : agent.getAgentMail()));
        assertTrue(Host.waitFor(() -> results.size() == 1, 20000));

        // a token whose app the license lookup refuses even once refreshed
        String refused = stubs.expiredLiveChatToken("lc-app-unknown");
        // An expired token for an app the license lookup refuses still fails after its refresh,
        // and the stored token is cleared.
        stored().edit().putString("TorberenAuthToken", refused).putString("TorberenAuthAppID", "lc-app-unknown").commit();
        torberen.connectPartnerAgent(app, 2, ALICE, null, (e, agent) -> results.add(e != null ? "error" : agent.getAgentMail()));
        assertTrue(Host.waitFor(() -> results.size() == 2, 20000));
        assertFalse(stored().contains("TorberenAuthToken"));

        // a refresh answer without a readable access_token
        stored().edit().putString("TorberenAuthToken", StubServers.LIVECHAT_TOKEN).commit();
        // notJson makes the refresh answer unreadable. refreshToken then reports an error instead
        // of a token string, and the stored token is cleared.
        stubs.notJson = true;
        try {
            PartnerActivity.refreshToken(app, 2, (e, result) -> results.add(e != null ? "refresh error" : result));
            assertTrue(Host.waitFor(() -> results.size() == 3, 20000));
        } finally {
            stubs.notJson = false;
        }
        // Each case adds exactly one entry, which is what lets the size-based waits above tell the
        // cases apart.
        assertEquals(Arrays.asList("error", "error", "refresh error"), results);
        assertFalse(stored().contains("TorberenAuthToken"));
    }

    @Test
    public void callingCardsRefreshEachExpiredTokenAndAnswerOnlyTheirCaller() {
        List<String> keys = Collections.synchronizedList(new ArrayList<>());
        stored().edit().putString("TorberenAuthToken", StubServers.LIVECHAT_TOKEN).putString("TorberenAuthAppID", StubServers.LIVECHAT_APP).commit();
        // getAuthToken reports the API key that goes with the stored token. It is checked at the
        // end to be the stubs' key, reported exactly once.
        Partner2Activity.getAuthToken(app, (e, key, token) -> keys.add(key));
        assertTrue(Host.waitFor(() -> !keys.isEmpty(), 20000));

        List<String> cards = Collections.synchronizedList(new ArrayList<>());
        for (String chat : Arrays.asList("chat-a", "chat-b")) {
            int before = cards.size();
            // Each round stores a fresh expired token, so both invitations must refresh. The loop
            // waits for its own card before the next round, which keeps chat-a before chat-b.
            stored().edit().putString("TorberenAuthToken", stubs.expiredLiveChatToken(StubServers.LIVECHAT_APP)).commit();
            torberen.sendPartnerCallInvitation(app, 2, chat, (e, sent) -> cards.add(chat + ":" + sent));
            assertTrue(Host.waitFor(() -> cards.size() > before, 20000));
        }
        // signed out: no card is sent, and its caller hears so
        Partner2Activity.clearStorage(app);
        torberen.sendPartnerCallInvitation(app, 2, "chat-c", (e, sent) -> cards.add("chat-c:" + sent));
        assertTrue(Host.waitFor(() -> cards.size() == 3, 20000));

        // Each callback reported only its own chat name, in order: the two refreshed invitations
        // succeeded and the signed-out one did not.
        assertEquals(Arrays.asList("chat-a:true", "chat-b:true", "chat-c:false"), cards);
        assertTrue(stubs.richMessages().containsAll(Arrays.asList("chat-a", "chat-b")));
        assertEquals(Collections.singletonList(StubServers.API_KEY), keys);
    }
}
