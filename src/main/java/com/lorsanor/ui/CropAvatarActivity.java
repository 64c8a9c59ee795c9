/*
 * Lets the user crop and rotate an avatar picture, then saves and uploads the result. The picture
 * comes from the "picturePath" extra, or from an avatar file in the temp directory when that extra
 * is missing or empty. It is decoded once into a downsampled `source`, and a screen-fitted
 * thumbnail of it is shown in the crop view. The rotate buttons change `quarterTurns` and redraw
 * from `source`. OK takes the view's selected region, writes it as JPEG to a temp file, starts a
 * background upload of that file, and finishes the screen with RESULT_OK.
 */
package com.lorsanor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.net.SocketHttpHelper;
import com.lorsanor.ui.view.CropAvatarView;
import com.lorsanor.utils.BitmapUtilities;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FormFile;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.PhotoUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CropAvatarActivity extends BaseActivity {
	static final String TAG = "CropAvatarActivity";
	Button btnLeftRotate, btnRightRotate, btnOk;
	LinearLayout llTop;
	RelativeLayout rlBottom;
	CropAvatarView image;
	/**
	 * Full decoded picture that every thumbnail is built from; it stays null when decoding fails,
	 * and rotate() then does nothing.
	 */
	Bitmap source = null;

	/**
	 * Net rotation in quarter turns, negative for left; it is not wrapped, so two left clicks give
	 * -2, which rotate() turns into -180 degrees.
	 */
	int quarterTurns = 0;

	View.OnClickListener clickLeft = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			quarterTurns--;
			rotate();
		}
	};
	View.OnClickListener clickRight = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			quarterTurns++;
			rotate();
		}
	};

	View.OnClickListener clickOk = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bitmap newSource = image.getSubsetBitmap();
			// With no selection the screen stays open and nothing is written or uploaded.
			if (newSource == null) {
				return;
			}
			// Resizes the view to the cropped bitmap's pixel size.
			ViewGroup.LayoutParams ps = image.getLayoutParams();
			ps.height = newSource.getHeight();
			ps.width = newSource.getWidth();
			image.setLayoutParams(ps);

			FileOutputStream fos = null;
			try {
				File dir = new File(Global.getInstance(CropAvatarActivity.this).getTmpDir());
				if (!dir.exists()) {
					dir.mkdirs();
				}
				fos = new FileOutputStream(Global.getInstance(CropAvatarActivity.this).getTmpDir() + "/" + Constant.TMP_AVATAR_NAME);

				// Quality 50 JPEG goes to the same path the upload thread is given on the next
				// line.
				newSource.compress(Bitmap.CompressFormat.JPEG, 50, fos);

				UploadAvatarThread thread = new UploadAvatarThread(CropAvatarActivity.this, Global.getInstance(CropAvatarActivity.this).getTmpDir() + "/"
						+ Constant.TMP_AVATAR_NAME);
				thread.start();
			} catch (FileNotFoundException e) {
				Logger.e(TAG, "crop avatar failed.", e);
			} finally {
				try {
					if (fos != null) {
						fos.flush();
						fos.close();
					}
				} catch (IOException e) {
					Logger.e(TAG, "crop avatar failed.", e);
				} finally {
					// Runs in the finally block, so the screen finishes with RESULT_OK even when
					// the file could not be opened and no upload was started; a started thread
					// keeps running after finish.
					back();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_avatar);

		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);

		btnLeftRotate = (Button) findViewById(R.id.crop_avatar_btn_left_rotate);
		btnRightRotate = (Button) findViewById(R.id.crop_avatar_btn_right_rotate);
		btnOk = (Button) findViewById(R.id.crop_avatar_btn_ok);
		image = (CropAvatarView) findViewById(R.id.crop_avatar_img_view);

		btnLeftRotate.setOnClickListener(clickLeft);
		btnRightRotate.setOnClickListener(clickRight);
		btnOk.setOnClickListener(clickOk);

		// Runs after `image` is bound, because init() puts the first thumbnail into it.
		init();
	}

	/**
	 * Builds a fresh thumbnail from `source` on each call and hands the view an absolute angle, so
	 * repeated clicks do not stack rotations or lose quality.
	 */
	void rotate() {
		if (source == null) {
			return;
		}
		int bmWidth = source.getWidth(), bmHeight = source.getHeight();

		// Caps the thumbnail bounds at display width minus 80 px and display height minus 300 px;
		// for a 2000x1500 source on a 1080x1920 display the bounds become 1000x1500.
		if (bmWidth > Constant.getDispWidth(this) - 80) {
			bmWidth = Constant.getDispWidth(this) - 80;
		}

		if (bmHeight > Constant.getDispHeight(this) - 300) {
			bmHeight = Constant.getDispHeight(this) - 300;
		}
		Bitmap thumbnail = BitmapUtilities.getBitmapThumbnail(source, bmWidth, bmHeight);

		image.rotate(thumbnail, quarterTurns * 90);
	}

	private void init() {
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// A missing bundle or key gives an empty path, which selects the existing-avatar branch.
		String picturePath = b == null ? "" : b.getString("picturePath");
		if (TextUtils.isEmpty(picturePath)) {
			// crop exist avatar
			try {
				String tmpPath = Global.getInstance(this).getTmpDir() + Constant.CROP_AVATAR_NAME;

				// 图片质量优化
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A bounds-only decode fills in outWidth/outHeight without allocating pixels, so
				// computeSampleSize can choose inSampleSize before the real decode.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(tmpPath, opts);

				opts.inSampleSize = PhotoUtils.computeSampleSize(opts, -1, 96 * 1000);
				opts.inJustDecodeBounds = false;

				source = BitmapFactory.decodeFile(tmpPath, opts);
			} catch (Exception e) {
				// On failure `source` stays null and no image is shown.
				Logger.e(TAG, "file not found.", e);
			}
		} else {
			// crop new avatar
			try {
				// 图片质量优化
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picturePath, opts);

				opts.inSampleSize = PhotoUtils.computeSampleSize(opts, -1, 96 * 1000);
				opts.inJustDecodeBounds = false;

				source = BitmapFactory.decodeFile(picturePath, opts);
			} catch (Exception e) {
				Logger.e(TAG, "load album fail.", e);
			}
		}

		if (source != null) {
			int bmWidth = source.getWidth(), bmHeight = source.getHeight();

			if (bmWidth > Constant.getDispWidth(this) - 80) {
				bmWidth = Constant.getDispWidth(this) - 80;
			}

			if (bmHeight > Constant.getDispHeight(this) - 300) {
				bmHeight = Constant.getDispHeight(this) - 300;
			}
			Bitmap thumbnail = BitmapUtilities.getBitmapThumbnail(source, bmWidth, bmHeight);
			image.setImageBitmap(thumbnail);
		}
	}

	/**
	 * Background upload of the saved JPEG; it runs off the UI thread because the HTTP post blocks.
	 */
	class UploadAvatarThread extends Thread {
		private String path = "";
		Context context;

		public UploadAvatarThread(Context ctx, String avatarPath) {
			super();
			context = ctx;
			path = avatarPath;
		}

		@Override
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			int userId = MyProfile.userId;
			// When the static id is 0 it is read from the stored profile; if that is also missing,
			// "0" is sent.
			if (userId == 0) {
				UserInfo u = MyProfile.getProfile(context);
				if (u != null) {
					userId = u.getUserId();
				}
			}
			params.put("user_id", String.valueOf(userId));

			FormFile file = new FormFile(new File(path), "data", "image/jpeg");
			try {
				SocketHttpHelper.post(Constant.URL_UPLOAD_AVATAR, params, file);
				// The profile refresh runs only when the post returns without throwing; any
				// failure is logged and nothing else.
				ProfileNet.refreshProfile(getApplicationContext());
			} catch (Exception e) {
				Logger.e(TAG, "upload avtar failed.", e);
			}
		}
	}

	/**
	 * Hands back the launching intent unchanged as the result data.
	 */
	protected void back() {
		Intent intent = getIntent();
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
}
