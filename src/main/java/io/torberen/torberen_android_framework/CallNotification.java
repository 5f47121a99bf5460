package io.torberen.torberen_android_framework;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import io.torberen.torberen_android_framework.Utils.ClassLogger;
import io.torberen.torberen_android_framework.Utils.SCUtils;

import java.util.Random;

/**
 * Builds the call notifications and receives the broadcasts sent by their action buttons.
 */
public class CallNotification extends BroadcastReceiver {

    private static final ClassLogger logger = new ClassLogger("CallNotification");

    // #region Notification behavior

    public static final String ACTION_ANSWER = "RECEIVE_CALL";
    /**
     * Action strings must match the setAction calls in the builders below and the cases in
     * onReceive.
     */
    public static final String ACTION_DECLINE = "CANCEL_CALL";
    public static final String ACTION_DISCONNECT = "DISCONNECT_CALL";

    /**
     * Channels exist only from Android O. Creating the same id again keeps the first sound and
     * importance. Every builder must use the same "torberen_voip_channel" id.
     */
    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String TORBEREN_CHANNEL_ID = "torberen_voip_channel";
            String TORBEREN_CHANNEL_NAME = "torberen_channel";
            NotificationChannel channel = new NotificationChannel(
                    TORBEREN_CHANNEL_ID,
                    TORBEREN_CHANNEL_NAME,
                    importance
            );
            channel.setDescription("Call Notifications");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // The sound is the raw resource torberen_notif, addressed by an android.resource URI
            // of this package.
            channel.setSound(Uri.parse("android.resource://" +
                            context.getPackageName() + "/" + R.raw
                            .torberen_notif),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setLegacyStreamType(AudioManager.STREAM_RING)
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .build());

            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    static void showMissedCallNotification(Context context, String callerName) {

        logger.debug("sendMissedCallNotification", "create waiting notification");
        // Ensure the notifications channel is up and active
        createNotificationChannel(context);

        logger.debug("sendMissedNotification", "now");
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);

        // Four-digit notification id
        int notificationId = new Random().nextInt(8999) + 1000;

        builder.setSmallIcon(R.drawable.refuse_call)
                .setContentTitle(SCUtils.getAppLabel(context))
                .setTicker("appel manqué")
                .setContentText(context.getString(R.string.misscall) + " - " + callerName)
                .setPriority(Notification.PRIORITY_HIGH);

