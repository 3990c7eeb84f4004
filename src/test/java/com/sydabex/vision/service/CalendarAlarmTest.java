/*
 * Drives the boot-to-alarm path under Robolectric. A stub calendar provider, registered for the
 * calendar authority, answers instance searches by filtering its static rows on start time. A boot
 * broadcast makes the app scan the calendar and schedule one alarm. Sending that alarm's pending
 * intent starts the full-screen activity, whose list, time text and close button are then checked.
 * EVENTS is static and shared with the provider instance, so the test clears it first and fills it
 * before the provider is registered and the broadcast is sent.
 */
package com.sydabex.vision.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.FullScreenCalendarAlarmActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The meeting alarm: the calendar scanned at boot, one alarm a minute before the next meeting with
 * a conference link, and that alarm's full-screen list.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarAlarmTest {

    /**
     * One hour in milliseconds: (60 * 60) * 1000L = 3,600,000, computed as a long.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /** The device's calendar: its events' instances in the window that the search asks for. */
    public static class Calendar extends ContentProvider {
        /**
         * Each row is title, description, begin, end, with index 2 used as the start.
         * MatrixCursor.addRow throws unless the caller's projection also has four columns.
         */
        static final List<Object[]> EVENTS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; it holds no other state to set up.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // .../instances/search/<begin>/<end>/<term>
            List<String> path = uri.getPathSegments();
            // For .../instances/search/<begin>/<end>/<term>, the path segments are instances,
            // search, begin, end, term, so the window bounds sit at indexes 2 and 3.
            long begin = Long.parseLong(path.get(2));
            long end = Long.parseLong(path.get(3));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] event : EVENTS) {
                long start = (Long) event[2];
                // The window is inclusive at both ends. The selection, arguments and sort order
                // are ignored, so rows come back in insertion order.
                if (start >= begin && start <= end) cursor.addRow(event);
            }
            return cursor;
        }

        /**
         * Type, insert, delete and update answer null or zero; only query returns data.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aMeetingWithAConferenceLinkInTheNextDaySetsTheAlarmThatOpensTheFullScreenList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // The alarm is expected at meeting − 60,000 ms, one minute before this start.
        long meeting = now + 2 * HOUR;
        // In time order, as asked: a meeting without a link first, then the one with a link, then
        // a later one with a link, and one the day after
        Calendar.EVENTS.clear();
        // Lunch is earliest but has no link, so the scan has to pass over it to reach the review.
        Calendar.EVENTS.add(new Object[]{"Lunch", "At the usual place", now + HOUR, now + 2 * HOUR});
        Calendar.EVENTS.add(new Object[]{"Vision project review", "Dial in +33 1 70 70 00 00 or join: https://anw.li/x7Kp2", meeting, meeting + HOUR});
        Calendar.EVENTS.add(new Object[]{"Weekly", "https://anw.li/q9", now + 5 * HOUR, now + 6 * HOUR});
        // Thirty hours ahead lies past a one-day window, so this row should not come back from the
        // search.
        Calendar.EVENTS.add(new Object[]{"Tomorrow's review", "https://anw.li/t1", now + 30 * HOUR, now + 31 * HOUR});
        // Registering under CalendarContract.AUTHORITY routes the app's calendar queries to the
        // stub above.
        Robolectric.buildContentProvider(Calendar.class).create(CalendarContract.AUTHORITY);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the boot receiver and any work it posts before the alarms
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Exactly one alarm: the later linked meetings must not get alarms of their own.
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(meeting - 60 * 1000L, alarm.getTriggerAtMs());
        // The alarm holds the conference link, not the dial-in number written before it
        JSONObject held = new JSONArray(shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarmList")).getJSONObject(0);
        // The link is taken from the middle of the description, after a phone number.
        assertEquals("https://anw.li/x7Kp2", held.getString("Uri"));

        // The alarm goes off
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Firing the pending intent should have started the full-screen activity with the alarm's
        // extras.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertNotNull(shown);
        assertEquals(FullScreenCalendarAlarmActivity.class.getName(), shown.getComponent().getClassName());
        // The activity is built with the started intent, so it reads the same alarmList extra that
        // the alarm held.
        ActivityController<FullScreenCalendarAlarmActivity> screen = Robolectric.buildActivity(FullScreenCalendarAlarmActivity.class, shown).setup();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.invitation_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Vision project review", ((TextView) list.getChildAt(0).findViewById(R.id.invitation_title)).getText().toString());
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The content shows start and end as HH:mm in the default locale: a meeting at 14:05 reads
        // "14:05 - 15:05".
        assertEquals(hours.format(new Date(meeting)) + " - " + hours.format(new Date(meeting + HOUR)),
                ((TextView) list.getChildAt(0).findViewById(R.id.invitation_content)).getText().toString());

        screen.get().findViewById(R.id.invitation_close_button).performClick();
        // The close button finishes the activity rather than leaving it behind the next screen.
        assertTrue(screen.get().isFinishing());
    }
}
