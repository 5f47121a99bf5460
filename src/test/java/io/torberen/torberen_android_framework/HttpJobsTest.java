/*
 * Runs Torberen's HTTP jobs against the stub servers and checks both the values handed to
 * callbacks and what the stubs recorded. await turns each callback-style job into a blocking wait
 * of at most ten seconds. The failure cases flip the stubs' notJson and cutPath switches or stop
 * the servers, each undone in a finally. The crash test checks that the call service installs
 * CrashReporter only while trackError is set, and restores the previous handler on destroy.
 */
package io.torberen.torberen_android_framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubserver.StubServers;

/**
 * The call service's HTTP jobs that Torberen runs against the stub servers: is a business id
 * callable, device registration, ratings, crash reports (stored by the call service), and the
 * failures their code checks.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {
    private final Torberen torberen = Torberen.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServers stubs;

    @Before
    public void startStubs() {
        stubs = StubServers.start();
    }

    /** Waits for the value a job's callback hands over. */
    static <T> T await(Consumer<Consumer<T>> job) throws Exception {
        // The job receives done::complete as its callback. get throws TimeoutException if no value
        // comes within 10 s, and a second value is ignored because a future completes only once.
        CompletableFuture<T> done = new CompletableFuture<>();
        job.accept(done::complete);
        return done.get(10, TimeUnit.SECONDS);
    }

    /** Rates the call with 4; gives "onSuccess" or the message of onError. */
    private String rate(String callId) throws Exception {
        SCCall call = new SCCall("rated");
        // Only callID is set, which is the id the rating is stored under on the stub.
        call.callID = callId;
        return await(done -> torberen.rateCall(call, 4, new Torberen.RequestResult() {
            @Override public void onSuccess(String id) { done.accept("onSuccess"); }
            @Override public void onError(String message, Throwable error) { done.accept(message); }
        }));
    }

    @Test
    public void buttonIsClosed() throws Exception {
        // The open business id is reported as not closed, and the closed one as closed.
        assertFalse(HttpJobsTest.<Boolean>await(done -> torberen.buttonIsClosed(StubServers.OPEN_BID, done::accept)));
        assertTrue(HttpJobsTest.<Boolean>await(done -> torberen.buttonIsClosed(StubServers.CLOSED_BID, done::accept)));
    }

    @Test
    public void registerUserAndSetUserActive() throws Exception {
        String id = await(done -> torberen.registerUser("Acme", null, "user-7", "DemoApp", done::accept));
        // The id registerUser hands back is the stub device's idPhone; get throws if no such
        // device was registered.
        StubServers.Device device = stubs.devices().stream().filter(d -> d.idPhone.equals(id)).findFirst().get();
        assertEquals("user-7", device.identifier);
        assertEquals("DemoApp", device.app);

        // true means the request was accepted, and the stub device's active flag follows the first
        // argument.
        assertTrue(HttpJobsTest.<Boolean>await(done -> torberen.setUserActive(false, "push-7", id, "user-7", "DemoApp", done::accept)));
        assertFalse(device.active);
        assertTrue(HttpJobsTest.<Boolean>await(done -> torberen.setUserActive(true, "push-7", id, "user-7", "DemoApp", done::accept)));
        assertTrue(device.active);
    }

    @Test
    public void ratings() throws Exception {
        // The stub places a call and returns its fields; its sessid is the id that rateCall sends.
        String known = stubs.placeCall("rating-device", "Bob", true, false).get("sessid");
        assertEquals("onSuccess", rate(known));
        assertEquals(Integer.valueOf(4), stubs.ratings().get(known));
        // An unknown call id is refused by the server as "rejectedByServer", which differs from
        // the "requestFailure" that transport errors give below.
        assertEquals("rejectedByServer", rate("no-such-call"));
        // This test ran no call through Torberen, and rateLastCall returns false here.
        assertFalse(torberen.rateLastCall(context, 4, null));
    }

    @Test
    public void callServiceStoresAnUncaughtExceptionThatReportErrorSends() throws Exception {
        // Android's own handler ends the process and does not return
        Thread.UncaughtExceptionHandler previous = (t, e) -> { throw new IllegalStateException("process ended"); };
        Thread.setDefaultUncaughtExceptionHandler(previous);
        try {
            // With trackError off, creating the service leaves the default handler untouched.
            Torberen.trackError = false;
            ServiceController<VertoSignalingHandler> service = Robolectric.buildService(VertoSignalingHandler.class).create();
            assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
            service.destroy();
            Torberen.trackError = true;
            service = Robolectric.buildService(VertoSignalingHandler.class).create();
            // With trackError on, the service installs a CrashReporter, and destroying the service
            // puts the previous handler back.
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
            service.destroy();
            assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());

            service = Robolectric.buildService(VertoSignalingHandler.class).create();
            Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
            crashing.start();
            // join makes sure the uncaught exception has been handled before the service is
            // destroyed and reportError sends what was stored.
            crashing.join();
            service.destroy();
            torberen.reportError(context);
            assertTrue(Host.waitFor(() -> stubs.reports().stream().anyMatch(r -> r.startsWith(
                    "************ CAUSE OF ERROR ************java.lang.IllegalStateException: boom")), 10000));
            // Once sent, the stored report file no longer exists.
            assertFalse(context.getFileStreamPath("torberen_error").exists());
        } finally {
            Torberen.trackError = true;
            // Null clears the default handler so that later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void failures() throws Exception {
        // With notJson set, buttonIsClosed answers true (closed) and registerUser gives null.
        stubs.notJson = true;
        try {
            assertTrue(HttpJobsTest.<Boolean>await(done -> torberen.buttonIsClosed(StubServers.OPEN_BID, done::accept)));
            assertNull(await(done -> torberen.registerUser("Acme", null, "user-8", "DemoApp", done::accept)));
        } finally {
            stubs.notJson = false;
        }
        // With cutPath at "/", rating fails with "requestFailure" and registration gives null.
        stubs.cutPath = "/";
        try {
            assertEquals("requestFailure", rate("1001"));
            assertNull(await(done -> torberen.registerUser("Acme", null, "user-8", "DemoApp", done::accept)));
        } finally {
            stubs.cutPath = null;
        }
        // With the servers stopped, every job falls back to its failure value: closed, not active,
        // a null id, and "requestFailure".
        stubs.stop();
        try {
            assertTrue(HttpJobsTest.<Boolean>await(done -> torberen.buttonIsClosed(StubServers.OPEN_BID, done::accept)));
            assertFalse(HttpJobsTest.<Boolean>await(done -> torberen.setUserActive(true, "push-8", null, null, "DemoApp", done::accept)));
            assertNull(await(done -> torberen.registerUser("Acme", null, "user-8", "DemoApp", done::accept)));
            assertEquals("requestFailure", rate("1001"));
        } finally {
            StubServers.start();
        }
    }
}
