/*
 * Builds and posts the app's Android notifications: a plain message notification shown or
 * cancelled by id, and the foreground-service notification whose buttons and text follow the
 * current conference and screen-sharing state. Both builders get their channel id from
 * getChannelId, which registers the channel on API 26+ before it is used. Both set the small icon
 * through addIcon. Button taps go as PendingIntents to MainService carrying one of the action
 * strings below, and a tap on the body opens MainActivity.
 */
package com.sydabex.vision.controllers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.main.MainActivity;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainService;

public class VisionNotificationsController {
    /**
     * Actions put on the Intents sent to MainService by the service notification's buttons; the
     * receiving side must compare against these same values.
     */
    public static final String SERVICE_NOTIFICATION_BUTTON_DISCONNECT = "SERVICE_NOTIFICATION_BUTTON_DISCONNECT";
    public static final String SERVICE_NOTIFICATION_BUTTON_MUTE = "SERVICE_NOTIFICATION_BUTTON_MUTE";
    public static final String SERVICE_NOTIFICATION_BUTTON_SPEAKER = "SERVICE_NOTIFICATION_BUTTON_SPEAKER";
    private static final String TAG = "NotificationsController";

    /**
     * The instance lives in LazyHolder, which the class loader initializes once, on the first call
     * here, with no explicit locking.
     */
    public static VisionNotificationsController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Posts the notification under notificationId, replacing any one already shown with that id.
     * It is ongoing, so the user cannot swipe it away; closeNotification with the same id removes
     * it. Any failure, such as a null context, is logged and swallowed.
     */
    final void showNotification(Context context, int notificationId, String message) {
        try {
            ANWDebug.log(TAG, "showNotification");
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent mainActivityIntent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, 0);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, getChannelId(context));
            mBuilder.setAutoCancel(true);
            mBuilder.setTicker(message);
            mBuilder.setContentTitle(context.getText(R.string.app_name));
            mBuilder.setContentText(message);
            addIcon(mBuilder, context);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setOngoing(true);
            mBuilder.setPriority(10);
            // Vibration patterns alternate wait and vibrate times in ms: 0 ms wait then 0 ms
            // vibrate, so no buzz.
            long[] v = {0, 0};
            mBuilder.setVibrate(v);
            mNotificationManager.notify(notificationId, mBuilder.build());
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Returns the package name plus ".default", so a package p gives "p.default". On API 26+ it
     * also registers that channel at default importance, named after the app; registering an
     * existing id again creates no duplicate, so calling this before every build is fine. Below
     * API 26 the id is only handed to NotificationCompat.
     */
    public static String getChannelId(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = context.getPackageName() + ".default";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(id,
                    context.getResources().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        return id;
    }

    /**
     * Same scheme with the ".urgent" suffix and high importance.
     */
    public static String getUrgentChannelId(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = context.getPackageName() + ".urgent";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(id,
                    context.getResources().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        return id;
    }

    /**
     * A null context is ignored; otherwise the notification with this id is cancelled, which is
     * the only way to remove the ongoing ones from showNotification.
     */
    final void closeNotification(Context context, int notificationId) {
        if (context != null) {
            try {
                ANWDebug.log(TAG, "closeNotification");
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(notificationId);
            } catch (Exception ex) {
                ANWDebug.log(TAG, ex);
            }
        }
    }

    /**
     * Reads conference state at build time, so the result reflects the mute and screen-sharing
     * state of that moment only, and this method does not post it. Unlike showNotification it has
     * no try/catch.
     */
    public final Notification buildServiceNotification(Context context) {
        ANWDebug.log(TAG, "buildServiceNotification Background notification");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(context));
        Intent intent = new Intent(context, MainService.class);
        VisionConference conference = VisionConferenceController.getInstance().getConference();
        VisionUser thisUser = conference.getMyWebUser();
        // The mute button appears only while audio is active and my web user is known. Its icon
        // and label show what a tap will do: unmute when muted, mute otherwise. Both variants send
        // the same MUTE action.
        if (conference.isAudioActivated() && thisUser != null) {
            intent.setAction(SERVICE_NOTIFICATION_BUTTON_MUTE);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 1);
            if (thisUser.isMuted()) {
                builder.addAction(R.drawable.notif_button_unmute, context.getString(R.string.common_notif_button_unmute), pendingIntent);
            } else {
                builder.addAction(R.drawable.notif_button_mute, context.getString(R.string.common_notif_button_mute), pendingIntent);
            }
        }
        // The Intent is reused with a new action. PendingIntent matching compares the action, so
        // the disconnect PendingIntent stays distinct from the mute one even though both use
        // request code 0.
        intent.setAction(SERVICE_NOTIFICATION_BUTTON_DISCONNECT);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 1);
        builder.addAction(R.drawable.notif_button_disconnect, context.getString(R.string.common_notif_button_disconnect), pendingIntent);
        Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);
        builder.setTicker(context.getString(R.string.common_notification_title));
        builder.setPriority(10);
        // Screen-sharing text is used only on API 21+ while ScreenSharingController reports
        // started.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && ScreenSharingController.getInstance().isStarted()) {
            builder.setContentTitle(context.getString(R.string.vision_screensharing_notification_title));
            builder.setContentText(context.getString(R.string.vision_screensharing_notification_text));
        } else {
            builder.setContentTitle(context.getString(R.string.common_notification_title));
            builder.setContentText(context.getString(R.string.common_notification_message));
        }
        addIcon(builder, context);
        builder.setOngoing(true);
        builder.setContentIntent(contentIntent);
        // A re-post under the same id does not replay the sound or the 50 ms vibration set below.
        builder.setOnlyAlertOnce(true);
        long[] v = {0, 50};
        builder.setVibrate(v);
        return builder.build();
    }

    /**
     * The test is strictly greater than O, so only API 27+ gets the dedicated icon tinted with the
     * primary color; API 26 and older fall back to the launcher icon.
     */
    private static void addIcon(NotificationCompat.Builder builder, Context context){
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O ) {
            builder.setSmallIcon(R.mipmap.ic_notif);
            builder.setColor(context.getResources().getColor(R.color.primaryColor));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
    }

    private static class LazyHolder {
        static final VisionNotificationsController INSTANCE = new VisionNotificationsController();
    }
}
