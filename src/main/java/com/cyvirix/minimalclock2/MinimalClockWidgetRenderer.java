/*
 * Renders the analog clock face into a Bitmap. getBitmap(Context) reads the style from the
 * "MinimalClock" preferences with defaults, takes a background image from the cached bg.png or
 * else the stored BackgroundURI, and derives a byte budget from the display size before calling
 * the full getBitmap. That method sizes the bitmap to the budget and draws, in order, the
 * background image, the background circle, the minute and hour marks, the weekday and day-of-month
 * text, the minute hand, the hour hand, the center dot and the outline, so later items cover
 * earlier ones. Lengths are percentages of the radius and widths are multiples of radius/100. The
 * Paint helpers build a fresh Paint on each call, and the point helpers turn clock positions into
 * canvas coordinates.
 */
package com.cyvirix.minimalclock2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

public class MinimalClockWidgetRenderer {

	private static final String TAG = MinimalClockWidgetRenderer.class.getName();
	
	/**
	 * Mutable canvas coordinate returned by the hand and mark geometry helpers.
	 */
	private static class Point {
		private float x;
		private float y;
		
		private Point() { }
		
		private Point(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public float getX() {
			return x;
		}

		public void setX(float x) {
			this.x = x;
		}

		public float getY() {
			return y;
		}

		public void setY(float y) {
			this.y = y;
		}
		
	}
	
	public static Paint getBackground(int backgroundColor, float scale) {
		Paint mBackground = new Paint();
		mBackground.setAntiAlias(true);
		mBackground.setColor(backgroundColor);
		mBackground.setStyle(Style.FILL);
		return mBackground;
	}
	
	/**
	 * Stroke width is the width scaled by radius/100; round caps give the hands rounded ends,
	 * while the mark paints below use butt caps so marks stop exactly at the rim.
	 */
	public static Paint getHours(int hoursColor, float scale, int width) {
		Paint mHours = new Paint();
		mHours.setAntiAlias(true);
		mHours.setColor(hoursColor);
		mHours.setStyle(Style.FILL_AND_STROKE);
		mHours.setStrokeCap(Cap.ROUND);
		mHours.setStrokeWidth(width * scale);
		return mHours;
	}
	
	public static Paint getMinutes(int minutesColor, float scale, int width) {
		Paint mMinutes = new Paint();
		mMinutes.setAntiAlias(true);
		mMinutes.setColor(minutesColor);
		mMinutes.setStyle(Style.FILL_AND_STROKE);
		mMinutes.setStrokeCap(Cap.ROUND);
		mMinutes.setStrokeWidth(width * scale);
		return mMinutes;
	}
	
	public static Paint getHourMarks(int hourMarksColor, float scale, int width) {
		Paint mHourMarks = new Paint();
		mHourMarks.setAntiAlias(true);
		mHourMarks.setColor(hourMarksColor);
		mHourMarks.setStyle(Style.FILL_AND_STROKE);
		mHourMarks.setStrokeCap(Cap.BUTT);
		mHourMarks.setStrokeWidth(width * scale);
		return mHourMarks;
	}
	
	public static Paint getMinuteMarks(int minuteMarksColor, float scale, int width) {
		Paint mMinuteMarks = new Paint();
		mMinuteMarks.setAntiAlias(true);
		mMinuteMarks.setColor(minuteMarksColor);
		mMinuteMarks.setStyle(Style.FILL_AND_STROKE);
		mMinuteMarks.setStrokeCap(Cap.BUTT);
		mMinuteMarks.setStrokeWidth(width * scale);
		return mMinuteMarks;
	}
	
	public static Paint getCenter(int centerColor, float scale) {
		Paint mCenter = new Paint();
		mCenter.setAntiAlias(true);
		mCenter.setColor(centerColor);
		mCenter.setStyle(Style.FILL);
		return mCenter;		
	}
	
	/**
	 * Text size is 16 units of radius/100, so a 256 pixel bitmap (scale 1.28) gives glyphs of
	 * about 20.5 pixels; centered alignment makes x the middle of each string.
	 */
	public static Paint getText(int textColor, float scale) {
		Paint mText = new Paint();
		mText.setAntiAlias(true);
		mText.setColor(textColor);
		mText.setTextSize(16 * scale);
		mText.setTextAlign(Align.CENTER);		
		return mText;
	}
	
