/*
 * A content-triggered job that rescans the calendar whenever calendar data changes. startJob
 * schedules it under job id 0, so a new schedule replaces a pending one. onStartJob runs the scan
 * and then schedules again, because a content-trigger job fires only once per schedule.
 */
package com.sydabex.vision.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.annotation.RequiresApi;
import android.util.Log;

/**
 * Job triggers on content URIs need Android N or later.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class CalendarJobService extends JobService {
    private static final String TAG = CalendarJobService.class.getSimpleName();
    static final Uri CALENDAR_URI =  Uri.parse("content://com.android.calendar/");

    public static void startJob(Context context) {
        ComponentName jobService = new ComponentName(context, CalendarJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, jobService);
        // Fires on changes to the calendar provider URI or to anything beneath it.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                CalendarContract.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                CALENDAR_URI, 0));

        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null)
            jobScheduler.schedule(builder.build());
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "XXX onStartJob called");
        CalendarScanReceiver.getInstance().scanCalendar(this);
        startJob(this); // Ask for next one
        // The scan finishes synchronously, so returning false reports the job as done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // There is no ongoing work to stop and no retry is requested.
        return false;
    }
}
