/*
 * Shrinks photos for upload. compImage decodes a file using a sample from computeSampleSize, while
 * saveBitmap takes an existing bitmap. Both go through write, which JPEG-compresses into the one
 * tmp photo path, so each save replaces the previous one.
 */
package com.lorsanor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sampling and compressing photos into the tmp photo file (Global tmp dir + TMP_PHOTO_NAME) that
 * the uploads send.
 */
public class PhotoUtils {

	static final String TAG = "PhotoUtils";

	/** A life photo is decoded to at most about this many pixels before it is compressed. */
	private static final int MAX_PIXELS = 1024 * 1024;
	private static final int JPEG_QUALITY = 80;

	/**
	 * The inSampleSize for decoding an image whose bounds are in options: a power of two when the
	 * sample is at most 8, otherwise a multiple of 8. It brings the pixel count under
	 * maxNumOfPixels (-1 for no limit); every caller passes -1 for minSideLength, which is not used.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength,
			int maxNumOfPixels) {
		// Example: a 4000 x 3000 photo has 12,000,000 pixels, 11.4 times the limit; the square
		// root gives 3.4, ceil gives 4, and 4 is already a power of two. A 10000 x 10000 photo
		// gives 10, which is rounded up to 16.
		int initialSize = (maxNumOfPixels == -1) ? 1
				: (int) Math.ceil(Math.sqrt((double) options.outWidth * options.outHeight / maxNumOfPixels));
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * Decodes the photo at srcPath sampled down and writes it as a JPEG into the tmp photo file. srcPath may be that file itself. Throws when the photo
	 * cannot be decoded or written.
	 */
	public static void compImage(Context context, String srcPath) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		opts.inSampleSize = computeSampleSize(opts, -1, MAX_PIXELS);
		opts.inJustDecodeBounds = false;

		// Decoding finishes before write opens and truncates the target, which is why the source
		// can be the tmp photo file itself.
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
		if (bitmap == null) {
			throw new IOException("cannot decode " + srcPath);
		}
		write(context, bitmap);
	}

	/**
	 * Writes the bitmap as a JPEG into the tmp photo file; recycle frees the bitmap afterwards.
	 * A null bitmap writes nothing, and a failure is logged.
	 */
	public static void saveBitmap(Context context, Bitmap bitmap, boolean recycle) {
		if (bitmap == null) {
			return;
		}
		try {
			write(context, bitmap);
		} catch (IOException e) {
			Logger.e(TAG, "save bitmap fail.", e);
		}
		if (recycle) {
			// Recycling comes after the write and happens even when the write failed.
			bitmap.recycle();
		}
	}

	private static void write(Context context, Bitmap bitmap) throws IOException {
		String path = Global.getInstance(context).getTmpDir() + Constant.TMP_PHOTO_NAME;
		FileOutputStream fos = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
			fos.flush();
		} finally {
			fos.close();
		}
	}

}