	/**
	 * Stroke-only paint; getBitmap insets its circle by half the stroke so the whole line stays
	 * inside the bitmap.
	 */
	public static Paint getOutline(int outlineColor, float scale, int width) {
		Paint mOutline = new Paint();
		mOutline.setAntiAlias(true);
		mOutline.setColor(outlineColor);
		mOutline.setStyle(Style.STROKE);
		mOutline.setStrokeWidth(width * scale);		
		return mOutline;
	}		
	
	/**
	 * Draws the face for the current local time. Example with resolution 1 and a large budget:
	 * 256x256 pixels, radius 128, center (128,128) and scale 1.28, so hoursLength 50 gives a 64
	 * pixel hour hand and hoursWidth 3 gives a 3.84 pixel stroke.
	 */
	public static Bitmap getBitmap(Context context, long maxBytes, int backgroundColor, int hoursColor, int minutesColor, int hourMarksColor,			
			int minuteMarksColor, int centerColor, int textColor, int outlineColor, int hoursLength, int hoursWidth, int minutesLength,
			int minutesWidth, int hourMarksLength, int hourMarksWidth, int minuteMarksLength, int minuteMarksWidth,
			int centerWidth, int outlineWidth, int textPosition, int resolution, Bitmap backgroundImage) {		
								
		int[] dimensions = getDimensions(resolution);		
		int width = dimensions[0];
		int height = dimensions[1];
				
		// halve the size until the bitmap fits in the byte budget
		while (width * height * 4 * 1.5f > maxBytes) {
			// The budget allows 4 bytes per ARGB_8888 pixel plus half again, and each pass halves
			// both sides. Example: maxBytes 12,441,600 (a 1080x1920 display) with resolution 5
			// halves 4096 to 2048 to 1024, where 1024*1024*6 = 6,291,456 fits.
			width = width / 2;
			height = height / 2;
			Log.d(TAG, "calculated new dimensions (width = " + width + ", height = " + height + ")");
		}
			
		Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		}
		catch (Exception | OutOfMemoryError e) {
			// If allocation fails, it falls back to 256x256; a failure there propagates to the
			// caller.
			width = height = 256;
			bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		}
		
		Canvas canvas = new Canvas(bitmap);

		// The clock is the largest circle that fits the bitmap, and scale maps the 0 to 100 style
		// units onto it.
		float radius = Math.min(width, height) / 2f;
		float x = width / 2f;
		float y = height / 2f;
		float scale = radius / 100f;
		
		Calendar calendar = Calendar.getInstance();
		
		// HOUR is the 12-hour field, 0 to 11, which the hour-hand math treats as a fraction of 12.
		int hours = calendar.get(Calendar.HOUR);
		int minutes = calendar.get(Calendar.MINUTE);
		
		if (backgroundImage != null) {			
			// The image is centered on the face and drawn first, so the background circle painted
			// next covers it; with the default half-transparent background color it shows through.
			canvas.drawBitmap(backgroundImage, x - backgroundImage.getWidth() / 2, y - backgroundImage.getHeight() / 2, null);
		}
		
		canvas.drawCircle(x, y, radius, getBackground(backgroundColor, scale));			
		
		// Sixty steps, one per minute position; each minute mark starts minuteMarksLength percent
		// of the radius inside the rim and ends at the rim.
		for (int i = 0 ; i < 60 ; i++) {
			
			if (minuteMarksWidth > 0) {
				
				Point start = getMinutesStart(x, y, radius - (minuteMarksLength * radius / 100f), i);
				Point end = getMinutesEnd(x, y, radius, i);
				canvas.drawLine(start.getX(), start.getY(), end.getX(), end.getY(), getMinuteMarks(minuteMarksColor, scale, minuteMarksWidth));
			}
			
			// Every fifth step, 12 in all, also gets an hour mark, drawn after the minute mark so
			// it lies on top at those positions.
			if (i % 5 == 0) {
			
				if (hourMarksWidth > 0) {
					
					Point start = getMinutesStart(x, y, radius - (hourMarksLength * radius / 100f), i);
					Point end = getMinutesEnd(x, y, radius, i);
					canvas.drawLine(start.getX(), start.getY(), end.getX(), end.getY(), getHourMarks(hourMarksColor, scale, hourMarksWidth));
				}
			}
		}

