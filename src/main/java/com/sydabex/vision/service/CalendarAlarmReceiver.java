/*
 * addAlarm queues entries in memory. send writes them as a JSON array into one intent extra, sets
 * an exact wakeup alarm one minute before the given start, and empties the queue. When the alarm
 * fires, onReceive rebuilds the entries from that extra and hands their titles and time ranges to
 * FullScreenCalendarAlarmActivity. cancelAlarm should run before the next send: it cancels the
 * pending broadcast under the current request code and then advances the code, so each new
 * schedule uses a request code this process has not used before.
 */
package com.sydabex.vision.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.sydabex.vision.activities.FullScreenCalendarAlarmActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues meeting alarms, packs them as JSON into one broadcast, and parses them back when that
 * broadcast fires, to show them in the full-screen alarm.
 */
public class CalendarAlarmReceiver extends BroadcastReceiver {
    private static String TAG = "CalendarAlarmReceiver";
    /**
     * Every queued alarm shares this counter, so ids keep growing across instances and sends: the
     * first three alarms get 1, 2 and 3.
     */
    private static int mLastId = 0;
    /**
     * send and cancelAlarm both read this, but only cancelAlarm advances it.
     */
    private static int mRequestCode = 1000;

    private ArrayList<AlarmNotification> mAlarmList = new ArrayList<>();

    private static class AlarmNotification {
        private int Id;
        private String Title;
        private String SubTitle;
        /**
         * Set only when an alarm is queued. Entries rebuilt in onReceive carry their time range as
         * SubTitle text instead.
         */
        private Date EndDate;
        private String Uri;

        private AlarmNotification(int id, String title, String subTitle, String uri) {
            Id = id;
            Title = title;
            SubTitle = subTitle;
            Uri = uri;
        }
        private AlarmNotification(String title, Date endDate, String uri) {
            Id = ++mLastId;
            Title = title;
            EndDate = endDate;
            Uri = uri;
        }
    }

    public void addAlarm(String title, Date endDate, String uri) {
        mAlarmList.add(new AlarmNotification(title, endDate, uri));
    }

    public void send(Context context, Date startDate) {
        Intent alarmIntent = new Intent(context, CalendarAlarmReceiver.class);

        JSONArray jsonArray = new JSONArray();
        for (AlarmNotification alarm : mAlarmList) {
            final SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
            jsonArray.put(new JSONObject(new HashMap() {{
                put("Id", alarm.Id);
                put("Title", alarm.Title);
                // Formats both times as HH:mm, so a start of 14:00 and an end of 15:30 give "14:00
                // - 15:30". The end date must not be null.
                put("SubTitle", df.format(startDate) + " - " + df.format(alarm.EndDate));
                put("Uri", alarm.Uri);
            }}));
        }
        alarmIntent.putExtra("alarmList", jsonArray.toString());

        // Uses flags 0 and the current request code. A later cancelAlarm builds a matching
        // PendingIntent with the same code and target class in order to cancel this one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, mRequestCode, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // For example, a start of 14:00:00 sets the alarm for 13:59:00.
        long time = startDate.getTime() - (60*1000); // Show 1 minute before start
        if (alarmManager != null) {
            // From Android M, setExactAndAllowWhileIdle lets the alarm fire during Doze. From
            // KitKat, set alone may be delayed, so setExact is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }
        }

        // Emptying the queue keeps these alarms out of the next send.
        mAlarmList.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure, such as a missing extra or a key absent from an entry, is logged and no
        // screen is shown.
        try {
            String alarmjson = intent.getStringExtra("alarmList");
            JSONArray jsonArray = new JSONArray(alarmjson);
            ArrayList<AlarmNotification> alarmList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject an = jsonArray.getJSONObject(i);
                alarmList.add(new AlarmNotification(an.getInt("Id"), an.getString("Title"), an.getString("SubTitle"), an.getString("Uri")));
            }

            showNotifications(context, alarmList);
        } catch (Exception e) {
            Log.e(TAG, e+"");
        }
    }

    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, CalendarAlarmReceiver.class);
        PendingIntent intentToAvoid = PendingIntent.getBroadcast(
                context,
                mRequestCode,
                intent,
                0);
        // The code is advanced after cancelling, so the PendingIntent built by the next send does
        // not share the cancelled one's request code.
        mRequestCode++;
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.cancel(intentToAvoid);
    }

    private void showNotifications(Context context, ArrayList<AlarmNotification> alarmList) {
        try {
            Log.v(TAG, "show Alarm Notifications");
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            ArrayList<String> titles = new ArrayList();
            ArrayList<String> subTitles = new ArrayList();

            for (int i = 0; i < alarmList.size(); i++) {
                AlarmNotification alarm = alarmList.get(i);
                titles.add(alarm.Title);
                subTitles.add(alarm.SubTitle);
            }

            // The meetings' alarm: the full-screen list over the lock screen
            Intent alarmScreen = new Intent(context, FullScreenCalendarAlarmActivity.class);
            // Titles and subtitles travel as two parallel lists that are matched by position.
            alarmScreen.putStringArrayListExtra("titles", titles);
            alarmScreen.putStringArrayListExtra("subtitles", subTitles);
            // This flag is needed because the activity is started from a receiver's context rather
            // than from an activity.
            alarmScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alarmScreen);

        } catch (Exception e) {
            Log.e(TAG, e+"");
        }
    }
}
