/*
 * Provides the settings screen for a clock widget. The colors and sizes spinners choose which
 * clock element the seek bars edit, and each seek bar change rewrites the matching int field and
 * re-renders a preview through MinimalClockWidgetRenderer.getBitmap. All style values live in
 * instance fields that onCreate loads from the "MinimalClock" shared preferences. The save menu
 * item writes them back, writes or deletes a cached "bg.png" background, broadcasts "UPDATE" and
 * finishes. Picked background images are cropped to a square and clipped to a circle on
 * AsyncTasks, and a bound billing service decides whether the ad view is shown.
 */
package com.cyvirix.minimalclock2;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cyvirix.minimalclock2.ActivityPickerDialog.ActivityPickerCallback;
import com.cyvirix.minimalclock2.MinimalClockWidgetApplication.TrackerName;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the spinners, the buttons and the activity picker dialog; dispatch
 * between views is by the string tags set in onCreate, not by view identity, so a tag changed
 * there must also change in onClick or onItemSelected.
 */
public class MinimalClockWidgetActivity extends Activity implements OnItemSelectedListener, OnClickListener, ActivityPickerCallback {

	private static final String TAG = MinimalClockWidgetActivity.class.getName();

	/**
	 * Null until onServiceConnected runs and reset to null on disconnect; every call through it
	 * (the remove_ads item and ads()) sits inside a try block.
	 */
	IInAppBillingService billingService;
	ServiceConnection serviceConnection;

	/**
	 * Compared with the productId in a purchase result and with each entry of the owned item list.
	 */
	private static final String SKU_REMOVE_ADS = "remove_ads";

	private SharedPreferences sharedPreferences;
	private Spinner colors, sizes, positions, resolutions;
	private SeekBar alpha, red, green, blue, length, width;
	private ImageView imageView, backgroundImage;
	private Button pickActivity, clearActivity, pickBackgroundImage, clearBackgroundImage;
	private TextView textView;
	private EditText activity;
	private AdView adView;
	/**
	 * Circle-clipped square background at the current resolution, passed to the renderer on every
	 * preview; null means no background image.
	 */
	private Bitmap bitmap;
	/**
	 * Decoded image kept so ResolutionChangeTask can rebuild bitmap at a new size; null whenever
	 * the background is cleared or reset.
	 */
	private Bitmap original;

	/**
	 * Color fields hold packed ARGB ints; the *Length fields are percentages from the 0–100 length
	 * bar, the *Width fields come from the 0–10 width bar, and textPosition and resolution are
	 * spinner indexes.
	 */
	private int background, hours, minutes, hourMarks, minuteMarks, center, text, outline, hoursLength, hoursWidth, minutesLength, minutesWidth,
			hourMarksLength, hourMarksWidth, minuteMarksLength, minuteMarksWidth, centerWidth, outlineWidth, textPosition, resolution;

	/**
	 * Size budget handed to the renderer; computed once in onCreate from the display size.
	 */
	private long maxBytes;

	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread's
	 * looper.
	 */
	private Handler handler = new Handler();
	private ColorChangeListener colorChangeListener = new ColorChangeListener();
	private SizeChangeListener sizeChangeListener = new SizeChangeListener();
	private UpdateRunnable updateRunnable = new UpdateRunnable();

