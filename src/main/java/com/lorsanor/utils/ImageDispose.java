/*
 * Photo helpers for display: reading the EXIF turn, decoding with a power-of-two sample, and
 * turning a bitmap. readPictureDegree returns angles in the same clockwise sense that
 * rotaingImageView takes.
 */
package com.lorsanor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reading a photo file for display: its EXIF rotation, a sampled-down decode, and rotating.
 */
public class ImageDispose {

	static final String TAG = "ImageDispose";

	/** The longer side of a decoded image is brought down to about this many pixels. */
	private static final int MAX_SIDE = 800;

	/**
	 * The clockwise rotation (0, 90, 180 or 270) recorded in the photo's EXIF orientation; 0 when
	 * there is none or the file cannot be read.
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Flipped and transposed orientations fall through and count as 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			Logger.e(TAG, "read exif fail.", e);
		}
		return degree;
	}

	/**
	 * Decodes the image file sampled down by a power of two until its longer side is at most
	 * about 800 pixels. Null when the file cannot be decoded.
	 */
	public static Bitmap getimage(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// The bounds-only pass reads the image size without allocating pixels.
		BitmapFactory.decodeFile(path, opts);

		int side = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		// Example: a 4000 x 3000 image gives side 4000; 4000, 2000 and 1000 all exceed 800, so the
		// sample ends at 8 and the image decodes to 500 x 375.
		while (side / sample > MAX_SIDE) {
			sample *= 2;
		}

		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * A copy of the bitmap rotated clockwise by angle degrees.
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		// A 90 or 270 degree turn gives a bitmap with its width and height swapped.
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

}
