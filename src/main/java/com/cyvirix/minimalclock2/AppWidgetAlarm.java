/*
 * Schedules and cancels a one-shot exact wake-up alarm that broadcasts an intent with action
 * UPDATE just after the next minute starts. Both methods build the same broadcast PendingIntent
 * with request code ALARM_ID, so cancelAlarm targets whatever setAlarm scheduled. Nothing here
 * repeats the alarm, so each setAlarm call yields one firing.
 */
package com.cyvirix.minimalclock2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AppWidgetAlarm {

    private static final int ALARM_ID = 0;

    private static final String TAG = AppWidgetAlarm.class.getName();

    public static void setAlarm(Context context) {

        Log.d(TAG, "setAlarm");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 1);
        // Adding a minute and then fixing the seconds at 1 lands one second into the next minute:
        // at 10:15:42 the alarm is set for 10:16:01. Milliseconds keep their current value.
        calendar.set(Calendar.SECOND, 1);

        long when = calendar.getTimeInMillis();

        Log.d(TAG, "setting next alarm to " + new SimpleDateFormat("HH:mm:ss").format(calendar.getTime()));

        Intent alarmIntent = new Intent("UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_ID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From API 23 the while-idle variant is used so the alarm still fires while the device is
        // in Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "api level is 23 or above -> setExactAndAllowWhileIdle");
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        } else {
            Log.d(TAG, "api level is below 23 -> setExact");
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        }

        Log.i(TAG, "alarm is set");
    }

    public static void cancelAlarm(Context context) {
        Log.d(TAG, "cancelAlarm");

        Intent alarmIntent = new Intent("UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_ID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        Log.i(TAG, "alarm is cancelled");
    }
}
