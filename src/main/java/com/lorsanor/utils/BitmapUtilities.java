/*
 * Scales bitmaps down to fit a box without changing their shape.
 */
package com.lorsanor.utils;

import android.graphics.Bitmap;

public class BitmapUtilities {

	/**
	 * The bitmap scaled to fit inside width x height, keeping its aspect ratio. It is never
	 * enlarged; one that already fits is returned as it is.
	 */
	public static Bitmap getBitmapThumbnail(Bitmap bitmap, int width, int height) {
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		// Example: 400 x 300 into 200 x 200 gives scale min(0.5, 0.67) = 0.5, so the result is 200
		// x 150.
		float scale = Math.min((float) width / srcWidth, (float) height / srcHeight);
		if (scale >= 1f) {
			return bitmap;
		}
		// The max with 1 keeps a very thin bitmap from rounding to a zero side, which
		// createScaledBitmap rejects.
		int dstWidth = Math.max(1, Math.round(srcWidth * scale));
		int dstHeight = Math.max(1, Math.round(srcHeight * scale));
		return Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
	}

}