		String dow = getDayOfWeek(calendar);
		String dom = getDayOfMonth(calendar);
		
		Paint textPaint = getText(textColor, scale);
		
		Rect textRectdow = new Rect();
        textPaint.getTextBounds(dow, 0, dow.length(), textRectdow);

		// The day-of-month height pushes the second line down, because drawText takes a baseline
		// y.
		Rect textRectdom = new Rect();
		textPaint.getTextBounds(dom, 0, dom.length(), textRectdom);
		
        // Position 0 centers the two lines half a radius above the middle, 1 to the left, 2 to the
        // right and 3 below; the weekday sits 2 units above that point and the day of month 2
        // units below plus its own height. Any other value draws no text.
        switch (textPosition) {
        case 0:
        	canvas.drawText(dow, x, y - radius / 2f - (2 * scale), textPaint);
        	canvas.drawText(dom, x, y - radius / 2f + (2 * scale) + textRectdom.height(), textPaint);
        	break;
        case 1:
        	canvas.drawText(dow, x - radius / 2f, y - (2 * scale), textPaint);
        	canvas.drawText(dom, x - radius / 2f, y + (2 * scale) + textRectdom.height(), textPaint);
        	break;
        case 2:
        	canvas.drawText(dow, x + radius / 2f, y - (2 * scale), textPaint);
        	canvas.drawText(dom, x + radius / 2f, y + (2 * scale) + textRectdom.height(), textPaint);
        	break;
        case 3:
        	canvas.drawText(dow, x, y + radius / 2f - (2 * scale), textPaint);
        	canvas.drawText(dom, x, y + radius / 2f + (2 * scale) + textRectdom.height(), textPaint);
        	break;
        }		
			
		if (minutesWidth > 0) {
			
			// The minute hand runs from the center (length 0) out to minutesLength percent of the
			// radius.
			Point start = getMinutesStart(x, y, 0, minutes);
			Point end = getMinutesEnd(x, y, minutesLength * radius / 100f, minutes);
			canvas.drawLine(start.getX(), start.getY(), end.getX(), end.getY(), getMinutes(minutesColor, scale, minutesWidth));
		}

		if (hoursWidth > 0) {

			// The start has length 0, so it is the center whatever the angle; the end angle
			// includes minutes, so the hour hand moves between hour positions.
			Point start = getHoursStart(x, y, 0, hours, minutes);
			Point end = getHoursEnd(x, y, hoursLength * radius / 100f, hours, minutes);
			canvas.drawLine(start.getX(), start.getY(), end.getX(), end.getY(), getHours(hoursColor, scale, hoursWidth));
		}
				
		if (centerWidth > 0) {
			// The dot radius is centerWidth units, which is 5.12 pixels for the default 4 at scale
			// 1.28.
			canvas.drawCircle(x, y, centerWidth * scale, getCenter(centerColor, scale));
		}
		
		if (outlineWidth > 0) {
			// The radius shrinks by half the stroke width because a stroke is centered on the
			// circle's path.
			canvas.drawCircle(x, y, radius - ((outlineWidth * scale) / 2), getOutline(outlineColor, scale, outlineWidth));
		}
				
		return bitmap;
	}
	
