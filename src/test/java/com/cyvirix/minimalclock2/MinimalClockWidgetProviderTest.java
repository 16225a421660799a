/*
 * Tests the widget provider with Robolectric's widget and alarm shadows. Placing a widget must
 * draw the saved settings, schedule one alarm for the next minute and wire a tap to the saved app.
 * Further tests cover an "UPDATE" after the app was cleared, a save on the settings screen
 * redrawing a placed widget, an update with no widget placed, and cancelling the alarm when the
 * last widget goes. State flows only through the "MinimalClock" preferences, the fake package
 * manager and the scheduled alarms.
 */
package com.cyvirix.minimalclock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MinimalClockWidgetProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	private final SharedPreferences preferences = context.getSharedPreferences("MinimalClock", Context.MODE_PRIVATE);

	@Test
	public void placingAWidgetDrawsTheSavedSettingsSchedulesTheNextMinuteAndOpensTheSavedApp() throws Exception {
		Apps.install("com.example.notes", "Notes", "2.1", 0);
		// Width 6 makes both hands wide enough that samples along their angles land on them.
		preferences.edit().putInt("Background", Color.BLUE).putInt("Hours", Color.RED).putInt("Minutes", Color.GREEN)
				.putInt("HoursWidth", 6).putInt("MinutesWidth", 6).putString("Activity", "com.example.notes").commit();

		ImageView widget = (ImageView) widgets.getViewFor(widgets.createWidget(MinimalClockWidgetProvider.class, R.layout.widget));

		Bitmap face = Dial.shown(widget);
		// Background at a free angle, hour hand at 0.3 of the radius, and minute hand further out
		// at 0.65.
		assertEquals(Color.BLUE, Dial.pixel(face, Dial.freeDegrees(), 0.3));
		assertEquals(Color.RED, Dial.pixel(face, Dial.hourDegrees(), 0.3));
		assertEquals(Color.GREEN, Dial.pixel(face, Dial.minuteDegrees(), 0.65));

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		// Exactly one alarm; createWidget runs onUpdate once, which sets one.
		assertEquals(1, scheduled.size());
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(scheduled.get(0).getTriggerAtMs());
		// The next update is due at second 1 of a minute, no more than 61 s from now.
		assertEquals(1, next.get(Calendar.SECOND));
		long wait = next.getTimeInMillis() - System.currentTimeMillis();
		assertTrue(wait > 0 && wait <= 61000);

		widget.performClick();
		// The tap starts the launch activity that Apps.install registered for the saved package.
		assertEquals("com.example.notes", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void aWidgetWhoseAppWasClearedOpensNothing() throws Exception {
		Apps.install("org.example.calc", "Calc", "1.0", 0);
		preferences.edit().putString("Activity", "org.example.calc").commit();
		ImageView widget = (ImageView) widgets.getViewFor(widgets.createWidget(MinimalClockWidgetProvider.class, R.layout.widget));

		// An empty package has no launch intent, so the redraw sets a null click intent and the
		// tap starts nothing.
		preferences.edit().putString("Activity", "").commit();
		context.sendBroadcast(new Intent("UPDATE"));
		shadowOf(Looper.getMainLooper()).idle();

		widget.performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void savingOnTheSettingsScreenRedrawsAPlacedWidget() {
		int appWidgetId = widgets.createWidget(MinimalClockWidgetProvider.class, R.layout.widget);
		MinimalClockWidgetActivity activity = Robolectric.buildActivity(MinimalClockWidgetActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((SeekBar) activity.findViewById(R.id.alpha)).setProgress(255);
		((SeekBar) activity.findViewById(R.id.red)).setProgress(255);

		// Saving broadcasts "UPDATE"; idling delivers it to the provider, which redraws the widget
		// with the now opaque red background.
		shadowOf(activity).clickMenuItem(R.id.save);
		shadowOf(Looper.getMainLooper()).idle();

		Bitmap face = Dial.shown((ImageView) widgets.getViewFor(appWidgetId));
		assertEquals(Color.RED, Dial.pixel(face, Dial.freeDegrees(), 0.3));
	}

	@Test
	public void anUpdateWithNoWidgetPlacedSchedulesNothing() {
		context.sendBroadcast(new Intent("UPDATE"));
		shadowOf(Looper.getMainLooper()).idle();

		// onUpdate returns as soon as it sees no widget ids, before it reaches setAlarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void removingTheLastWidgetCancelsTheAlarm() {
		widgets.createWidget(MinimalClockWidgetProvider.class, R.layout.widget);
		assertEquals(1, alarms.getScheduledAlarms().size());

		// AppWidgetProvider.onReceive maps this action to onDisabled, which cancels the alarm set
		// when the widget was placed.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(context, MinimalClockWidgetProvider.class)));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
