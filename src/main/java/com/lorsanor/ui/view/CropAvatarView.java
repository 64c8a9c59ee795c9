/*
 * An ImageView that holds the avatar being cropped; both operations work on bitmap pixels, not on
 * the view's scaled display. rotate replaces the shown image through setImageBitmap, and the
 * BitmapDrawable that setImageBitmap creates is what getSubsetBitmap later reads back.
 */
package com.lorsanor.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the picture to crop. getSubsetBitmap cuts the crop square (the largest centred square)
 * out of the shown bitmap; rotate shows a turned copy.
 */
public class CropAvatarView extends ImageView {

	public CropAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The centred square of the shown bitmap, as wide as its shorter side; null when no bitmap is
	 * shown.
	 */
	public Bitmap getSubsetBitmap() {
		Bitmap bm = getShownBitmap();
		if (bm == null) {
			return null;
		}
		int w = bm.getWidth(), h = bm.getHeight();
		int side = Math.min(w, h);
		// Example: an 800 x 600 bitmap gives a 600 x 600 square starting at x 100, y 0.
		return Bitmap.createBitmap(bm, (w - side) / 2, (h - side) / 2, side, side);
	}

	/**
	 * Shows bm turned clockwise by degrees (a multiple of 90; negative turns anticlockwise).
	 */
	public void rotate(Bitmap bm, int degrees) {
		Matrix matrix = new Matrix();
		// Example: 450 becomes 90, while -90 stays -90 and postRotate turns it anticlockwise; the
		// filter flag smooths the turned pixels, and a 90 degree turn swaps width and height.
		matrix.postRotate(degrees % 360);
		Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		setImageBitmap(rotated);
	}

	private Bitmap getShownBitmap() {
		Drawable d = getDrawable();
		if (d instanceof BitmapDrawable) {
			return ((BitmapDrawable) d).getBitmap();
		}
		return null;
	}
}
