/*
 * Tests the settings screen: loading saved values, bars and spinners that redraw a live preview,
 * the app picker, the background image, and the save, reset, rate, remove-ads and analytics
 * actions. AsyncTasks go to a paused executor, so background work runs only inside idle(), which
 * lets a test catch states such as the progress dialog. Each test seeds preferences, calls open(),
 * acts, and then asserts on views, preferences, toasts, started intents or the shared Dial
 * helpers.
 */
package com.cyvirix.minimalclock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.Tracker;
import com.cyvirix.minimalclock2.MinimalClockWidgetApplication.TrackerName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MinimalClockWidgetActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = context.getSharedPreferences("MinimalClock", Context.MODE_PRIVATE);
	/**
	 * Holds every AsyncTask submitted during a test until background.runAll() is called.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private Activity activity;

	@Before
	public void runAsyncTasksWhenTold() {
		// Must run before open() so that tasks started during activity setup are already routed to
		// the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@Test
	public void opensWithTheSavedSettingsAndRefreshesThePreviewEvery10Seconds() {
		// Color.rgb sets alpha to 255, so the four bars should read 255, 10, 20, 30.
		preferences.edit().putInt("Background", Color.rgb(10, 20, 30)).putString("Activity", "com.example.notes").commit();

		open();

		assertEquals(Arrays.asList(255, 10, 20, 30), Arrays.asList(bar(R.id.alpha), bar(R.id.red), bar(R.id.green), bar(R.id.blue)));
		assertEquals("com.example.notes", text(R.id.activity));
		Bitmap preview = preview();
		// freeDegrees keeps clear of both hands and the default date spot, so this point at 0.3 of
		// the radius is bare background.
		assertEquals(Color.rgb(10, 20, 30), Dial.pixel(preview, Dial.freeDegrees(), 0.3));
		// After ten seconds the preview is replaced by a new bitmap, which the identity check
		// detects.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNotSame(preview, preview());
	}

	@Test
	public void theColourBarsChangeTheChosenColourWithAReadoutWhileDragging() {
		open();
		// Colour item 1 is the one that shows along the hour hand, as the sample below confirms.
		select(R.id.colors, 1);
		SeekBar red = activity.findViewById(R.id.red);

		// The readout is shown only between the start and stop tracking callbacks, so the test
		// calls them around the progress change.
		shadowOf(red).getOnSeekBarChangeListener().onStartTrackingTouch(red);
		red.setProgress(0);

		TextView readout = activity.findViewById(R.id.text);
		assertEquals(View.VISIBLE, readout.getVisibility());
		// The other channels keep 248, the hand colour seen in the center test, so zeroing red
		// gives "#ff00f8f8".
		assertEquals("#ff00f8f8", readout.getText().toString());
		assertEquals(Color.rgb(0, 248, 248), Dial.pixel(preview(), Dial.hourDegrees(), 0.3));
		shadowOf(red).getOnSeekBarChangeListener().onStopTrackingTouch(red);
		assertEquals(View.INVISIBLE, readout.getVisibility());
	}

	@Test
	public void theCenterHasNoLengthAndTheWidthBarSizesIt() {
		open();
		// Size item 4 is the center, which has no length, so its length bar is disabled while the
		// width bar still applies.
		select(R.id.sizes, 4);

		assertFalse(activity.findViewById(R.id.length).isEnabled());
		((SeekBar) activity.findViewById(R.id.width)).setProgress(10);

		// With width 10, a point at 0.08 of the radius falls inside the center dot, drawn in the
		// 248 grey.
		assertEquals(Color.rgb(248, 248, 248), Dial.pixel(preview(), Dial.freeDegrees(), 0.08));
	}

	@Test
	public void theDatePositionAndResolutionChangeTheSettingAndThePreview() {
		// Zero hand widths keep the hands out of the before-and-after comparison of the preview.
		preferences.edit().putInt("HoursWidth", 0).putInt("MinutesWidth", 0).commit();
		open();
		Bitmap right = preview();

		// Position 0 moves the date away from the default position 2 (see the reset test), so the
		// preview must change.
		select(R.id.positions, 0);
		assertFalse(right.sameAs(preview()));
		select(R.id.resolutions, 0);
		// The resolution change shows in the preview only after the ten-second refresh; resolution
		// 0 gives 128 px.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(128, preview().getWidth());

		shadowOf(activity).clickMenuItem(R.id.save);
		assertEquals(0, preferences.getInt("TextPosition", -1));
		assertEquals(0, preferences.getInt("Resolution", -1));
	}

	@Test
	public void pickListsTheLauncherAppsInOrderAndFillsTheField() throws Exception {
		// A fixed timestamp keeps the details line predictable; it is formatted with the same
		// pattern and default time zone the screen is expected to use.
		long updated = 1700000000000L;
		Apps.install("com.example.notes", "notes", "2.1", updated);
		open();

		activity.findViewById(R.id.pick_activity).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Before idling only the progress dialog exists; running the paused task loads the apps
		// and replaces it with the picker.
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView list = picker.findViewById(R.id.list);
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		// This app's own label sorts first: ActivityHolder compares labels ignoring case, so
		// "Minimal Clock" comes before "notes".
		assertEquals("Minimal Clock", ((TextView) first.findViewById(R.id.label)).getText().toString());
		assertEquals("notes", ((TextView) second.findViewById(R.id.label)).getText().toString());
		assertEquals("2.1 | " + new SimpleDateFormat("dd.MM.yyyy").format(new Date(updated)), ((TextView) second.findViewById(R.id.details)).getText().toString());

		// Choosing an entry fills the field with its package name and dismisses the picker.
		list.performItemClick(second, 1, 1);
		assertEquals("com.example.notes", text(R.id.activity));
		assertFalse(picker.isShowing());

		activity.findViewById(R.id.pick_activity).performClick();
		idle();
		// Cancel dismisses the picker and keeps the value picked earlier.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("com.example.notes", text(R.id.activity));

		activity.findViewById(R.id.clear_activity).performClick();
		assertEquals("", text(R.id.activity));
	}

	@Test
	public void aPickedImageIsCroppedRoundAtTheResolutionAndClearRemovesIt() throws Exception {
		File image = new File(context.getFilesDir(), "photo.png");
		FileOutputStream os = new FileOutputStream(image);
		Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		red.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		open();

		activity.findViewById(R.id.pick_background_image).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("image/*", request.intent.getType());
		// The result for request code 1002 is delivered twice below: first for a missing file,
		// then for a real one.
		assertEquals(1002, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(context.getFilesDir(), "none.png"))));
		idle();
		// A file that cannot be decoded leaves no thumbnail rather than failing.
		assertNull(thumbnail());

		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		idle();
		assertEquals(128, thumbnail().getWidth());
		// The red image shows through the background at a free point, at full alpha.
		int shown = Dial.pixel(preview(), Dial.freeDegrees(), 0.3);
		assertEquals(255, Color.alpha(shown));
		assertTrue(Color.red(shown) > 100);

		select(R.id.resolutions, 0);
		shadowOf(activity).clickMenuItem(R.id.save);
		// Saving writes the cropped image to bg.png in the cache directory at the chosen
		// resolution.
		Bitmap saved = BitmapFactory.decodeFile(new File(context.getCacheDir(), "bg.png").getAbsolutePath());
		assertEquals(128, saved.getWidth());
		// Pixel (2, 2) lies outside the inscribed circle, so it is transparent; the center (64,
		// 64) keeps the image's red.
		assertEquals(0, Color.alpha(saved.getPixel(2, 2)));
		assertEquals(Color.RED, saved.getPixel(64, 64));

		open();
		activity.findViewById(R.id.clear_background_image).performClick();
		// Reopening loads the saved image again; clearing drops it, and saving then deletes
		// bg.png.
		assertNull(thumbnail());
		shadowOf(activity).clickMenuItem(R.id.save);
		assertFalse(new File(context.getCacheDir(), "bg.png").exists());
	}

	@Test
	public void saveStoresEverySettingBroadcastsAnUpdateAndCloses() {
		open();
		((EditText) activity.findViewById(R.id.activity)).setText("com.example.notes");

		shadowOf(activity).clickMenuItem(R.id.save);

		// Every listed key is stored on save, including ones the test never touched.
		for (String key : new String[] {"Background", "Hours", "Minutes", "HourMarks", "MinuteMarks", "Center", "Text", "Outline", "HoursLength",
				"HoursWidth", "MinutesLength", "MinutesWidth", "HourMarksLength", "HourMarksWidth", "MinuteMarksLength", "MinuteMarksWidth",
				"CenterWidth", "OutlineWidth", "TextPosition", "Resolution"}) {
			assertTrue(key, preferences.contains(key));
		}
		assertEquals("com.example.notes", preferences.getString("Activity", null));
		assertEquals(context.getString(R.string.activity_toast_saved), ShadowToast.getTextOfLatestToast());
		// The save broadcasts "UPDATE" first, which is how placed widgets learn of new settings.
		assertEquals("UPDATE", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resetPutsTheDefaultsBack() {
		// A non-default colour and position, plus an empty app, so every reset value is visible as
		// a change.
		preferences.edit().putInt("Background", Color.RED).putInt("TextPosition", 0).putString("Activity", "").commit();
		open();

		shadowOf(activity).clickMenuItem(R.id.reset);
		shadowOf(Looper.getMainLooper()).idle();

		// The default background is half-transparent black: alpha 128 with all colour channels 0.
		assertEquals(Arrays.asList(128, 0, 0, 0), Arrays.asList(bar(R.id.alpha), bar(R.id.red), bar(R.id.green), bar(R.id.blue)));
		assertEquals(2, ((Spinner) activity.findViewById(R.id.positions)).getSelectedItemPosition());
		// Reset puts this app's own package back into the field in place of the empty value.
		assertEquals("com.cyvirix.minimalclock2", text(R.id.activity));
		assertEquals(context.getString(R.string.activity_toast_reset), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rateOpensTheStoreAndTheWebPageWhenNoStoreIsThere() {
		open();
		shadowOf(activity).clickMenuItem(R.id.rate);
		// With no resolution checks, the market intent simply starts. After checkActivities(true),
		// an intent that nothing resolves fails to start, so the screen has to fall back to the
		// web page, for which a browser is registered.
		assertEquals("market://details?id=com.cyvirix.minimalclock2", shadowOf(activity).getNextStartedActivity().getDataString());

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cyvirix.minimalclock2"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(activity).clickMenuItem(R.id.rate);
		assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void theBannerShowsUnlessRemoveAdsIsOwned() {
		open();
		// No billing service is bound here, so ownership cannot be confirmed and the banner stays.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad).getVisibility());

		bindBilling(true);
		open();
		// A service reporting "remove_ads" as owned hides the banner as the screen opens.
		assertEquals(View.GONE, activity.findViewById(R.id.ad).getVisibility());
	}

	@Test
	public void removeAdsBuysItAndAReadablePurchaseHidesTheBanner() {
		bindBilling(false);
		open();

		shadowOf(activity).clickMenuItem(R.id.remove_ads);
		// Buying goes through an IntentSender with request code 1001, the code the purchase
		// results below are delivered with.
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		// Purchase data that is not JSON gives the error toast and leaves the banner visible.
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
		assertEquals(context.getString(R.string.activity_toast_purchase_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad).getVisibility());

		// JSON naming the product "remove_ads" completes the purchase and hides the banner at
		// once.
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"remove_ads\"}"));
		assertEquals(context.getString(R.string.activity_toast_purchase_completed), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.ad).getVisibility());
	}

	@Test
	public void startingTheScreenSendsOneScreenHitThroughOneTrackerPerName() {
		MinimalClockWidgetApplication application = (MinimalClockWidgetApplication) RuntimeEnvironment.getApplication();
		// getTracker returns the same instance each time for one name.
		assertSame(application.getTracker(TrackerName.APP_TRACKER), application.getTracker(TrackerName.APP_TRACKER));

		open();

		// Opening the screen logs exactly one hit under the Tracker class name, and it names this
		// activity as the screen.
		assertEquals(1, ShadowLog.getLogsForTag(Tracker.class.getName()).size());
		assertTrue(ShadowLog.getLogsForTag(Tracker.class.getName()).get(0).msg.contains("screen=" + MinimalClockWidgetActivity.class.getName()));
	}

	/** Binds a billing service that knows the "remove_ads" purchase, owned or not. */
	private void bindBilling(final boolean owned) {
		// A fake in-app billing service. getBuyIntent wraps a "BUY" intent carrying the requested
		// sku. getPurchases answers RESPONSE_CODE 0 with the same list for items, data and
		// signatures: ["remove_ads"] when owned, otherwise empty.
		IInAppBillingService.Stub billing = new IInAppBillingService.Stub() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("BUY").putExtra("sku", sku), 0));
				return bundle;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				ArrayList<String> skus = new ArrayList<String>();
				if (owned) {
					skus.add("remove_ads");
				}
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", 0);
				bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", skus);
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", skus);
				return bundle;
			}
		};
		// Any bindService call with this action and package connects to the stub above.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", "Billing"), billing);
	}

	private void open() {
		activity = Robolectric.buildActivity(MinimalClockWidgetActivity.class).setup().get();
		idle();
	}

	/**
	 * The main looper runs first to queue tasks, then the paused tasks run, then the looper runs
	 * again so results they post back reach the views.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void select(int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		idle();
	}

	private int bar(int id) {
		return ((SeekBar) activity.findViewById(id)).getProgress();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Bitmap thumbnail() {
		ImageView thumbnail = activity.findViewById(R.id.background_image);
		// An ImageView with no drawable gives null instead of failing in the cast that Dial.shown
		// performs.
		return (thumbnail.getDrawable() == null) ? null : Dial.shown(thumbnail);
	}

	private Bitmap preview() {
		return Dial.shown((ImageView) activity.findViewById(R.id.image));
	}
}