        // setColor and setVisibility need Android Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.WHITE)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("torberen_voip_channel");
        }

        Notification notification = builder.build();
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    // #endregion

    // #region Build Notifications helpers specific to use case

    /**
     * Create the pending intent to be used to relaunch the CallActivity when tapping on
     * notifications
     *
     * @param context current context
     * @return the default pending intent
     */
    static PendingIntent createRelaunchIntent(Context context) {
        // Tapping sends the "RELAUNCHUI" mode to the VertoSignalingHandler service. Without
        // FLAG_UPDATE_CURRENT, an existing matching pending intent is reused as it is.
        Intent showIntent = new Intent(context, VertoSignalingHandler.class);
        int intentFlag = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentFlag = intentFlag | PendingIntent.FLAG_IMMUTABLE;
        }

        showIntent.putExtra("mod", "RELAUNCHUI");
        return PendingIntent.getService(context, 0, showIntent, intentFlag);
    }

    /**
     * Build the notification informing about an incoming call
     * @param context current context
     */
    static Notification buildIncomingCallNotification(Context context) {


        logger.debug("getIncomingCallNotification", "create incoming notification");

        // Intent to be triggered when the notification is tapped
        PendingIntent showIntent = createRelaunchIntent(context);

        // Action intent to be triggered when answer button is tapped
        Intent answerIntent = new Intent(context, CallNotification.class);

        // Action intent to be triggered when decline button is tapped
        Intent declineIntent = new Intent(context, CallNotification.class);

        // Action intent sent as the notification's full screen intent
        Intent openIntent = new Intent(context, CallNotification.class);

        // Pending intent flags, immutable where the SDK supports it
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from Android M. FLAG_UPDATE_CURRENT refreshes the extras
            // of a matching pending intent already held by the system.
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        answerIntent.setAction(ACTION_ANSWER);
        declineIntent.setAction(ACTION_DECLINE);
        openIntent.setAction("OPEN_CALL");

        // Each broadcast pending intent has its own request code: 1200 answer, 1201 decline, 1202
        // open, 1203 disconnect.
        int answerCode = 1200;
        int declineCode = 1201;
        int openCode = 1202;

        // Pending Intent answer
        PendingIntent answerPendingIntent = PendingIntent.getBroadcast(
                context, answerCode, answerIntent, flags);

        // Pending Intent decline
        PendingIntent declinePendingIntent = PendingIntent.getBroadcast(
                context, declineCode, declineIntent, flags);

        // Pending Intent full screen
        PendingIntent openPendingIntent = PendingIntent.getBroadcast(
                context, openCode, openIntent, flags);

        // Ensure channel is up and active
        createNotificationChannel(context);
        // The channel id must equal the one created in createNotificationChannel, or the
        // notification is not shown on Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "torberen_voip_channel")
                .setContentIntent(showIntent)
                .setContentText(context.getText(R.string.title_notification))
                .setContentTitle(context.getString(R.string.content_call_incoming_notification))
                .setSmallIcon(R.drawable.torberen_icon_notif)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .addAction(
                        -1,
                        context.getString(R.string.answer_notification),
                        answerPendingIntent
                )
                .addAction(
                        -1,
                        context.getString(R.string.refuse_notification),
                        declinePendingIntent
                )
                .setAutoCancel(true)
                .setSound(
                        Uri.parse("android.resource://" +
                                context.getPackageName() + "/" + R.raw.torberen_notif)
                )
                .setFullScreenIntent(openPendingIntent, true);
        return builder != null ? builder.build() : null;
    }

    /**
     * Build the notification informing that an outgoing call is ongoing
     * @param context current application context
     * @return an instance of the built notification
     */
    static Notification buildOutgoingCallNotification(Context context) {

        logger.debug("getOutGoingCallNotification", "create outgoing notification");

        // Intent to be triggered when the notification is tapped
        PendingIntent relaunchContentIntent = CallNotification.createRelaunchIntent(context);

        // Ensure channel is up and active
        CallNotification.createNotificationChannel(context);

        Notification.Builder builder= new Notification.Builder(context);

        builder.setContentIntent(relaunchContentIntent)
                .setSmallIcon(R.drawable.torberen_icon_notif)
                .setTicker("appel")
                .setContentTitle(context.getString(R.string.call_title_notification))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentText(context.getString(R.string.call_body_notification));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.WHITE)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("torberen_voip_channel");
        }
        return builder.build();
    }

    /**
     * Build the notification informing that a call is waiting
     * @param context current application context
     * @return an instance of the built notification
     */
    static Notification buildWaitingCallNotification(Context context) {
        // An implicit intent by action name. It opens only if an activity declares
        // "TORBEREN_NOTIFICATION_CLICK" in its intent filter. SINGLE_TOP reuses the instance
        // already on top.
        Intent activityIntent = new Intent("TORBEREN_NOTIFICATION_CLICK");
        int intentFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(
                context,
                0,
                activityIntent,
                intentFlag
        );
        int disconnectCode = 1203;

        // Action intent to be triggered when the disconnect button is tapped
        Intent disconnectIntent = new Intent(context, CallNotification.class);
        disconnectIntent.setAction(ACTION_DISCONNECT);

        // Pending Intent disconnect
        PendingIntent disconnectPendingIntent = PendingIntent.getBroadcast(
                context, disconnectCode, disconnectIntent, intentFlag);

        logger.debug("getWaitingCallNotification", "create waiting notification");
        // Ensure channel is up and active
        CallNotification.createNotificationChannel(context);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.torberen_icon_notif)
                .setTicker("appel")
                .setContentTitle(
                        context.getString(R.string.title_waiting_call_notification)
                )
                .setContentIntent(activityPendingIntent)
                .setOngoing(true)
                .addAction(
                        -1,
                        context.getString(R.string.disconnect_waiting_call_notification),
                        disconnectPendingIntent
                )
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentText(SCUtils.getAppLabel(context));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.WHITE).setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_CALL);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("torberen_voip_channel");
        }
        return builder.build();
    }

    // #endregion

    // #region RECEIVER

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logger.debug("onReceive", action);
        // Intents without an action are ignored, and so are unknown actions.
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_ANSWER:
                Torberen.getInstance().answerCall(context);
                break;
            case ACTION_DECLINE:
                Torberen.getInstance().declineCall(context);
                break;
            case ACTION_DISCONNECT:
                Torberen.getInstance().disconnect(context);
                break;
            case "OPEN_CALL":
                Torberen.getInstance().restorCallUi(context);
                break;
        }
    }
    // #endregion
}
