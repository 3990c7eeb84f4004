/*
 * Finds the next meeting in the coming day whose description mentions either of two host names and
 * contains a web link, then schedules a full-screen alarm for it through CalendarAlarmReceiver.
 * Each scan first cancels the previous alarm, then queries event instances sorted by start time.
 * It queues every qualifying event that shares the earliest qualifying start and sends them
 * together as one alarm. Scans run from onReceive, and from CalendarJobService through the shared
 * instance returned by getInstance.
 */
package com.sydabex.vision.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalendarScanReceiver extends BroadcastReceiver {
    private static final String TAG = CalendarScanReceiver.class.getSimpleName();

    /**
     * Created on the first scan and reused afterwards; send empties its queue each time alarms are
     * found.
     */
    private CalendarAlarmReceiver mCalendarAlarmReceiver;
    private boolean mAlarmAlreadySet = false;

    public void scanCalendar(Context context) {
        Log.d(TAG, "XXX Scanning calendars");
        mAlarmAlreadySet = false; // Always make a new schedule
        // Cancels the alarm from the last scan before scheduling again, so an edited or deleted
        // meeting leaves no stale alarm behind.
        CalendarAlarmReceiver.cancelAlarm(context);

        long now = (new Date()).getTime();

        Uri.Builder queryUri = Uri.parse(android.provider.CalendarContract.Instances.CONTENT_SEARCH_URI.toString()).buildUpon();
        // Set bounds on query
        ContentUris.appendId(queryUri, now);
        // Adds 86,400,000 ms, so the window ends 24 hours after now.
        ContentUris.appendId(queryUri, (now + 60 * 60 * 24 * 1000)); // now plus one day
        queryUri.appendPath(" ");

        if (mCalendarAlarmReceiver == null)
            mCalendarAlarmReceiver = new CalendarAlarmReceiver();

        ContentResolver cr = context.getContentResolver();
        // Asks for timed events only, earliest start first, so the first qualifying row is the
        // earliest meeting.
        Cursor cur = cr.query(queryUri.build(), new String[] {
                android.provider.CalendarContract.Instances.TITLE,
                android.provider.CalendarContract.Instances.DESCRIPTION,
                android.provider.CalendarContract.Instances.BEGIN, // BeginTime
                android.provider.CalendarContract.Instances.END // EndTime
        }, "allDay = 0", null, "begin ASC");
        long nextStart = 0;
        Date alarmStartDate = null;

        while (cur != null && cur.moveToNext()) {
            String title = cur.getString(0);        // Event title
            String description = cur.getString(1);  // Event description
            long startTime = cur.getLong(2);        // BeginTime
            long endTime = cur.getLong(3);          // EndTime

            // This format is used only for the log line below.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyy'T'HH:mm:ss.SSS", Locale.ENGLISH);
            // Instances that are already under way have a startTime at or before now and are
            // skipped.
            if (startTime > now && !TextUtils.isEmpty(description) &&
                    (description.contains("anw.li") || description.contains("anywhereconference.com"))) {
                Log.d(TAG, "Found Acme meeting event " + title + ", starting " + sdf.format(startTime));
                // Only events starting with the first found one get an alarm
                if (!mAlarmAlreadySet || startTime == nextStart) {
                    // Extract uri from description
                    Spannable spannable = new SpannableString(description);
                    Linkify.addLinks(spannable, Linkify.WEB_URLS);
                    // Linkify marks the web URLs in the description, and the first one found
                    // becomes the meeting link.
                    URLSpan[] spans = spannable.getSpans(0, description.length(), URLSpan.class);
                    // A description naming the host only in an e-mail address holds no link.
                    if (spans.length == 0) continue;
                    mCalendarAlarmReceiver.addAlarm(title, new Date(endTime), spans[0].getURL());
                    // For example, qualifying events at 10:00, 10:00 and 11:00 queue two alarms
                    // for the 10:00 pair, and the 11:00 event fails the start-time check. An event
                    // skipped for having no link leaves mAlarmAlreadySet unchanged, so a later
                    // event can still become the first.
                    alarmStartDate = new Date(startTime);
                    mAlarmAlreadySet = true;
                    nextStart = startTime;
                }
            }
        }
        // Nothing is sent when no event qualified, so after the earlier cancel no alarm is left
        // set.
        if (mAlarmAlreadySet && alarmStartDate != null)
            mCalendarAlarmReceiver.send(context, alarmStartDate);

        if (cur != null) cur.close();
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive called");
        // Start the job service, which wakes up on calendar updates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            CalendarJobService.startJob(context);
        // Also scans right away, because the job only runs after a calendar change.
        scanCalendar(context);
    }

    public static CalendarScanReceiver getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * The holder class delays creating the shared instance until getInstance is first called.
     */
    private static class LazyHolder {
        static final CalendarScanReceiver INSTANCE = new CalendarScanReceiver();
    }
}