	/**
	 * Re-renders the preview and then reposts itself after 10000 ms, so once onStart posts it, it
	 * keeps ticking until onStop removes it.
	 */
	private class UpdateRunnable implements Runnable {
		@Override
		public void run() {
			MinimalClockWidgetActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.setImageBitmap(MinimalClockWidgetRenderer.getBitmap(MinimalClockWidgetActivity.this, maxBytes, background, hours, minutes,
							hourMarks, minuteMarks, center, text, outline, hoursLength, hoursWidth, minutesLength, minutesWidth, hourMarksLength,
							hourMarksWidth, minuteMarksLength, minuteMarksWidth, centerWidth, outlineWidth, textPosition, resolution, bitmap));
				}
			});
			// Reposting this same instance keeps exactly one pending callback, which is what
			// handler.removeCallbacks(updateRunnable) in onStop cancels.
			handler.postDelayed(this, 10000);
		}
	}

	/**
	 * Shared by the four channel bars: the colors spinner position picks which color field is
	 * edited, and the bar's tag ("a", "r", "g" or "b") picks which channel of it changes.
	 */
	private class ColorChangeListener implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
			Log.d(TAG, "onProgressChanged");
			// Example: with the spinner at 1 and the red bar moved to 200, the default hours color
			// argb(255,248,248,248) becomes argb(255,200,248,248) and the label shows "#ffc8f8f8".
			// Calls to setProgress from setSeekBarProgressForColor also arrive here, but since
			// they carry the selected element's own channel values, each such write leaves the
			// field unchanged.
			switch (colors.getSelectedItemPosition()) {
			case 0:
				background = getColorForComponentFromSeekBar(background, seekBar.getTag().toString(), progress);
				textView.setText(generateHexFromColor(background));
				break;
			case 1:
				hours = getColorForComponentFromSeekBar(hours, seekBar.getTag().toString(), progress);
				textView.setText(generateHexFromColor(hours));
				break;
			case 2:
				minutes = getColorForComponentFromSeekBar(minutes, seekBar.getTag().toString(), progress);
				textView.setText(generateHexFromColor(minutes));
				break;
			case 3:
				hourMarks = getColorForComponentFromSeekBar(hourMarks, seekBar.getTag().toString(), progress);
				textView.setText(generateHexFromColor(hourMarks));
				break;
			case 4:
				minuteMarks = getColorForComponentFromSeekBar(minuteMarks, seekBar.getTag().toString(), progress);
				textView.setText(generateHexFromColor(minuteMarks));
				break;
			case 5:
				center = getColorForComponentFromSeekBar(center, seekBar.getTag().toString(), progress);
				textView.setText(generateHexFromColor(center));
				break;
			case 6:
				text = getColorForComponentFromSeekBar(text, seekBar.getTag().toString(), progress);
				textView.setText(generateHexFromColor(text));
				break;
			case 7:
				outline = getColorForComponentFromSeekBar(outline, seekBar.getTag().toString(), progress);
				textView.setText(generateHexFromColor(outline));
				break;
			}
			// Re-renders the preview after every change so the user sees the edit at once.
			MinimalClockWidgetActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.setImageBitmap(MinimalClockWidgetRenderer.getBitmap(MinimalClockWidgetActivity.this, maxBytes, background, hours, minutes,
							hourMarks, minuteMarks, center, text, outline, hoursLength, hoursWidth, minutesLength, minutesWidth, hourMarksLength,
							hourMarksWidth, minuteMarksLength, minuteMarksWidth, centerWidth, outlineWidth, textPosition, resolution, bitmap));
				}
			});
		}

		@Override
		public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
			Log.d(TAG, "onStartTrackingTouch");
			// The value label is visible only while a bar is being dragged.
			textView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
			Log.d(TAG, "onStopTrackingTouch");
			textView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Size bars are routed by the sizes spinner: positions 0–3 take both the length bar ("l",
	 * shown as a percentage) and the width bar ("t"); positions 4 and 5 take only the width bar.
	 */
	private class SizeChangeListener implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
			Log.d(TAG, "onProgressChanged");
			switch (sizes.getSelectedItemPosition()) {
			case 0:
				if ("l".equals(seekBar.getTag())) {
					hoursLength = progress;
					textView.setText(progress + " %");
				}
				if ("t".equals(seekBar.getTag())) {
					hoursWidth = progress;
					textView.setText(progress + "");
				}
				break;
			case 1:
				if ("l".equals(seekBar.getTag())) {
					minutesLength = progress;
					textView.setText(progress + " %");
				}
				if ("t".equals(seekBar.getTag())) {
					minutesWidth = progress;
					textView.setText(progress + "");
				}
				break;
			case 2:
				if ("l".equals(seekBar.getTag())) {
					hourMarksLength = progress;
					textView.setText(progress + " %");
				}
				if ("t".equals(seekBar.getTag())) {
					hourMarksWidth = progress;
					textView.setText(progress + "");
				}
				break;
			case 3:
				if ("l".equals(seekBar.getTag())) {
					minuteMarksLength = progress;
					textView.setText(progress + " %");
				}
				if ("t".equals(seekBar.getTag())) {
					minuteMarksWidth = progress;
					textView.setText(progress + "");
				}
				break;
			// For these two positions setSeekBarProgressForSize sets the length bar to 0; that
			// change arrives here with tag "l" and is ignored, so no field is zeroed.
			case 4:
				if ("t".equals(seekBar.getTag())) {
					centerWidth = progress;
					textView.setText(progress + "");
				}
				break;
			case 5:
				if ("t".equals(seekBar.getTag())) {
					outlineWidth = progress;
					textView.setText(progress + "");
				}
				break;
			}
			MinimalClockWidgetActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.setImageBitmap(MinimalClockWidgetRenderer.getBitmap(MinimalClockWidgetActivity.this, maxBytes, background, hours, minutes,
							hourMarks, minuteMarks, center, text, outline, hoursLength, hoursWidth, minutesLength, minutesWidth, hourMarksLength,
							hourMarksWidth, minuteMarksLength, minuteMarksWidth, centerWidth, outlineWidth, textPosition, resolution, bitmap));
				}
			});
		}

		@Override
		public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
			Log.d(TAG, "onStartTrackingTouch");
			textView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
			Log.d(TAG, "onStopTrackingTouch");
			textView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Queries launcher activities off the UI thread, wraps each in an ActivityHolder, sorts them
	 * by ActivityHolder's natural ordering and shows an ActivityPickerDialog, whose choice returns
	 * through onActivityPicked.
	 */
	private class ActivityPickerTask extends AsyncTask<Void, Void, List<ActivityHolder>> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The non-cancelable dialog blocks the screen until onPostExecute dismisses it.
			dialog = new ProgressDialog(MinimalClockWidgetActivity.this);
			dialog.setMessage("Getting activities...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected List doInBackground(Void... params) {
			PackageManager packageManager = MinimalClockWidgetActivity.this.getPackageManager();
			List<ActivityHolder> activities = new ArrayList<ActivityHolder>();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Matching ACTION_MAIN with CATEGORY_LAUNCHER lists launcher entries; a package with
			// several launcher activities yields several holders with the same package name.
			for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
				ActivityHolder holder = new ActivityHolder();
				holder.setPackageName(resolveInfo.activityInfo.packageName);
				// Each lookup has its own try block, so a failure leaves only that property unset
				// and the holder is still added.
				try {
					holder.setIcon(packageManager.getApplicationIcon(holder.getPackageName()));
				} catch (Exception e) {
				}
				try {
					ApplicationInfo ai = packageManager.getApplicationInfo(resolveInfo.activityInfo.packageName, 0);
					holder.setLabel(ai.loadLabel(packageManager).toString());
				} catch (Exception e) {
				}
				try {
					PackageInfo pi = packageManager.getPackageInfo(resolveInfo.activityInfo.packageName, 0);
					holder.setVersion(pi.versionName);
					holder.setUpdated(new Date(pi.lastUpdateTime));
				} catch (Exception e) {
				}
				activities.add(holder);
			}
			Collections.sort(activities);
			return activities;
		}

		@Override
		protected void onPostExecute(List<ActivityHolder> activities) {
			if (dialog != null) {
				dialog.dismiss();
			}
			ActivityPickerDialog apd = new ActivityPickerDialog(MinimalClockWidgetActivity.this, MinimalClockWidgetActivity.this, activities);
			apd.show();
		}
	}

	/**
	 * Decodes the picked Uri, crops it to a square whose side comes from the resolution index, and
	 * masks it to a circle; returns {original, circular, 128x128 thumbnail}, or null if any step
	 * throws.
	 */
	private class BackgroundImageTask extends AsyncTask<Uri, Void, Bitmap[]> {

		private ProgressDialog dialog;
		private Uri uri;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MinimalClockWidgetActivity.this);
			dialog.setMessage("Analyzing...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Bitmap[] doInBackground(Uri... params) {
			Bitmap[] bitmaps = null;
			uri = params[0];
			try {
				// Maps the resolution index to a side length: 0→128, doubling up to 5→4096; an
				// index outside 0–5 keeps 256. Example: index 2 yields a 512x512 output.
				int size = 256;
				switch (resolution) {
				case 0:
					size = 128;
					break;
				case 1:
					size = 256;
					break;
				case 2:
					size = 512;
					break;
				case 3:
					size = 1024;
					break;
				case 4:
					size = 2048;
					break;
				case 5:
					size = 4096;
					break;
				}
				Bitmap original;
				// The stream is closed right after decoding; if decoding yields null, the width
				// read below throws and the task returns null.
				try (InputStream stream = MinimalClockWidgetActivity.this.getContentResolver().openInputStream(uri)) {
					original = BitmapFactory.decodeStream(stream);
				}
				Log.d(TAG, "original dimension = " + original.getWidth() + " x " + original.getHeight());
				// extractThumbnail scales and center-crops to exactly size x size.
				Bitmap scaled = ThumbnailUtils.extractThumbnail(original, size, size);
				Log.d(TAG, "scaled dimension = " + scaled.getWidth() + " x " + scaled.getHeight());
				Bitmap output = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
				// Starts fully transparent so pixels outside the circle stay transparent.
				canvas.drawARGB(0, 0, 0, 0);
				// Radius is half the width and the center sits mid-image, so on the square crop
				// the circle touches all four edges.
				canvas.drawCircle(scaled.getWidth() / 2, scaled.getHeight() / 2, scaled.getWidth() / 2, paint);
				// SRC_IN keeps the image only where the circle was drawn, clipping the photo to a
				// disc with an anti-aliased edge.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(scaled, 0, 0, paint);
				bitmaps = new Bitmap[3];
				bitmaps[0] = original;
				bitmaps[1] = output;
				// Small copy used only for the backgroundImage thumbnail view.
				bitmaps[2] = ThumbnailUtils.extractThumbnail(output, 128, 128);
			} catch (Exception e) {
				Log.e(TAG, "error processing image: " + e.getMessage());
				e.printStackTrace(System.err);
			}
			return bitmaps;
		}

		@Override
		protected void onPostExecute(Bitmap[] bitmaps) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// A null result means processing failed, so the current background is left as it was.
			if (bitmaps != null) {
				MinimalClockWidgetActivity.this.original = bitmaps[0];
				MinimalClockWidgetActivity.this.bitmap = bitmaps[1];
				backgroundImage.setImageBitmap(bitmaps[2]);
				MinimalClockWidgetActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(MinimalClockWidgetRenderer.getBitmap(MinimalClockWidgetActivity.this, maxBytes, background, hours,
								minutes, hourMarks, minuteMarks, center, text, outline, hoursLength, hoursWidth, minutesLength, minutesWidth,
								hourMarksLength, hourMarksWidth, minuteMarksLength, minuteMarksWidth, centerWidth, outlineWidth, textPosition,
								resolution, bitmap));
					}
				});
			}
		}
	}

	/**
	 * Repeats the crop-and-mask of BackgroundImageTask on an already decoded image and replaces
	 * only bitmap; started from onItemSelected when the resolution changes.
	 */
	private class ResolutionChangeTask extends AsyncTask<Bitmap, Void, Bitmap> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MinimalClockWidgetActivity.this);
			dialog.setMessage("Analyzing...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Bitmap doInBackground(Bitmap... params) {
			Bitmap output = null;
			try {
				// Reads the resolution field when the task runs; onItemSelected sets it before
				// launching the task.
				int size = 256;
				switch (resolution) {
				case 0:
					size = 128;
					break;
				case 1:
					size = 256;
					break;
				case 2:
					size = 512;
					break;
				case 3:
					size = 1024;
					break;
				case 4:
					size = 2048;
					break;
				case 5:
					size = 4096;
					break;
				}
				Bitmap original = params[0];
				Log.d(TAG, "original dimension = " + original.getWidth() + " x " + original.getHeight());
				Bitmap scaled = ThumbnailUtils.extractThumbnail(original, size, size);
				Log.d(TAG, "scaled dimension = " + scaled.getWidth() + " x " + scaled.getHeight());
				output = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.drawARGB(0, 0, 0, 0);
				canvas.drawCircle(scaled.getWidth() / 2, scaled.getHeight() / 2, scaled.getWidth() / 2, paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(scaled, 0, 0, paint);
			} catch (Exception e) {
				Log.e(TAG, "error processing image: " + e.getMessage());
				e.printStackTrace(System.err);
			}
			return output;
		}

		@Override
		protected void onPostExecute(Bitmap output) {
			if (dialog != null) {
				dialog.dismiss();
			}
			if (output != null) {
				MinimalClockWidgetActivity.this.bitmap = output;
				MinimalClockWidgetActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(MinimalClockWidgetRenderer.getBitmap(MinimalClockWidgetActivity.this, maxBytes, background, hours,
								minutes, hourMarks, minuteMarks, center, text, outline, hoursLength, hoursWidth, minutesLength, minutesWidth,
								hourMarksLength, hourMarksWidth, minuteMarksLength, minuteMarksWidth, centerWidth, outlineWidth, textPosition,
								resolution, bitmap));
					}
				});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity);

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		// Screen pixels × 4 bytes per ARGB_8888 pixel × 1.5. Example: 1080 × 1920 gives 2,073,600
		// pixels, 8,294,400 bytes, and a budget of 12,441,600.
		maxBytes = (long) (display.getWidth() * display.getHeight() * 4 * 1.5f);

		textView = (TextView) findViewById(R.id.text);

		imageView = (ImageView) findViewById(R.id.image);

		colors = (Spinner) findViewById(R.id.colors);
		// The tags set on the spinners and buttons are the keys that onItemSelected and onClick
		// compare against.
		colors.setTag("colors");
		colors.setOnItemSelectedListener(this);

		sizes = (Spinner) findViewById(R.id.sizes);
		sizes.setTag("sizes");
		sizes.setOnItemSelectedListener(this);

		positions = (Spinner) findViewById(R.id.positions);
		positions.setTag("positions");
		positions.setOnItemSelectedListener(this);

		resolutions = (Spinner) findViewById(R.id.resolutions);
		resolutions.setTag("resolutions");
		resolutions.setOnItemSelectedListener(this);

		alpha = (SeekBar) findViewById(R.id.alpha);
		// The channel bars run 0–255, one color channel each.
		alpha.setTag("a");
		alpha.setMax(255);
		alpha.setOnSeekBarChangeListener(colorChangeListener);

		red = (SeekBar) findViewById(R.id.red);
		red.setTag("r");
		red.setMax(255);
		red.setOnSeekBarChangeListener(colorChangeListener);

		green = (SeekBar) findViewById(R.id.green);
		green.setTag("g");
		green.setMax(255);
		green.setOnSeekBarChangeListener(colorChangeListener);

		blue = (SeekBar) findViewById(R.id.blue);
		blue.setTag("b");
		blue.setMax(255);
		blue.setOnSeekBarChangeListener(colorChangeListener);

		length = (SeekBar) findViewById(R.id.length);
		// Length is a percentage (0–100); width is limited to 0–10.
		length.setTag("l");
		length.setMax(100);
		length.setOnSeekBarChangeListener(sizeChangeListener);

		width = (SeekBar) findViewById(R.id.width);
		width.setTag("t");
		width.setMax(10);
		width.setOnSeekBarChangeListener(sizeChangeListener);

		activity = (EditText) findViewById(R.id.activity);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		pickActivity = (Button) findViewById(R.id.pick_activity);
		pickActivity.setTag("pick_activity");
		pickActivity.setOnClickListener(this);

		clearActivity = (Button) findViewById(R.id.clear_activity);
		clearActivity.setTag("clear_activity");
		clearActivity.setOnClickListener(this);

		pickBackgroundImage = (Button) findViewById(R.id.pick_background_image);
		pickBackgroundImage.setTag("pick_background_image");
		pickBackgroundImage.setOnClickListener(this);

		clearBackgroundImage = (Button) findViewById(R.id.clear_background_image);
		clearBackgroundImage.setTag("clear_background_image");
		clearBackgroundImage.setOnClickListener(this);

		// The keys read here must match those written in the save branch of onOptionsItemSelected.
		sharedPreferences = MinimalClockWidgetActivity.this.getSharedPreferences("MinimalClock", MODE_PRIVATE);

		// Defaults are repeated in the reset branch; changing one set without the other makes
		// reset disagree with a fresh start. The default background is half-transparent black
		// (alpha 128).
		background = sharedPreferences.getInt("Background", Color.argb(128, 0, 0, 0));
		hours = sharedPreferences.getInt("Hours", Color.argb(255, 248, 248, 248));
		minutes = sharedPreferences.getInt("Minutes", Color.argb(255, 248, 248, 248));
		hourMarks = sharedPreferences.getInt("HourMarks", Color.argb(255, 248, 248, 248));
		minuteMarks = sharedPreferences.getInt("MinuteMarks", Color.argb(255, 128, 128, 128));
		center = sharedPreferences.getInt("Center", Color.argb(255, 248, 248, 248));
		text = sharedPreferences.getInt("Text", Color.argb(255, 128, 128, 128));
		outline = sharedPreferences.getInt("Outline", Color.argb(255, 248, 248, 248));
		hoursLength = sharedPreferences.getInt("HoursLength", 50);
		hoursWidth = sharedPreferences.getInt("HoursWidth", 3);
		minutesLength = sharedPreferences.getInt("MinutesLength", 75);
		minutesWidth = sharedPreferences.getInt("MinutesWidth", 2);
		hourMarksLength = sharedPreferences.getInt("HourMarksLength", 16);
		hourMarksWidth = sharedPreferences.getInt("HourMarksWidth", 1);
		minuteMarksLength = sharedPreferences.getInt("MinuteMarksLength", 8);
		minuteMarksWidth = sharedPreferences.getInt("MinuteMarksWidth", 1);
		centerWidth = sharedPreferences.getInt("CenterWidth", 4);
		outlineWidth = sharedPreferences.getInt("OutlineWidth", 1);
		textPosition = sharedPreferences.getInt("TextPosition", 2);
		resolution = sharedPreferences.getInt("Resolution", 1);

		activity.setText(sharedPreferences.getString("Activity", "com.cyvirix.minimalclock2"));

		// The bars start on the background color and the hours sizes, the elements at index 0 of
		// the colors and sizes spinners.
		alpha.setProgress(Color.alpha(background));
		red.setProgress(Color.red(background));
		green.setProgress(Color.green(background));
		blue.setProgress(Color.blue(background));
		length.setProgress(hoursLength);
		width.setProgress(hoursWidth);
		// onCreate renders no preview itself; the first one comes from the spinner selection
		// callbacks or from UpdateRunnable.
		positions.setSelection(textPosition);
		resolutions.setSelection(resolution);

		// bg.png holds the circle-clipped bitmap written on save. It is decoded three times, so
		// thumbnail, original and bitmap are separate objects, and original here is already
		// cropped and masked: a later resolution change re-crops that image rather than the source
		// photo.
		File f = new File(getCacheDir(), "bg.png");
		if (f.exists()) {
			backgroundImage.setImageBitmap(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(f.getAbsolutePath()), 128, 128));
			original = BitmapFactory.decodeFile(f.getAbsolutePath());
			bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
		}

		// Ad visibility is decided only after the billing service connects, since ads() needs it
		// to list purchases.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "onServiceDisconnected");
				billingService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d(TAG, "onServiceConnected");
				billingService = IInAppBillingService.Stub.asInterface(service);
				// The view lookup and ad loading are posted to the main-thread handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						adView = (AdView) findViewById(R.id.ad);
						if (ads()) {
							Log.d(TAG, "loading ads");
							adView.setVisibility(View.VISIBLE);
							AdRequest ar = new AdRequest.Builder().build();
							adView.loadAd(ar);
						} else {
							Log.d(TAG, "disabling ads");
							adView.setVisibility(View.GONE);
						}
					}
				});
			}
		};
		// Binds the billing service by action and explicit package; if binding never succeeds,
		// onServiceConnected never runs and the ad view keeps its layout visibility.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		// The first refresh comes 10 s after start; onStop cancels it.
		handler.postDelayed(updateRunnable, 10000);
		// Sends one analytics screen view for each start of the activity.
		Tracker tracker = ((MinimalClockWidgetApplication) this.getApplication()).getTracker(TrackerName.APP_TRACKER);
		tracker.setScreenName(this.getClass().getName());
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		handler.removeCallbacks(updateRunnable);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		if (serviceConnection != null) {
			// Releases the binding made in onCreate.
			unbindService(serviceConnection);
		}
	}

	@Override
	public void onClick(View view) {

		Log.d(TAG, "onClick");

		// Each tag is checked on its own; a button matches only its own tag.
		if ("pick_activity".equals(view.getTag())) {
			new ActivityPickerTask().execute();
		}
		if ("clear_activity".equals(view.getTag())) {
			activity.setText("");
		}

		if ("pick_background_image".equals(view.getTag())) {
			Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
			pickIntent.setType("image/*");
			// Request code 1002 is matched in onActivityResult to start BackgroundImageTask.
			startActivityForResult(pickIntent, 1002);
		}
		if ("clear_background_image".equals(view.getTag())) {
			// Clearing both bitmaps makes a later save delete bg.png; the preview is rendered with
			// no background.
			backgroundImage.setImageBitmap(null);
			bitmap = null;
			original = null;
			MinimalClockWidgetActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.setImageBitmap(MinimalClockWidgetRenderer.getBitmap(MinimalClockWidgetActivity.this, maxBytes, background, hours, minutes,
							hourMarks, minuteMarks, center, text, outline, hoursLength, hoursWidth, minutesLength, minutesWidth, hourMarksLength,
							hourMarksWidth, minuteMarksLength, minuteMarksWidth, centerWidth, outlineWidth, textPosition, resolution, (Bitmap) null));
				}
			});
		}

	}

	/**
	 * Called by ActivityPickerDialog; only the text field changes, and it is stored only on save.
	 */
	@Override
	public void onActivityPicked(String packageName) {
		Log.d(TAG, "onActivityPicked");
		activity.setText(packageName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		Log.d(TAG, "onCreateOptionsMenu");

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {

		Log.d(TAG, "onOptionsItemSelected");

		switch (mi.getItemId()) {
		case R.id.save:
			// Save writes every field, stores or removes the background file, commits and closes
			// the screen.
			Editor e = sharedPreferences.edit();
			e.putInt("Background", background);
			e.putInt("Hours", hours);
			e.putInt("Minutes", minutes);
			e.putInt("HourMarks", hourMarks);
			e.putInt("MinuteMarks", minuteMarks);
			e.putInt("Center", center);
			e.putInt("Text", text);
			e.putInt("Outline", outline);
			e.putInt("HoursLength", hoursLength);
			e.putInt("HoursWidth", hoursWidth);
			e.putInt("MinutesLength", minutesLength);
			e.putInt("MinutesWidth", minutesWidth);
			e.putInt("HourMarksLength", hourMarksLength);
			e.putInt("HourMarksWidth", hourMarksWidth);
			e.putInt("MinuteMarksLength", minuteMarksLength);
			e.putInt("MinuteMarksWidth", minuteMarksWidth);
			e.putInt("CenterWidth", centerWidth);
			e.putInt("OutlineWidth", outlineWidth);
			e.putInt("TextPosition", textPosition);
			e.putInt("Resolution", resolution);
			// An empty field is stored as an empty string.
			String packageName = activity.getText().toString();
			if ((packageName == null) || packageName.isEmpty()) {
				e.putString("Activity", "");
			} else {
				e.putString("Activity", packageName);
			}
			// PNG is lossless, so the quality argument of 100 has no effect. When there is no
			// bitmap the file is deleted, so a cleared background does not come back at the next
			// onCreate.
			if (bitmap != null) {
				try {
					BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(new File(getCacheDir(), "bg.png")));
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
					os.close();
					Log.d(TAG, "saved background image to cache");
				} catch (Exception ex) {
					Log.e(TAG, "error saving background image to cache: " + ex.getMessage());
				}
			} else {
				File f = new File(getCacheDir(), "bg.png");
				if (f.exists()) {
					f.delete();
					Log.d(TAG, "deleted background image from cache");
				}
			}
			// commit writes synchronously, so the new values are stored before the broadcast below
			// is sent.
			e.commit();
			Toast.makeText(MinimalClockWidgetActivity.this, R.string.activity_toast_saved, Toast.LENGTH_SHORT).show();
			// Broadcasts the "UPDATE" action with no explicit receiver.
			Intent intent = new Intent("UPDATE");
			sendBroadcast(intent);
			finish();
			break;
		// Reset restores the onCreate defaults in the fields and the UI but stores nothing until
		// save.
		case R.id.reset:
			background = Color.argb(128, 0, 0, 0);
			hours = Color.argb(255, 248, 248, 248);
			minutes = Color.argb(255, 248, 248, 248);
			hourMarks = Color.argb(255, 248, 248, 248);
			minuteMarks = Color.argb(255, 128, 128, 128);
			center = Color.argb(255, 248, 248, 248);
			text = Color.argb(255, 128, 128, 128);
			outline = Color.argb(255, 248, 248, 248);
			hoursLength = 50;
			hoursWidth = 3;
			minutesLength = 75;
			minutesWidth = 2;
			hourMarksLength = 16;
			hourMarksWidth = 1;
			minuteMarksLength = 8;
			minuteMarksWidth = 1;
			centerWidth = 4;
			outlineWidth = 1;
			textPosition = 2;
			resolution = 1;
			activity.setText("com.cyvirix.minimalclock2");
			backgroundImage.setImageBitmap(null);
			bitmap = null;
			original = null;
			// Fields are reset first so the bars are set from the new values; the listeners those
			// setProgress calls fire then write the same values back.
			setSeekBarProgressForColor(colors.getSelectedItemPosition());
			setSeekBarProgressForSize(sizes.getSelectedItemPosition());
			positions.setSelection(textPosition);
			resolutions.setSelection(resolution);
			Toast.makeText(MinimalClockWidgetActivity.this, R.string.activity_toast_reset, Toast.LENGTH_SHORT).show();
			MinimalClockWidgetActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.setImageBitmap(MinimalClockWidgetRenderer.getBitmap(MinimalClockWidgetActivity.this, maxBytes, background, hours, minutes,
							hourMarks, minuteMarks, center, text, outline, hoursLength, hoursWidth, minutesLength, minutesWidth, hourMarksLength,
							hourMarksWidth, minuteMarksLength, minuteMarksWidth, centerWidth, outlineWidth, textPosition, resolution, (Bitmap) null));
				}
			});
			break;
		case R.id.remove_ads:
			try {
				// Requests a buy intent for the SKU with API version 3; the result returns as
				// request code 1001. Any failure, including no connected service, is caught and
				// leaves the screen unchanged.
				Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), SKU_REMOVE_ADS, "inapp", null);
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			} catch (Exception ex) {
			}
			break;
		case R.id.rate:
			// Opens the store app through the market scheme, and falls back to the web page when
			// no activity handles that scheme.
			String appPackageName = getPackageName();
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			}
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "onActivityResult");
		Log.d(TAG, "request code = " + requestCode);
		Log.d(TAG, "result code = " + resultCode);

		// A picked image Uri is processed in the background; a cancelled pick or missing data does
		// nothing.
		if (requestCode == 1002 && resultCode == RESULT_OK) {
			if (data != null) {
				if (data.getData() != null) {
					new BackgroundImageTask().execute(data.getData());
				}
			}
		}

		// Reads productId from the purchase JSON and hides the ad view when it is the remove-ads
		// SKU; malformed JSON shows an error toast instead.
		if ((requestCode == 1001) && (resultCode == RESULT_OK)) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			Log.d(TAG, "response code = " + responseCode);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			Log.d(TAG, "purchase data = " + purchaseData);
			String signatureData = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Log.d(TAG, "signature data = " + signatureData);
			try {
				JSONObject json = new JSONObject(purchaseData);
				String sku = json.getString("productId");
				if (SKU_REMOVE_ADS.equals(sku)) {
					Toast.makeText(MinimalClockWidgetActivity.this, R.string.activity_toast_purchase_completed, Toast.LENGTH_SHORT).show();
					Log.d(TAG, "purchase completed for sku " + sku);
					if (adView != null) {
						adView.setVisibility(View.GONE);
					}
				}
			} catch (JSONException e) {
				Toast.makeText(MinimalClockWidgetActivity.this, R.string.activity_toast_purchase_error, Toast.LENGTH_SHORT).show();
				Log.d(TAG, "error completing purchase: " + e.getMessage());
			}
		}
	}

	/**
	 * Returns false only when the owned item list holds the remove-ads SKU; it returns true in
	 * every other case, including a non-zero response code or any exception. The three lists are
	 * read in parallel by index.
	 */
	private boolean ads() {
		Log.d(TAG, "ads");
		try {
			Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
			if (ownedItems.getInt("RESPONSE_CODE") == 0) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String sku = ownedSkus.get(i);
					if (SKU_REMOVE_ADS.equals(sku)) {
						Log.d(TAG, "found purchase to remove ads");
						return false;
					}
				}
			}
			Log.d(TAG, "did not find purchase to remove ads");
		} catch (Exception e) {
			Log.e(TAG, "error checking for purchase to remove ads: " + e.getMessage());
		}
		return true;
	}

	/**
	 * Each setProgress call fires ColorChangeListener when the value changes.
	 */
	private void setSeekBarProgressForColorComponents(int color) {
		Log.d(TAG, "setSeekBarProgressForColorComponents");
		alpha.setProgress(Color.alpha(color));
		red.setProgress(Color.red(color));
		green.setProgress(Color.green(color));
		blue.setProgress(Color.blue(color));
	}

	/**
	 * The position order must match the switch in ColorChangeListener.onProgressChanged, or the
	 * bars will show one element while edits go to another.
	 */
	private void setSeekBarProgressForColor(int position) {
		switch (position) {
		case 0:
			setSeekBarProgressForColorComponents(background);
			break;
		case 1:
			setSeekBarProgressForColorComponents(hours);
			break;
		case 2:
			setSeekBarProgressForColorComponents(minutes);
			break;
		case 3:
			setSeekBarProgressForColorComponents(hourMarks);
			break;
		case 4:
			setSeekBarProgressForColorComponents(minuteMarks);
			break;
		case 5:
			setSeekBarProgressForColorComponents(center);
			break;
		case 6:
			setSeekBarProgressForColorComponents(text);
			break;
		case 7:
			setSeekBarProgressForColorComponents(outline);
			break;
		}
	}

	/**
	 * Positions 4 and 5 have no length, so the length bar is disabled and shown at 0.
	 */
	private void setSeekBarProgressForSize(int position) {
		switch (position) {
		case 0:
			length.setEnabled(true);
			length.setProgress(hoursLength);
			width.setProgress(hoursWidth);
			break;
		case 1:
			length.setEnabled(true);
			length.setProgress(minutesLength);
			width.setProgress(minutesWidth);
			break;
		case 2:
			length.setEnabled(true);
			length.setProgress(hourMarksLength);
			width.setProgress(hourMarksWidth);
			break;
		case 3:
			length.setEnabled(true);
			length.setProgress(minuteMarksLength);
			width.setProgress(minuteMarksWidth);
			break;
		case 4:
			length.setEnabled(false);
			length.setProgress(0);
			width.setProgress(centerWidth);
			break;
		case 5:
			length.setEnabled(false);
			length.setProgress(0);
			width.setProgress(outlineWidth);
			break;
		}
	}

	/**
	 * The spinner's tag picks the branch: colors and sizes only reload the bars, positions and
	 * resolutions change a field.
	 */
	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, final int position, long id) {

		Log.d(TAG, "onItemSelected");

		if ("colors".equals(spinner.getTag())) {
			setSeekBarProgressForColor(position);
		}

		if ("sizes".equals(spinner.getTag())) {
			setSeekBarProgressForSize(position);
		}

		if ("positions".equals(spinner.getTag())) {
			textPosition = position;
			MinimalClockWidgetActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.setImageBitmap(MinimalClockWidgetRenderer.getBitmap(MinimalClockWidgetActivity.this, maxBytes, background, hours, minutes,
							hourMarks, minuteMarks, center, text, outline, hoursLength, hoursWidth, minutesLength, minutesWidth, hourMarksLength,
							hourMarksWidth, minuteMarksLength, minuteMarksWidth, centerWidth, outlineWidth, textPosition, resolution, bitmap));
				}
			});
		}

		// A new resolution re-crops the kept original on a background task; with no original it
		// takes effect at the next image pick. Launching goes through runOnUiThread because
		// AsyncTask.execute must be called on the UI thread.
		if ("resolutions".equals(spinner.getTag())) {
			resolution = position;
			MinimalClockWidgetActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (original != null) {
						new ResolutionChangeTask().execute(original);
					}
				}
			});
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> spinner) {
		Log.d(TAG, "onNothingSelected");
	}

	/**
	 * Splits the color into channels, replaces the one named by the tag, and repacks it. Example:
	 * background argb(128,0,0,0) with component "r" and progress 255 becomes argb(128,255,0,0).
	 */
	private int getColorForComponentFromSeekBar(int color, String component, int progress) {
		Log.d(TAG, "getColorForComponentFromSeekBar");
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		if ("a".equals(component)) {
			a = progress;
		}
		if ("r".equals(component)) {
			r = progress;
		}
		if ("g".equals(component)) {
			g = progress;
		}
		if ("b".equals(component)) {
			b = progress;
		}
		return Color.argb(a, r, g, b);
	}

	/**
	 * Builds "#AARRGGBB" in lowercase, padding each channel to two digits. Example:
	 * argb(128,0,0,0) gives "80", "0", "0", "0", padded to "#80000000".
	 */
	private String generateHexFromColor(int color) {
		StringBuilder sb = new StringBuilder();
		sb.append("#");
		String a = Integer.toHexString(Color.alpha(color));
		if (a.length() == 1) {
			sb.append("0");
		}
		sb.append(a);
		String r = Integer.toHexString(Color.red(color));
		if (r.length() == 1) {
			sb.append("0");
		}
		sb.append(r);
		String g = Integer.toHexString(Color.green(color));
		if (g.length() == 1) {
			sb.append("0");
		}
		sb.append(g);
		String b = Integer.toHexString(Color.blue(color));
		if (b.length() == 1) {
			sb.append("0");
		}
		sb.append(b);
		return sb.toString();
	}

}
