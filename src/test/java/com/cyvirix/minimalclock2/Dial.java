package com.cyvirix.minimalclock2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.Calendar;

/**
 * Reads a drawn face: the pixel at an angle (clockwise from 12 o'clock) and a fraction of the
 * radius, and the angles of the hands now.
 */
final class Dial {

	static int pixel(Bitmap bitmap, double degrees, double fraction) {
		double radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2.0;
		double x = bitmap.getWidth() / 2.0 + fraction * radius * Math.sin(Math.toRadians(degrees));
		double y = bitmap.getHeight() / 2.0 - fraction * radius * Math.cos(Math.toRadians(degrees));
		return bitmap.getPixel((int) x, (int) y);
	}

	static double hourDegrees() {
		Calendar calendar = Calendar.getInstance();
		return (calendar.get(Calendar.HOUR) * 60 + calendar.get(Calendar.MINUTE)) / 2.0;
	}

	static double minuteDegrees() {
		return Calendar.getInstance().get(Calendar.MINUTE) * 6.0;
	}

	/** An angle 30° or more from both hands, and not 3 o'clock, where the date stands by default. */
	static double freeDegrees() {
		for (double degrees = 0; ; degrees += 45) {
			if (degrees != 90 && apart(degrees, hourDegrees()) && apart(degrees, minuteDegrees())) {
				return degrees;
			}
		}
	}

	private static boolean apart(double a, double b) {
		double d = Math.abs(a - b) % 360;
		return Math.min(d, 360 - d) >= 30;
	}

	static Bitmap shown(ImageView imageView) {
		return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
	}
}
