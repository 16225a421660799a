package com.cyvirix.minimalclock2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Draws the clock into every placed widget, on placing and on each "UPDATE" broadcast, and
 * schedules the next update through AppWidgetAlarm.
 */
public class MinimalClockWidgetProvider extends AppWidgetProvider {

	private static final String TAG = MinimalClockWidgetProvider.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive " + intent.getAction());
		super.onReceive(context, intent);
		if ("UPDATE".equals(intent.getAction())) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, MinimalClockWidgetProvider.class)));
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(TAG, "onUpdate");
		if (appWidgetIds.length == 0) {
			return;
		}
		Bitmap bitmap = MinimalClockWidgetRenderer.getBitmap(context);
		// The app that a tap opens; none when the field was saved empty or the app is not installed.
		String packageName = context.getSharedPreferences("MinimalClock", Context.MODE_PRIVATE).getString("Activity", "com.cyvirix.minimalclock2");
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
			views.setImageViewBitmap(R.id.image, bitmap);
			views.setOnClickPendingIntent(R.id.image, launchIntent == null ? null : PendingIntent.getActivity(context, 0, launchIntent, 0));
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		AppWidgetAlarm.setAlarm(context);
	}

	@Override
	public void onDisabled(Context context) {
		Log.d(TAG, "onDisabled");
		AppWidgetAlarm.cancelAlarm(context);
	}
}
