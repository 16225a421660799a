/*
 * Calls MinimalClockWidgetRenderer.getBitmap directly: once with the stored resolution, and once
 * with every colour, width and length passed in alongside a byte budget. One test checks how the
 * resolution is chosen, one how the size is halved against the budget, and one that zero widths
 * and an unknown date position leave a bare background. draw() fixes every colour, so a single
 * non-black pixel shows that something other than the background was drawn.
 */
package com.cyvirix.minimalclock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MinimalClockWidgetRendererTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void theResolutionSettingSizesTheFaceAndAnUnknownOneFallsBackTo256() {
		context.getSharedPreferences("MinimalClock", Context.MODE_PRIVATE).edit().putInt("Resolution", 0).commit();
		// Resolution 0 gives 128 px; 9 has no size of its own and falls back to 256.
		assertEquals(128, MinimalClockWidgetRenderer.getBitmap(context).getWidth());
		context.getSharedPreferences("MinimalClock", Context.MODE_PRIVATE).edit().putInt("Resolution", 9).commit();
		assertEquals(256, MinimalClockWidgetRenderer.getBitmap(context).getWidth());
	}

	@Test
	public void theFaceIsHalvedUntilItFitsTheByteBudget() {
		// 1024 px needs 1024 * 1024 * 4 * 1.5 bytes: one byte less halves it once.
		assertEquals(512, draw(1024L * 1024 * 6 - 1, 1, 2, 3).getWidth());
		// A budget of exactly 6 MiB fits, so the 1024 px face is kept.
		assertEquals(1024, draw(1024L * 1024 * 6, 1, 2, 3).getWidth());
	}

	@Test
	public void zeroWidthsAndAnUnknownDatePositionLeaveOnlyTheBackground() {
		// Width 0 for every element and date position 4 leave nothing but the black background.
		assertTrue(onlyBlack(draw(Long.MAX_VALUE, 0, 4, 1)));
		// what they leave out shows otherwise
		assertFalse(onlyBlack(draw(Long.MAX_VALUE, 0, 2, 1)));
		// Each case restores one omitted element: date position 2 or width 1 brings white pixels
		// back.
		assertFalse(onlyBlack(draw(Long.MAX_VALUE, 1, 4, 1)));
	}

	/** A black face with white hands, marks, center, outline and date, every width the same. */
	private Bitmap draw(long maxBytes, int width, int textPosition, int resolution) {
		int white = Color.WHITE;
		// Black background, white for every drawn element, then the lengths and widths, the date
		// position, the resolution and no background image.
		return MinimalClockWidgetRenderer.getBitmap(context, maxBytes, Color.BLACK, white, white, white, white, white, white, white,
				50, width, 75, width, 16, width, 8, width, width, width, textPosition, resolution, (Bitmap) null);
	}

	private static boolean onlyBlack(Bitmap bitmap) {
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// The mask drops alpha, so only the colour channels decide whether a pixel counts
				// as black.
				if ((bitmap.getPixel(x, y) & 0xFFFFFF) != 0) {
					return false;
				}
			}
		}
		return true;
	}
}
