package com.cyvirix.clockwidget;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.Calendar;

public class Util {
    private static final String TAG = Util.class.getCanonicalName();
    /**
     * With a fixed ID, scheduling again replaces the pending job, and cancelling this ID removes
     * it.
     */
    private static final int JOB_ID = 99;

    // Runs once per minute; when aligning, waits until one second past the start of the next minute.
    public static void scheduleJob(Context context, boolean justSkipToTheNextSecond) {
        Log.d(TAG, "scheduleJob");
        int seconds = 60;
        if (justSkipToTheNextSecond) {
            int secondInTheMinute = Calendar.getInstance().get(Calendar.SECOND);
            // Gives 61 minus the current second: at second 15 the wait is 46 seconds and at second
            // 0 it is 61, so the job lands on second 1 of the next minute.
            seconds -= secondInTheMinute - 1;
        }

        Log.d(TAG, "seconds = " + seconds);

        ComponentName componentName = new ComponentName(context, UpdateWidgetJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName);
        builder.setMinimumLatency(seconds * 1000);
        // Allow the job to run at most three seconds after the minimum latency.
        builder.setOverrideDeadline((seconds + 3) * 1000);

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());

        Log.d(TAG, "job scheduled");
    }

    public static void unscheduleJob(Context context) {
        Log.d(TAG, "unscheduleJob");

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancel(JOB_ID);

        Log.d(TAG, "job unscheduled");
    }
}
