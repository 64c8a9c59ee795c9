package com.lorsanor.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the picture to crop with the crop square (the largest centred square) framed on it.
 * getSubsetBitmap cuts that square out of the shown bitmap; rotate shows a turned copy.
 */
public class CropAvatarView extends ImageView {

	private final Paint framePaint = new Paint();

	public CropAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.parseColor("#FFFFFF"));
		framePaint.setStrokeWidth(3);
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
		return Bitmap.createBitmap(bm, (w - side) / 2, (h - side) / 2, side, side);
	}

	/**
	 * Shows bm turned clockwise by degrees (a multiple of 90; negative turns anticlockwise).
	 */
	public void rotate(Bitmap bm, int degrees) {
		Matrix matrix = new Matrix();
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

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// where the picture is drawn, then the centred square inside it
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getImageMatrix().mapRect(r);
		r.offset(getPaddingLeft(), getPaddingTop());
		float side = Math.min(r.width(), r.height());
		float left = r.centerX() - side / 2, top = r.centerY() - side / 2;
		canvas.drawRect(left, top, left + side, top + side, framePaint);
	}
}
