/*
 * Builds and posts Android notifications for the app: a plain status notification keyed by an
 * integer id, and the persistent service notification with mute, speaker and disconnect buttons.
 * Both open the tablet or phone main activity, chosen by MainService.isTablet. Channel ids come
 * from the package name, and on Android O and later the channel is created on each lookup, so the
 * builder never names a missing channel. addIcon picks the small icon by SDK level for both
 * notifications.
 */
package com.sydabex.anywhere.controllers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.smartphone.ANWMainActivitySP;
import com.sydabex.anywhere.activities.tablet.ANWMainActivityTB;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWIPCall;
import com.sydabex.anywhere.models.User;
import com.sydabex.common.service.MainService;
import com.sydabex.common.util.ANWDebug;

/**
 * Notifications management controller
 */

public class ANWNotificationsController {
    private static final String TAG = "NotificationsController";

    /**
     * Action strings set on the Intent behind each service-notification button. The service
     * receiving the PendingIntent tells the buttons apart by these values.
     */
    public final static String SERVICE_NOTIFICATION_BUTTON_MUTE = "SERVICE_NOTIFICATION_BUTTON_MUTE";
    public final static String SERVICE_NOTIFICATION_BUTTON_SPEAKER = "SERVICE_NOTIFICATION_BUTTON_SPEAKER";
    public final static String SERVICE_NOTIFICATION_BUTTON_DISCONNECT = "SERVICE_NOTIFICATION_BUTTON_DISCONNECT";

    public static ANWNotificationsController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * type is used as the notification id, so a later call with the same type replaces this
     * notification and closeNotification(type) removes it. Errors are logged and swallowed.
     */
    public final void showNotification(Context context, int type,  String text ) {
        try {
            ANWDebug.log(TAG, "showNotification");

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notifIntent;
            if(MainService.isTablet) {
                notifIntent = new Intent(context.getApplicationContext(), ANWMainActivityTB.class);
            }
            else{
                notifIntent = new Intent(context.getApplicationContext(),ANWMainActivitySP.class);
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifIntent, 0);

            String notificationChannelId = ANWNotificationsController.getChannelId(context);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);
            // Auto-cancel removes it when tapped, while ongoing stops it from being swiped away.
            builder.setAutoCancel(true);

            builder.setTicker(text);

            builder.setContentTitle(context.getText(R.string.app_name));
            builder.setContentText(text);
            ANWNotificationsController.addIcon(builder, context);
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(true);

            builder.setPriority(10);
            // A pattern of 0 ms delay then 0 ms vibration, so the device does not vibrate.
            builder.setVibrate(new long[] { 0, 0 });

            nm.notify(type, builder.build());

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    // Creates the default channel if needed and returns its id
    public static String getChannelId(Context context){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id is used on every call, so creating a channel that already exists does not
        // add a second one. Below O the id is passed to the builder but no channel is created.
        String channelId = context.getPackageName() + ".default";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getResources().getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);
        }

        return channelId;
    }

    // Creates the high importance channel if needed and returns its id
    public static String getUrgentChannelId(Context context){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses a separate ".urgent" id because an app cannot raise the importance of a channel
        // after creating it.
        String channelId = context.getPackageName() + ".urgent";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getResources().getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
        }

        return channelId;
    }

    public final void closeNotification(Context context, int type) {
        try {
            // A null context is ignored without logging.
            if(context != null) {
                ANWDebug.log(TAG, "closeNotification");

                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(type);
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }

    }


    /**
     * Not wrapped in try/catch, so a null conference or a failing lookup throws to the caller.
     */
    public final Notification buildServiceNotification(Context context) {
        Notification notification = null;

        ANWDebug.log(TAG, "buildServiceNotification Background notification");

        String notificationChannelId = ANWNotificationsController.getChannelId(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);
        // One Intent is reused for all buttons, with its action set just before each PendingIntent
        // is made. All three use request code 0, so the different action is what keeps their
        // PendingIntents distinct.
        Intent pauseIntent = new Intent(context, com.sydabex.anywhere.service.MainService.class);

        ANWConference conference = ANWConferenceController.getInstance().getConference();
        User myWebUser = conference.getMyWebUser();

        // The mute and speaker buttons appear only when audio is on and the local user is known;
        // the disconnect button is always added.
        if(conference.isAudioActivated() && myWebUser != null)
        {
            // MUTE BUTTON
            pauseIntent.setAction(SERVICE_NOTIFICATION_BUTTON_MUTE);

            PendingIntent pendingIntent = PendingIntent.getService(context, 0, pauseIntent, 1);

            // Both branches send the same action; only the icon and label show the current muted
            // state, so the notification must be rebuilt to reflect a change.
            if(myWebUser.isMuted()){
                builder.addAction(
                        R.drawable.notif_button_unmute,
                        context.getString(R.string.common_notif_button_unmute),
                        pendingIntent);
            }
            else {
                builder.addAction(
                        R.drawable.notif_button_mute,
                        context.getString(R.string.common_notif_button_mute),
                        pendingIntent);
            }

            // SPEAKER BUTTON
            if(ANWIPCall.getInstance().GetVoipCallState() == ANWIPCall.VoIPCallState.CONNECTED){
                pauseIntent.setAction(SERVICE_NOTIFICATION_BUTTON_SPEAKER);

                PendingIntent pendingIntent2 = PendingIntent.getService(context, 0, pauseIntent, 1);
                builder.addAction(
                        R.drawable.notif_button_speaker,
                        context.getString(R.string.common_notif_button_speaker),
                        pendingIntent2);
            }
        }

        // DISCONNECT BUTTON
        pauseIntent.setAction(SERVICE_NOTIFICATION_BUTTON_DISCONNECT);

        PendingIntent pendingIntent2 = PendingIntent.getService(context, 0, pauseIntent, 1);

        builder.addAction(
                R.drawable.notif_button_disconnect,
                context.getString(R.string.common_notif_button_disconnect),
                pendingIntent2);

        // ---------------------

        Intent backToActivity;
        if(MainService.isTablet) {
            backToActivity = new Intent(context.getApplicationContext(), ANWMainActivityTB.class);
        }
        else{
            backToActivity = new Intent(context.getApplicationContext(),ANWMainActivitySP.class);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0,backToActivity, 0);

        builder.setTicker(context.getString(R.string.common_notification_title));
        builder.setPriority(10);
        builder.setContentTitle(context.getString(R.string.common_notification_title));
        builder.setContentText(context.getString(R.string.common_notification_message));
        ANWNotificationsController.addIcon(builder, context);
        builder.setOngoing(true);
        builder.setContentIntent(pendingIntent);
        // Posting a rebuilt notification under the same id does not alert again.
        builder.setOnlyAlertOnce(true);

        // No delay, then a single 50 ms pulse.
        builder.setVibrate(new long[] { 0, 50 });

        notification = builder.build();

        return notification;
    }

    // --------------------------------------------------------------------------------------------

    public static void addIcon(NotificationCompat.Builder builder, Context context){
        // The test is strictly greater than O, so API 26 itself still gets the launcher icon;
        // later versions get the notification icon tinted with the primary color.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            builder.setSmallIcon(R.mipmap.ic_notif);
            builder.setColor(context.getResources().getColor(R.color.primaryColor));
        }
        else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
    }

    // SINGLETON

    private static class LazyHolder {
        /**
         * Created once, on the first getInstance call.
         */
        static final ANWNotificationsController INSTANCE = new ANWNotificationsController();
    }
}