	private static Bitmap getBackgroundImage(Context context, int width, int height) {
		
		// Reads the image stored in the app's cache directory as bg.png, returning null when the
		// file is absent or cannot be decoded.
		File file = new File(context.getCacheDir(), "bg.png");
		
		if (!file.exists()) {
			return null;
		}
				
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
	
	/**
	 * Returns the image at bgURI fitted to the resolution, or null when there is none or it cannot
	 * be read.
	 */
	private static Bitmap getBackgroundImage(Context context, String bgURI, int resolution) {
		
		if (bgURI == null) {
			return null;
		}
		
		try {
			// Opened through the ContentResolver so content URIs can be read as well as file URIs.
			InputStream is = context.getContentResolver().openInputStream(Uri.parse(bgURI));
			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			int[] dimensions = getDimensions(resolution);
			// extractThumbnail scales and center-crops to exactly the resolution's size, so a
			// 3000x2000 photo at resolution 1 becomes a 256x256 square cut from its middle.
			return (image == null) ? null : ThumbnailUtils.extractThumbnail(image, dimensions[0], dimensions[1]);
		}
		catch (Exception e) {
			// Any read or decode failure, including a malformed URI, is logged and becomes no
			// background image.
			Log.e(TAG, "error reading background image " + bgURI + ": " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Same as the main getBitmap, but takes the background as a URI string that is loaded and
	 * fitted before drawing.
	 */
	public static Bitmap getBitmap(Context context, long maxBytes, int backgroundColor, int hoursColor, int minutesColor, int hourMarksColor,
			int minuteMarksColor, int centerColor, int textColor, int outlineColor, int hoursLength, int hoursWidth, int minutesLength,
			int minutesWidth, int hourMarksLength, int hourMarksWidth, int minuteMarksLength, int minuteMarksWidth,
			int centerWidth, int outlineWidth, int textPosition, int resolution, String bgURI) {
		
		return getBitmap(context, maxBytes, backgroundColor, hoursColor, minutesColor, hourMarksColor, minuteMarksColor, centerColor, textColor, outlineColor, hoursLength, hoursWidth, minutesLength, minutesWidth,
				hourMarksLength, hourMarksWidth, minuteMarksLength, minuteMarksWidth, centerWidth, outlineWidth, textPosition, resolution, getBackgroundImage(context, bgURI, resolution));
	}
	
	public static Bitmap getBitmap(Context context) {
		
		// Every key falls back to a default when unset: a half-transparent black background,
		// near-white hands, grey minute marks and text, text on the right, and resolution 1 (256
		// pixels).
		SharedPreferences sp = context.getSharedPreferences("MinimalClock", Context.MODE_PRIVATE);
		
		int backgroundColor = sp.getInt("Background", Color.argb(128, 0, 0, 0));
		int hoursColor = sp.getInt("Hours", Color.argb(255, 248, 248, 248));
		int minutesColor = sp.getInt("Minutes", Color.argb(255, 248, 248, 248));
		int hourMarksColor = sp.getInt("HourMarks", Color.argb(255, 248, 248, 248));
		int minuteMarksColor = sp.getInt("MinuteMarks", Color.argb(255, 128, 128, 128));
		int centerColor = sp.getInt("Center", Color.argb(255, 248, 248, 248));
		int textColor = sp.getInt("Text", Color.argb(255, 128, 128, 128));
		int outlineColor = sp.getInt("Outline", Color.argb(255, 248, 248, 248));
		int hoursLength = sp.getInt("HoursLength", 50);
		int hoursWidth = sp.getInt("HoursWidth", 3);
		int minutesLength = sp.getInt("MinutesLength", 75);
		int minutesWidth = sp.getInt("MinutesWidth", 2);
		int hourMarksLength = sp.getInt("HourMarksLength", 16);
		int hourMarksWidth = sp.getInt("HourMarksWidth", 1);
		int minuteMarksLength = sp.getInt("MinuteMarksLength", 8);
		int minuteMarksWidth = sp.getInt("MinuteMarksWidth", 1);
		int centerWidth = sp.getInt("CenterWidth", 4);
		int outlineWidth = sp.getInt("OutlineWidth", 1);		
		int textPosition = sp.getInt("TextPosition", 2);
		int resolution = sp.getInt("Resolution", 1);
		
		int[] dimensions = getDimensions(resolution);
		int maxWidth = dimensions[0];
		int maxHeight = dimensions[1];
		
		// The cached bg.png takes precedence; the stored URI is read only when that file is
		// missing or cannot be decoded.
		Bitmap backgroundImage = getBackgroundImage(context, maxWidth, maxHeight);
		if (backgroundImage == null) {
			// the later settings screen keeps its background as a document URI
			backgroundImage = getBackgroundImage(context, sp.getString("BackgroundURI", null), resolution);
		}
		
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		// The budget assumes about one and a half screens of ARGB_8888 pixels, so 1080x1920 gives
		// 12,441,600 bytes.
		long maxBytes = (long) (w * h * 4 * 1.5f);
		Log.d(TAG, "calculated max bytes " + maxBytes);
		
		return getBitmap(context, maxBytes, backgroundColor, hoursColor, minutesColor, hourMarksColor, minuteMarksColor, centerColor, textColor, outlineColor, hoursLength, hoursWidth, minutesLength, minutesWidth,
				hourMarksLength, hourMarksWidth, minuteMarksLength, minuteMarksWidth, centerWidth, outlineWidth, textPosition, resolution, backgroundImage);
	}
	
	/**
	 * Resolutions 0 to 5 pick square sides of 128, 256, 512, 1024, 2048 or 4096; any other value
	 * gives 256.
	 */
	public static int[] getDimensions(int resolution) {
		int width = 256;
		int height = 256;
		
		switch (resolution) {
		case 0:
			width = 128;
			height = 128;
			break;
		case 1:
			width = 256;
			height = 256;
			break;
		case 2:
			width = 512;
			height = 512;
			break;
		case 3:
			width = 1024;
			height = 1024;
			break;
		case 4:
			width = 2048;
			height = 2048;
			break;			
		case 5:
			width = 4096;
			height = 4096;
			break;
		}
		
		return new int[] {width, height};
	}
	
	/**
	 * Angles run clockwise from 12 o'clock: subtracting 90 degrees moves zero from 3 o'clock up to
	 * 12, and because y grows downward on a canvas, positive angles turn clockwise. Here only
	 * whole hours set the angle.
	 */
	private static Point getHoursStart(float x, float y, float length, int hours, int minutes) {
		
		Point point = new Point();		
		point.setX((float) (length * Math.cos(Math.toRadians((hours / 12.0f * 360) - 90))) + x);
		point.setY((float) (length * Math.sin(Math.toRadians((hours / 12.0f * 360) - 90))) + y);
		return point;
	}
	
	/**
	 * The angle is (hours*60+minutes)/720 of a turn, so 3:30 gives 210/720*360 = 105 degrees, and
	 * minus 90 gives 15, just past 3 o'clock.
	 */
	private static Point getHoursEnd(float x, float y, float length, int hours, int minutes) {
		
		Point point = new Point();		
		point.setX((float) (length * Math.cos(Math.toRadians(((hours * 60 + minutes) / 720.0f * 360) - 90))) + x);
		point.setY((float) (length * Math.sin(Math.toRadians(((hours * 60 + minutes) / 720.0f * 360) - 90))) + y);
		return point;
	}	
	
	/**
	 * A minute position out of 60: minute 15 gives 90 minus 90 = 0 degrees, pointing right, and
	 * minute 0 points straight up.
	 */
	private static Point getMinutesStart(float x, float y, float length, int minutes) {
		
		Point point = new Point();		
		point.setX((float) (length * Math.cos(Math.toRadians((minutes / 60.0f * 360) - 90))) + x);
		point.setY((float) (length * Math.sin(Math.toRadians((minutes / 60.0f * 360) - 90))) + y);
		return point;
	}
	
	/**
	 * Uses the same angle as getMinutesStart; callers pass different lengths to get the inner and
	 * outer ends of a line.
	 */
	private static Point getMinutesEnd(float x, float y, float length, int minutes) {
		
		Point point = new Point();		
		point.setX((float) (length * Math.cos(Math.toRadians((minutes / 60.0f * 360) - 90))) + x);
		point.setY((float) (length * Math.sin(Math.toRadians((minutes / 60.0f * 360) - 90))) + y);
		return point;
	}	
	
	private static String getDayOfWeek(Calendar calendar) {
		// Short localized weekday name in upper case, as drawn on the face.
		return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase();		
	}
	
	private static String getDayOfMonth(Calendar calendar) {
		StringBuilder builder = new StringBuilder();
		final int dom = calendar.get(Calendar.DAY_OF_MONTH);
		// Pads to two digits, so the 7th becomes "07".
		if (dom < 10) {
			builder.append("0");
		}		
		builder.append(dom);
		return builder.toString();
	}	
}
