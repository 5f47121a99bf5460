/*
 * Checks the two call screens and the call notifications on real calls that the SDK's service runs
 * against the stub servers. The screens are inspected by walking their view tree. A button is
 * found by the drawable resource behind it, text by collecting every TextView, and the timer by
 * its Chronometer. Outgoing calls are placed with launchCall, and incoming ones with
 * receivePushCall on a push built by the stubs. Clicks and notification taps then drive the
 * service, and stub call state confirms what reached the server.
 */
package io.torberen.torberen_android_framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.torberen.torberen_android_framework.CallUserInterface.ImageSource;
import io.torberen.torberen_android_framework.CallUserInterface.Utils.DoubleTapListener;
import io.torberen.torberen_android_framework.View.CallView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServers;

/** The call screens (V2 and V1) and the call notifications, on calls the service runs against the stubs. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest extends CallTestBase {
    /**
     * Every call notification, incoming, outgoing, waiting and missed, is expected to use this
     * channel id.
     */
    private static final String CHANNEL = "torberen_voip_channel";

    @Test
    public void v2ScreenShowsTheCallAndItsButtonsReachTheService() throws Exception {
        // The name and the logo URL are set on the shared call view properties before the call, so
        // the V2 screen picks them up.
        torberen.getCallViewProperties().setNameLabelText("Acme");
        torberen.getCallViewProperties().setAppLogo(new ImageSource(new URL(StubServers.LOGO_URL)));
        Torberen_External_Parameter parameter = new Torberen_External_Parameter();
        parameter.userInterfaceV2 = true;
        torberen.launchCall(app, StubServers.OPEN_BID, parameter);
        assertTrue(waitFor("onCallStart"));
        // The call screen is the first activity Host has recorded.
        Activity screen = Host.activities.get(0).get();
        assertEquals(io.torberen.torberen_android_framework.CallUserInterface.CallActivity.class, screen.getClass());
        assertTrue(Host.waitFor(() -> shown(screen, R.drawable.ic_end_call) != null, 5000));
        assertTrue(Host.waitFor(() -> texts(screen).contains("Acme") && texts(screen).contains(DEFINE.Appel), 5000));
        assertTimerFollowsTheCall(screen);
        // the state and the timer each show their own border
        View timer = views(screen.getWindow().getDecorView(), new ArrayList<>()).stream().filter(Chronometer.class::isInstance).findFirst().get();
        // The timer's parent holds the state view as its first child. The two layer-0 shapes must
        // be separate objects, so that a change to one border does not show on the other.
        Drawable stateBorder = ((ViewGroup) timer.getParent()).getChildAt(0).getBackground();
        assertTrue(stateBorder instanceof LayerDrawable);
        assertNotSame(((LayerDrawable) stateBorder).getDrawable(0), ((LayerDrawable) timer.getBackground()).getDrawable(0));
        // an audio call has no local video set up: the camera switch shows dimmed, unlike the camera
        assertTrue(Host.waitFor(() -> !icon(screen, R.drawable.ic_camera_off).getColorFilter()
                .equals(icon(screen, R.drawable.ic_autorenew_black_24dp).getColorFilter()), 5000));
        // the logo comes from the URL, through DownloadImageTask
        assertTrue(Host.waitFor(() -> shown(screen, R.drawable.ic_torberen_logo) == null, 5000));

        // The mute reaches the service's audio manager at once, while the icon switches to the
        // muted picture later. For that reason only the icon is polled.
        shown(screen, R.drawable.ic_micro_on).performClick();
        assertTrue(Host.service.get().audioManager.isMicrophoneMute());
        assertTrue(Host.waitFor(() -> shown(screen, R.drawable.ic_micro_off) != null, 5000));

        shown(screen, R.drawable.ic_end_call).performClick();
        assertTrue(waitForEnd());
        // Ending from the screen both ends the call and finishes the activity.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void v1ScreenShowsTheCallWithItsParametersAndItsButtonsReachTheService() throws Exception {
        Torberen_External_Parameter parameter = new Torberen_External_Parameter();
        parameter.callTitle = "Acme support";
        parameter.backgroundColor = 0xFF203040;
        parameter.urlImage = StubServers.LOGO_URL;
        torberen.launchCall(app, StubServers.OPEN_BID, parameter);
        assertTrue(waitFor("onCallStart"));
        Activity screen = Host.activities.get(0).get();
        assertEquals(CallActivity.class, screen.getClass());
        assertTrue(Host.waitFor(() -> shown(screen, R.drawable.ic_mic_white_24dp) != null, 5000));
        // Both "Support Acme" and the callTitle text must appear. The first is polled because it
        // may arrive later, and the callTitle is then checked once.
        assertTrue(Host.waitFor(() -> texts(screen).contains("Support Acme") && texts(screen).contains(DEFINE.Appel), 5000));
        assertTrue(texts(screen).contains("Acme support"));
        assertTimerFollowsTheCall(screen);
        // the logo is the picture behind urlImage, no longer the default one
        assertTrue(Host.waitFor(() -> shown(screen, R.drawable.icon) == null, 5000));

        shown(screen, R.drawable.ic_mic_white_24dp).performClick();
        assertTrue(Host.service.get().audioManager.isMicrophoneMute());
        assertTrue(Host.waitFor(() -> shown(screen, R.drawable.ic_mic_off_white_24dp) != null, 5000));

        shown(screen, R.drawable.phonebuttonend).performClick();
        assertTrue(waitForEnd());
        assertTrue(screen.isFinishing());
    }

    /** A V1 preview taken from another container; three quick taps on a V2 video are one double tap. */
    @Test
    public void videoViewsTakeTheirPreviewAndTheirTaps() {
        CallView callView = new CallView(app, 1080, 2217);
        FrameLayout other = new FrameLayout(app);
        View preview = new View(app);
        other.addView(preview);
        callView.addMinorVideo(preview);
        assertSame(callView, preview.getParent());
        // The preview is moved out of the other container into the CallView. Its x plus its width
        // equals 1080, the CallView's full width, so its right edge lines up exactly, with a delta
        // of 0.
        assertEquals(1080, preview.getX() + preview.getLayoutParams().width, 0);

        int[] doubleTaps = {0};
        View video = new View(app);
        video.setOnClickListener(new DoubleTapListener() {
            public void onDoubleClick(View v) { doubleTaps[0]++; }
        });
        for (int i = 0; i < 3; i++) {
            video.performClick();
        }
        // The count is 1 after three clicks, not 2. So a click already used in a double tap does
        // not pair again with the next click.
        assertEquals(1, doubleTaps[0]);
    }

    /**
     * On a locked phone, the incoming notification's full-screen intent opens the ringing screen
     * (V2, then V1), whose answer button answers.
     */
    @Test
    public void ringingScreensAnswerAPushCall() throws Exception {
        // With the keyguard locked, no screen opens until the full-screen intent is tapped, as the
        // empty activity list below checks.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Row 0 is for V2 and row 1 for V1. Each row lists the answer button, a second button that
        // must also be shown, and the end button that appears after answering.
        int[][] screens = {{R.drawable.ic_take, R.drawable.ic_hangup, R.drawable.ic_end_call},
                {R.drawable.call_incoming, R.drawable.refuse_call, R.drawable.phonebuttonend}};
        // For the same caller, Alice, V2 shows the default user name and V1 shows "Alice Acme".
        String[] names = {app.getString(R.string.default_user_name), "Alice Acme"};
        for (int v2 = 0; v2 < 2; v2++) {
            int[] buttons = screens[v2];
            String name = names[v2];
            events.clear();
            // Each round uses its own device id. The push's sessid is the stub call's id, which is
            // read back after answering.
            Map<String, String> push = stubs.placeCall("device-screen-" + v2, "Alice", true, false);
            Torberen_External_Parameter parameter = new Torberen_External_Parameter();
            // v2 == 0 selects V2 on the first round and V1 on the second.
            parameter.userInterfaceV2 = v2 == 0;
            torberen.receivePushCall(app, push, parameter);
            assertTrue(waitFor("onCallRing"));
            assertTrue(Host.activities.isEmpty());
            Host.tap(shadowOf(Host.service.get()).getLastForegroundNotification().fullScreenIntent);
            assertTrue(Host.waitFor(() -> !Host.activities.isEmpty() && shown(Host.activities.get(0).get(), buttons[0]) != null, 5000));
            Activity screen = Host.activities.get(0).get();
            assertNotNull(shown(screen, buttons[1]));
            assertTrue(Host.waitFor(() -> texts(screen).contains(name), 5000));

            shown(screen, buttons[0]).performClick();
            assertTrue(waitFor("onCallStart"));
            assertEquals("active", stubs.call(push.get("sessid")).state);
            assertTrue(Host.waitFor(() -> shown(screen, buttons[2]) != null, 5000));
            shown(screen, buttons[2]).performClick();
            assertTrue(waitForEnd());
            // Stops the service so the second round starts without the first call's session.
            Host.stopService();
        }
    }

    @Test
    public void notificationsCarryTheirActions() throws Exception {
        Map<String, String> push = stubs.placeCall("device-notified", "Alice", true, false);
        torberen.receivePushCall(app, push, null);
        assertTrue(waitFor("onCallRing"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(CHANNEL));
        Notification incoming = shadowOf(Host.service.get()).getLastForegroundNotification();
        assertEquals(CHANNEL, incoming.getChannelId());
        // The incoming notification carries answer first and decline second. Each pending intent
        // holds CallNotification's action string.
        assertEquals(app.getString(R.string.answer_notification), incoming.actions[0].title);
        assertEquals(CallNotification.ACTION_ANSWER, shadowOf(incoming.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(app.getString(R.string.refuse_notification), incoming.actions[1].title);
        assertEquals(CallNotification.ACTION_DECLINE, shadowOf(incoming.actions[1].actionIntent).getSavedIntent().getAction());
        // Declining from the notification ends the call locally and, shortly afterwards, at the
        // stubs.
        Host.tap(incoming.actions[1].actionIntent);
        assertTrue(waitForEnd());
        assertTrue(Host.waitFor(() -> "ended".equals(stubs.call(push.get("sessid")).state), 5000));

        // The remaining notifications are built directly, without a call. The outgoing one's
        // content intent carries mod RELAUNCHUI.
        Notification outgoing = CallNotification.buildOutgoingCallNotification(app);
        assertEquals(CHANNEL, outgoing.getChannelId());
        assertEquals("RELAUNCHUI", shadowOf(outgoing.contentIntent).getSavedIntent().getStringExtra("mod"));

        Notification waiting = CallNotification.buildWaitingCallNotification(app);
        assertEquals(CHANNEL, waiting.getChannelId());
        assertEquals(app.getString(R.string.disconnect_waiting_call_notification), waiting.actions[0].title);
        assertEquals(CallNotification.ACTION_DISCONNECT, shadowOf(waiting.actions[0].actionIntent).getSavedIntent().getAction());

        // The missed-call notification is searched among all notifications the manager has posted,
        // by channel and by text. The text is the missed-call string, a dash, and the caller's
        // name.
        CallNotification.showMissedCallNotification(app, "Alice");
        String missed = app.getString(R.string.misscall) + " - Alice";
        assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(notification -> CHANNEL.equals(notification.getChannelId())
                && missed.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    /** The screen's timer counts from the time the call started. */
    private static void assertTimerFollowsTheCall(Activity screen) {
        long started = Host.service.get().currentCallEvent().call.startedTime;
        // -1 would mean the call has no start time. The Chronometer base must equal startedTime
        // exactly, so the timer counts from the call's start rather than from when the screen
        // opened.
        assertNotEquals(-1, started);
        View timer = views(screen.getWindow().getDecorView(), new ArrayList<>()).stream().filter(Chronometer.class::isInstance).findFirst().get();
        assertEquals(started, ((Chronometer) timer).getBase());
    }

    /** Every view of the screen, depth first. */
    private static List<View> views(View view, List<View> found) {
        // Pre-order: each view comes before its children, so the first match in a search is the
        // outermost one.
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The view showing the drawable: as background (V1's buttons), or around it as icon (V2's buttons). */
    private static View shown(Activity screen, int drawable) {
        for (View view : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
            // A match by background returns the view itself. A match by an ImageView's drawable
            // returns the image's parent, the V2 button frame whose click is then performed.
            if (resourceOf(view.getBackground()) == drawable) {
                return view;
            }
            if (view instanceof ImageView && resourceOf(((ImageView) view).getDrawable()) == drawable) {
                return (View) view.getParent();
            }
        }
        return null;
    }

    /** The icon of a V2 button. */
    private static ImageView icon(Activity screen, int drawable) {
        // The icon is the first child of the button frame that shown returns.
        return (ImageView) ((ViewGroup) shown(screen, drawable)).getChildAt(0);
    }

    private static int resourceOf(Drawable drawable) {
        // A missing drawable maps to 0, which no resource id equals, so views without one never
        // match.
        return drawable != null ? shadowOf(drawable).getCreatedFromResId() : 0;
    }

    private static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        for (View view : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView) {
                // toString keeps just the characters of possibly styled text, for comparison with
                // plain strings.
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }
}
