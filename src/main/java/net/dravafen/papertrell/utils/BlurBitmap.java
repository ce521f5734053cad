/*
 * Blurs a bitmap by averaging each pixel with its neighbours within radius, first along rows and
 * then along columns, and runs that pair twice. The result is a new ARGB_8888 bitmap.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurred copies of bitmaps (two box-blur passes each way). A null bitmap gives null.
 */
public class BlurBitmap {

	/**
	 * The context is not used.
	 */
	public static Bitmap fastblur(Bitmap source, int radius, Context context) {
		return fastblur(source, radius, false);
	}

	/**
	 * With recycleSource the source bitmap is recycled once the copy is made.
	 */
	public static Bitmap fastblur(Bitmap source, int radius, boolean recycleSource) {
		if (source == null) {
			return null;
		}
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		// A radius of 0 or less skips blurring, so the result is an unblurred ARGB_8888 copy.
		if (radius > 0) {
			int[] temp = new int[w * h];
			// Each pass blurs rows from pixels into temp, then columns back into pixels, so the
			// final result ends up in pixels.
			for (int pass = 0; pass < 2; pass++) {
				boxBlur(pixels, temp, w, h, radius, true);
				boxBlur(temp, pixels, w, h, radius, false);
			}
		}
		Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		if (recycleSource) {
			source.recycle();
		}
		return blurred;
	}

	private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
		int lines = horizontal ? h : w;
		int length = horizontal ? w : h;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, count = 0;
				// The window is clipped at the edges, and count divides by the pixels actually
				// summed: radius 2 averages 3 pixels at i = 0 and 5 in mid-line.
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
					int p = horizontal ? in[line * w + k] : in[k * w + line];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					count++;
				}
				// Each channel is averaged on its own and packed again; an average of bytes stays
				// within 0..255, so no shift spills into the next channel.
				out[horizontal ? line * w + i : i * w + line] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
			}
		}
	}
}
