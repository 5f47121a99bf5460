/*
 * Plays Android's system side under Robolectric. pump turns the services and activities the SDK
 * asked for into running Robolectric controllers, and waitFor repeats pump until a condition
 * holds. The service controller and the activity list are static and shared across tests.
 * stopService empties both, along with the running-services list, and must run between tests or
 * the next launch reuses the old service. tap hands a notification action's saved intent straight
 * to CallNotification.
 */
package io.torberen.torberen_android_framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric, which records what the SDK asks for without doing it:
 * starts the service and the activities, hands out the service's binder, lists the running
 * service, and idles the main looper while the SDK works on its own threads.
 */
public final class Host {
    /**
     * Null while no service runs; tests read null as "service gone".
     */
    static ServiceController<VertoSignalingHandler> service;
    static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Raised on every start so each startCommand gets a new start id, as Android hands out.
     */
    private static int startId;

    private Host() {
    }

    /** Runs once what Android would run now. */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            if ("io.torberen.torberen_android_framework.remote_ui_binding".equals(intent.getAction())) {
                continue; // a bind, not a start
            }
            // Only the first start builds the service. Later start intents go to the same instance
            // through startCommand, as they do for a started service on Android.
            if (service == null) {
                service = Robolectric.buildService(VertoSignalingHandler.class, intent).create();
                ComponentName name = new ComponentName(app, VertoSignalingHandler.class);
                // Registering the binder makes a later bindService to this component receive the
                // service's own binder. The running-services entry is what lets the SDK see the
                // service as running.
                shadow.setComponentNameAndServiceForBindService(name, service.get().onBind(intent));
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = name;
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                        .setServices(Collections.singletonList(info));
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // A service that stopped itself, or that was stopped through stopService, is destroyed
        // here; the resulting null is what waitForEnd waits for.
        if (service != null && (shadowOf(service.get()).isStoppedBySelf() || shadow.getNextStoppedService() != null)) {
            stopService();
        }
        while ((intent = shadow.getNextStartedActivity()) != null) {
            try {
                // The class comes from the intent's component; one that cannot be loaded fails the
                // test instead of being skipped.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Idling runs the tasks the SDK posted to the main looper; without it, main-thread
        // handlers would never run under Robolectric.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until done holds, or false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // pump always runs once, even with a timeout of 0, and the condition is tested before the
        // clock. A condition that is already true therefore returns without any sleep.
        while (true) {
            pump();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The 20 ms pause lets the SDK's threads and the stub servers make progress
                // between pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is reported as a timeout.
                return false;
            }
        }
    }

    /**
     * A tap on a notification's action: Android hands its broadcast to CallNotification, the
     * manifest's receiver (Robolectric delivers no broadcast to a receiver without intent-filter).
     */
    public static void tap(PendingIntent action) {
        new CallNotification().onReceive(RuntimeEnvironment.getApplication(), shadowOf(action).getSavedIntent());
    }

    /** Destroys the service, as Android does once it is stopped. */
    public static void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
            Application app = RuntimeEnvironment.getApplication();
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(Collections.emptyList());
        }
        for (ActivityController<? extends Activity> activity : activities) {
            // Pause, stop, destroy is the order Android runs. Clearing the list means index 0 in
            // the next test is that test's own first screen.
            activity.pause().stop().destroy();
        }
        activities.clear();
    }
}
