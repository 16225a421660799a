/*
 * Renders the app's screens under Robolectric and saves them as PNGs under target/ through write.
 * It starts a settings activity, places one widget, prints the next alarm, then starts a second
 * settings activity.
 */
package com.cyvirix.minimalclock2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * The host's part, under Robolectric: starts the settings screens as Android does, places one
 * widget, and writes PNGs of what they show to target/. Run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(MinimalClockWidgetActivity.class).setup().get();
		// Runs the work the activity posted to the main looper, so the drawn screen includes it.
		shadowOf(Looper.getMainLooper()).idle();
		write(activity.getWindow().getDecorView(), "settings.png");

		Context context = RuntimeEnvironment.getApplication();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int appWidgetId = shadowOf(appWidgetManager).createWidget(MinimalClockWidgetProvider.class, R.layout.widget);
		View widget = shadowOf(appWidgetManager).getViewFor(appWidgetId);
		// The widget view comes back with no size; an exact 256 by 256 layout gives write a
		// 256x256 bitmap instead of a zero-sized one that would fail.
		widget.measure(View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, 256, 256);
		write(widget, "widget.png");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Prints the trigger time of the earliest alarm held by the shadow alarm manager.
		System.out.println("next widget update at " + new Date(shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs()));

		Activity later = Robolectric.buildActivity(com.cyvirix.clockwidget.MinimalClockWidgetActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		write(later.getWindow().getDecorView(), "later-settings.png");
	}

	private static void write(View view, String name) throws Exception {
		// The bitmap takes the view's laid-out size, so the view must be measured and laid out
		// first.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target must already exist or the
		// stream throws.
		File file = new File("target", name);
		FileOutputStream os = new FileOutputStream(file);
		// PNG is lossless, so the quality of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		System.out.println("wrote " + file.getAbsolutePath());
	}
}
