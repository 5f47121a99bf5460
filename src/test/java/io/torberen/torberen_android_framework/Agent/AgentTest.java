/*
 * Exercises the agents API of the Torberen instance and of Agent objects against in-process stub
 * servers. await turns every callback-style request into a blocking call. Each test starts the
 * stubs and sets their API key. The stubs both answer requests and expose per-agent state, which
 * tests read and change to check what the SDK sent. The failure test switches the key, the
 * response format, one path and the servers themselves, and restores each in a finally block so
 * that later steps see the normal setup.
 */
package io.torberen.torberen_android_framework.Agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.torberen.torberen_android_framework.Host;
import io.torberen.torberen_android_framework.Torberen;
import io.torberen.torberen_android_framework.api.RequestException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import stubserver.StubServers;

/**
 * The agents API through TorberenAgent and Agent against the stub servers: the list, one agent
 * with its data and info, status and wrap-up changes, push registration, and the failures the
 * code checks.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    private static final String ALICE = "alice@agents.example";
    private final Torberen torberen = Torberen.getInstance();
    private StubServers stubs;

    @Before
    public void setUp() {
        stubs = StubServers.start();
        torberen.setApiCredentials(StubServers.API_KEY);
    }

    /** Waits for a callback's (error, value): gives the value, or throws the error. */
    static <T> T await(Consumer<BiConsumer<Exception, T>> request) throws Exception {
        // The callback may run on any thread. The future hands its outcome back to the test thread
        // and bounds the wait at 10 s, after which get throws TimeoutException.
        CompletableFuture<T> done = new CompletableFuture<>();
        request.accept((e, value) -> {
            if (e != null) done.completeExceptionally(e); else done.complete(value);
        });
        try {
            return done.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the failure so tests can assert the SDK's own exception type, such as
            // RequestException or JSONException, rather than ExecutionException.
            throw (Exception) e.getCause();
        }
    }

    private static List<String> mails(List<AgentData> datas) {
        return datas.stream().map(AgentData::getMail).collect(Collectors.toList());
    }

    @Test
    public void agentsList() throws Exception {
        // Pages count from 1, with a page size. Page 1 of size 2 holds Alice and Bob, and page 2
        // of size 2 holds only Carol, so the stubs know three agents in this order.
        assertEquals(Arrays.asList(ALICE, "bob@agents.example"), mails(await(cb -> torberen.getAgentsList(null, 1, 2, cb::accept))));
        assertEquals(Arrays.asList("carol@agents.example"), mails(await(cb -> torberen.getAgentsList(null, 2, 2, cb::accept))));
        // The first argument filters by text. "bob" matches one agent, and a filter matching none
        // gives an empty list rather than an error.
        assertEquals(Arrays.asList("bob@agents.example"), mails(await(cb -> torberen.getAgentsList("bob", null, null, cb::accept))));
        assertEquals(Collections.emptyList(), await(cb -> torberen.getAgentsList("R&D", null, null, cb::accept)));
    }

    @Test
    public void agentJobs() throws Exception {
        Agent agent = await(cb -> torberen.getAgent(ALICE, cb::accept));
        assertEquals("1001", agent.getAgentInfo().callInfo.username);
        // The agent's data is filled in after getAgent answers, so the test polls for it instead
        // of reading it at once.
        assertTrue(Host.waitFor(() -> agent.getAgentData() != null, 10000));
        assertEquals("online", agent.getAgentData().getStatus());
        List<AgentData> all = await(cb -> agent.getAgentList(null, null, null, cb::accept));
        assertEquals(3, all.size());

        AgentData data = await(cb -> agent.setAgentOnBreak(cb::accept));
        assertEquals("onbreak", data.getStatus());
        // The stubs store the status in their own wording, "On Break", while the SDK reports
        // "onbreak".
        assertEquals("On Break", stubs.agent(ALICE).status);
        data = await(cb -> agent.setAgentOnline(cb::accept));
        assertTrue(data.isConnected());
        assertEquals("Waiting", stubs.agent(ALICE).state);

        // Setting the last bridge end to the current Unix second puts the agent inside a wrap-up
        // period. updateAgent then reads this back as a positive wrap-up time.
        stubs.agent(ALICE).lastBridgeEnd = (int) (System.currentTimeMillis() / 1000);
        data = await(cb -> agent.updateAgent(cb::accept));
        assertTrue(data.getWrapUpTime() > 0);
        // resetWrapUpTime answers with the same Agent instance, updated in place. The stubs'
        // lastBridgeEnd is cleared to 0 as well.
        assertSame(agent, await(cb -> agent.resetWrapUpTime(cb::accept)));
        assertEquals(0, agent.getAgentData().getWrapUpTime());
        assertEquals(0, stubs.agent(ALICE).lastBridgeEnd);

        // The push details are stored on the agent first, and register sends them. The stubs keep
        // the push contact as a JSON string, whose token field is read below.
        agent.setFirebaseToken("fcm-alice", "DemoApp", "Alice's phone", true);
        AgentRegistration registration = await(cb -> agent.register(cb::accept));
        assertTrue(registration.isRegistered());
        assertEquals("Alice's phone", registration.getFriendlyName());
        assertEquals("fcm-alice", new JSONObject(stubs.agent(ALICE).pushContact).getString("token"));
        registration = await(cb -> agent.getCurrentRegistrationStatus(cb::accept));
        assertTrue(registration.isRegistered());
        // the path from the answer is used: the stubs answer at /verto_proxy and /verto_proxy_<path> only
        stubs.agent(ALICE).path = "fs2";
        // Pointing the agent at fs2 makes the status request fail with a 404 RequestException,
        // since the stubs do not serve that path.
        assertEquals(404, assertThrows(RequestException.class, () -> await(cb -> agent.getCurrentRegistrationStatus(cb::accept))).getCode());
        // Restores the served path so that unregister reaches the stubs again.
        stubs.agent(ALICE).path = "fs1";
        registration = await(cb -> agent.unregister(cb::accept));
        assertFalse(registration.isRegistered());
        assertFalse(stubs.agent(ALICE).registered);
    }

    @Test
    public void failures() throws Exception {
        Agent agent = await(cb -> torberen.getAgent(ALICE, cb::accept));
        torberen.setApiCredentials("wrong-key");
        // A wrong key fails both the list and the single-agent lookup. The HTTP status, 401, is
        // carried in RequestException's code.
        assertEquals(401, assertThrows(RequestException.class, () -> await(cb -> torberen.getAgentsList(null, null, null, cb::accept))).getCode());
        assertEquals(401, assertThrows(RequestException.class, () -> await(cb -> torberen.getAgent(ALICE, cb::accept))).getCode());
        torberen.setApiCredentials(StubServers.API_KEY);

        // notJson makes the stubs answer with a body that is not JSON. Each request shape,
        // including the agent's status change and registration, reports a JSONException through
        // its callback.
        stubs.notJson = true;
        try {
            assertThrows(JSONException.class, () -> await(cb -> torberen.getAgentsList(null, null, null, cb::accept)));
            assertThrows(JSONException.class, () -> await(cb -> torberen.getAgent(ALICE, cb::accept)));
            assertThrows(JSONException.class, () -> await(cb -> agent.setAgentOnline(cb::accept)));
            assertThrows(JSONException.class, () -> await(cb -> agent.register(cb::accept)));
        } finally {
            stubs.notJson = false;
        }
        // Cutting the agents path gives code -1, the same code seen below once the servers are
        // stopped, so it marks a request without an HTTP answer. A wrong key is still refused with
        // 401 on the cut path.
        stubs.cutPath = "/v2/agents";
        try {
            assertEquals(-1, assertThrows(RequestException.class, () -> await(cb -> torberen.getAgentsList(null, null, null, cb::accept))).getCode());
            torberen.setApiCredentials("wrong-key");
            assertEquals(401, assertThrows(RequestException.class, () -> await(cb -> torberen.getAgentsList(null, null, null, cb::accept))).getCode());
        } finally {
            torberen.setApiCredentials(StubServers.API_KEY);
            stubs.cutPath = null;
        }
        // a page that JSON cannot hold is reported once, and no request goes out
        List<Object> results = Collections.synchronizedList(new ArrayList<>());
        torberen.getAgentsList(null, Double.NaN, null, (e, datas) -> results.add(e != null ? e : datas));
        // The first entry is read right after the call returns, so the error is reported
        // synchronously. Waiting 2 s with no second entry shows that it is reported only once.
        assertTrue(results.get(0) instanceof JSONException);
        assertFalse(Host.waitFor(() -> results.size() > 1, 2000));

        // With the servers stopped, both the API request and the agent's registration end with
        // code -1. The stubs are started again in finally for whatever runs next.
        stubs.stop();
        try {
            assertEquals(-1, assertThrows(RequestException.class, () -> await(cb -> torberen.getAgentsList(null, null, null, cb::accept))).getCode());
            assertEquals(-1, assertThrows(RequestException.class, () -> await(cb -> agent.register(cb::accept))).getCode());
        } finally {
            StubServers.start();
        }
    }
}
