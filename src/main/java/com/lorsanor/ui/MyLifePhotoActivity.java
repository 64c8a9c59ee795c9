/*
 * Lets the user replace their avatar and add photos to their album, each through a spinner
 * offering a gallery pick or a camera shot. Results come back through onActivityResult, keyed by
 * request code. Avatar choices pass through CropAvatarActivity, and the cropped temp file is then
 * shown; album choices are uploaded by UploadPhotoThread. The album list is loaded on a worker
 * thread by queryAlbum and delivered to the main-thread handler, which builds the grid adapter.
 * queryAlbum runs again after each upload and whenever AlbumActivity returns RESULT_OK. The avatar
 * image is fetched by AvatarThread and applied through MyHandler.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.Photo;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.PhotoNet;
import com.lorsanor.net.SocketHttpHelper;
import com.lorsanor.service.PhotoService;
import com.lorsanor.ui.adapter.AlbumAdapter;
import com.lorsanor.ui.fragment.MoreFragment;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FormFile;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.PhotoUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人照片
 *
 */
@SuppressLint("HandlerLeak")
public class MyLifePhotoActivity extends BaseActivity {
	private static final String TAG = "MyLifePhotoActivity";
	private Button btnBack;
	ImageView ivAvatar;
	GridView gvAlbum;
	Spinner spAvatar;
	Spinner spAlbum;
	ArrayAdapter<String> adapterAvatar;
	ArrayAdapter<String> adapterAlbum;
	AlbumAdapter albumAdapter;
	/**
	 * Written by the worker thread in queryAlbum; the grid is fed from the message object, not
	 * from this field. The parameter named data in onActivityResult shadows it.
	 */
	List<Photo> data;

	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8032:
				final List<Photo> shown = (List<Photo>) msg.obj;
				// A new adapter and a new click listener are installed on every album load, so
				// each refresh replaces the grid contents rather than updating them.
				albumAdapter = new AlbumAdapter(getApplicationContext(),
						shown, gvAlbum);
				albumAdapter.setFirstEnter(true);
				gvAlbum.setAdapter(albumAdapter);

				gvAlbum.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Photo p = (Photo) parent.getItemAtPosition(position);
						// The trailing empty Photo that queryAlbum appends has no URL. Tapping it
						// therefore opens the album spinner's picker instead of the viewer.
						if (TextUtils.isEmpty(p.getUrl())) {
							// Position 2 has no case in the album listener. Resetting to it before
							// opening the dropdown makes a later choice of 0 or 1 a change, so
							// onItemSelected fires even when the same option was picked last time.
							spAlbum.setSelection(2, true);
							spAlbum.performClick();
						} else {
							Intent intent = new Intent(MyLifePhotoActivity.this,
									AlbumActivity.class);
							// This reads the list the grid shows, which `position` indexes,
							// placeholder included.
							intent.putStringArrayListExtra("data", Photo
									.getUrls(shown));
							intent.putExtra("index", position);
							intent.putExtra("self", 1);
							startActivityForResult(
									intent,
									2117);
						}
					}
				});

				break;
			default:
				break;
			}
		}
	};

	OnClickListener avatarClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Uses the same reset-then-open pattern as the empty album cell, but on the avatar
			// spinner, whose listener handles the choice.
			spAvatar.setSelection(2, true);
			spAvatar.performClick();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_life_photo);
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);

		btnBack = (Button) findViewById(R.id.live_photo_btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ivAvatar = (ImageView) findViewById(R.id.live_photo_iv_avatar);
		ivAvatar.setOnClickListener(avatarClick);
		setAvatar();

		gvAlbum = (GridView) findViewById(R.id.my_life_photo_gv_album);
		queryAlbum();

		spAvatar = (Spinner) findViewById(R.id.live_photo_sp_avatar);
		adapterAvatar = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.avatar_value));
		adapterAvatar
				.setDropDownViewResource(R.layout.spinner_item_avatar);
		spAvatar.setAdapter(adapterAvatar);
		// Position 2 has no case in the listener below, so this starting selection launches
		// nothing.
		spAvatar.setSelection(2, true);
		spAvatar.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 picks from the gallery with request 2112. Position 1 opens the camera
				// with request 2110. Any other position does nothing.
				switch (position) {
				case 0:
					Intent picture = new Intent(Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(picture,
							2112);
					break;
				case 1:
					// The temp directory is created first because the camera is asked to write its
					// output file inside it.
					File tmpDir = new File(Global
							.getInstance(MyLifePhotoActivity.this).getTmpDir());
					if (!tmpDir.exists()) {
						tmpDir.mkdirs();
					}
					Intent intent = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					// The path is plain concatenation with no separator added.
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(Global.getInstance(
									MyLifePhotoActivity.this).getTmpDir()
									+ Constant.CROP_AVATAR_NAME)));
					startActivityForResult(intent,
							2110);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spAlbum = (Spinner) findViewById(R.id.live_photo_sp_album);
		adapterAlbum = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.avatar_value));
		adapterAlbum
				.setDropDownViewResource(R.layout.spinner_item_photo);
		spAlbum.setAdapter(adapterAlbum);
		spAlbum.setSelection(2, true);
		spAlbum.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Mirrors the avatar spinner but uses request codes 2114 (gallery) and 2115
				// (camera, output TMP_PHOTO_NAME). Their results are uploaded rather than cropped.
				switch (position) {
				case 0:
					Intent picture = new Intent(Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(picture,
							2114);
					break;
				case 1:
					File tmpDir = new File(Global
							.getInstance(MyLifePhotoActivity.this)
							.getTmpDir());
					if (!tmpDir.exists()) {
						tmpDir.mkdirs();
					}
					Intent intent = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Global
							.getInstance(MyLifePhotoActivity.this)
							.getTmpDir()
							+ Constant.TMP_PHOTO_NAME)));
					startActivityForResult(intent,
							2115);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Fetches the album on a new thread and posts the list to handler as what 8032. A null result
	 * becomes an empty list, so a user with no photos still gets a one-cell grid holding only the
	 * add cell. If anything throws, the trace is printed, no message is sent, and the grid keeps
	 * what it showed.
	 */
	private void queryAlbum() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					data = new PhotoService(MyLifePhotoActivity.this)
							.getAlbum(MyProfile.userId,
									1);
					if (data == null) {
						data = new ArrayList<Photo>();
					}
					// trailing empty item acts as the "add photo" cell
					data.add(new Photo());
					handler.sendMessage(handler.obtainMessage(
							8032, data));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * With no avatar URL, a default drawable is set as the background: female only when sex is
	 * exactly 0, male for any other value or null. With a URL, AvatarThread downloads the image. A
	 * null profile leaves the view unchanged.
	 */
	void setAvatar() {
		UserInfo myProfile = MyProfile.getProfile(this);
		if (myProfile != null) {
			String avatarUrl = myProfile.getAvatar();
			if (TextUtils.isEmpty(avatarUrl)) {
				Integer gender = myProfile.getSex();
				if (gender != null && gender.intValue() == 0) {
					ivAvatar.setBackgroundResource(R.drawable.av_female);
				} else {
					ivAvatar.setBackgroundResource(R.drawable.av_male);
				}
			} else {
				// MyHandler is constructed on the thread calling setAvatar, which is onCreate's
				// thread here, so the downloaded image is applied on that thread.
				new AvatarThread(avatarUrl, new MyHandler()).start();
			}
		}
	}

	/**
	 * 接收activity返回的结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK, and unknown request codes, fall through every branch and
		// are ignored.
		super.onActivityResult(requestCode, resultCode, data);
		// 同摄像头拍照返回的结果
		if (2110 == requestCode
				&& resultCode == RESULT_OK) {
			// The camera was asked to write to CROP_AVATAR_NAME in the temp directory. No
			// picturePath extra is passed, unlike the gallery branch.
			Intent intent = new Intent(MyLifePhotoActivity.this,
					CropAvatarActivity.class);
			startActivityForResult(intent,
					2111);
		}
		// 从相册中选择照片返回的结果
		else if (2112 == requestCode
				&& resultCode == RESULT_OK) {
			String picturePath = "";
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			ContentResolver cr = getContentResolver();
			// If the Uri is null, the lookup is skipped and the crop screen still starts, with
			// picturePath left at its initial value.
			if (selectedImage != null && filePathColumn != null && cr != null) {
				Cursor cursor = cr.query(selectedImage, filePathColumn, null,
						null, null);
				if (cursor == null) {
					return;
				}
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				// The result is null when the cursor is empty or lacks the DATA column. The method
				// then returns without starting the crop screen.
				picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
				cursor.close();
				if (picturePath == null) {
					return;
				}
			}

			Intent intent = new Intent(MyLifePhotoActivity.this,
					CropAvatarActivity.class);
			intent.putExtra("picturePath", picturePath);
			startActivityForResult(intent,
					2111);
		}

		// 裁剪图片，并加载到页面
		else if (2111 == requestCode
				&& resultCode == RESULT_OK) {
			Bitmap bitmap = null;
			// Reads the TMP_AVATAR_NAME file in the temp directory. If it cannot be opened, or
			// decodeStream returns null, bitmap stays null and setImageBitmap(null) clears the
			// avatar image.
			String path = Global.getInstance(MyLifePhotoActivity.this)
					.getTmpDir() + Constant.TMP_AVATAR_NAME;
			try {
				FileInputStream fis = new FileInputStream(path);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (Exception e) {
				Logger.e(TAG, "tmp avatar not found.", e);
			}
			ivAvatar.setImageBitmap(bitmap);
		}

		// 相机拍的照片，准备上传到照片墙
		else if (2115 == requestCode
				&& resultCode == RESULT_OK) {
			String picturePath = Global.getInstance(this).getTmpDir()
					+ Constant.TMP_PHOTO_NAME;
			new UploadPhotoThread(this, picturePath).start();
		}
		// 从相册选择的照片，准备上传到照片墙
		else if (2114 == requestCode
				&& resultCode == RESULT_OK) {
			Uri uri = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			ContentResolver cr = getContentResolver();
			// Unlike the avatar gallery branch, a null Uri here means nothing is uploaded.
			if (uri != null && filePathColumn != null && cr != null) {
				Cursor cursor = cr.query(uri, filePathColumn, null, null, null);
				if (cursor == null) {
					return;
				}
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
				cursor.close();
				if (picturePath == null) {
					return;
				}
				new UploadPhotoThread(this, picturePath).start();
			}
		}

		// 照片墙返回的结果
		else if (2117 == requestCode
				&& resultCode == RESULT_OK) {
			// Reloads the album after AlbumActivity returns RESULT_OK, so the grid reflects
			// changes made there.
			queryAlbum();
		}
	}

	@Override
	public void onBackPressed() {
		back();
		super.onBackPressed();
	}

	/**
	 * Sends what 8073 to MoreFragment's static handler when it is set. Then it returns RESULT_OK
	 * with the starting intent and finishes.
	 */
	void back() {
		Handler moreHandler = MoreFragment.handler;
		if (moreHandler != null) {
			Message msg = new Message();
			msg.what = 8073;
			moreHandler.sendMessage(msg);
		}
		Intent intent = getIntent();
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Runs one upload off the main thread: it builds the user_id form field, passes path to
	 * PhotoUtils.compImage, posts the temp photo file, then reloads the album.
	 */
	class UploadPhotoThread extends Thread {
		Context c;
		private String path = "";

		public UploadPhotoThread(Context c, String path) {
			this.c = c;
			this.path = path;
		}

		@Override
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			int userId = MyProfile.userId;
			// A MyProfile.userId of 0 falls back to the stored profile's id. With no stored
			// profile, user_id is sent as "0".
			if (userId == 0) {
				UserInfo userInfo = MyProfile.getProfile(c);
				if (userInfo != null) {
					userId = userInfo.getUserId();
				}
			}
			params.put("user_id", String.valueOf(userId));
			try {
				// Only compImage receives path. The file posted is always the temp TMP_PHOTO_NAME
				// file, whichever path was given.
				PhotoUtils.compImage(MyLifePhotoActivity.this, path);
				String tmpPath = Global.getInstance(MyLifePhotoActivity.this)
						.getTmpDir() + Constant.TMP_PHOTO_NAME;
				FormFile file = new FormFile(new File(tmpPath), "data",
						"image/jpeg");
				// queryAlbum runs only when compImage and post both return without throwing.
				// Otherwise the failure is logged and the grid is left as it was.
				SocketHttpHelper.post(Constant.URL_UPLOAD_PHOTO, params, file);
				queryAlbum();
			} catch (Exception e) {
				Logger.e(TAG, "upload photo failed.", e);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and resume here pair with page end and pause in onPause, under the same page
		// name.
		MobclickAgent.onPageStart("MyLifePhotoActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyLifePhotoActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * Fetches the avatar through PhotoNet.getImage and always posts what 8031 to the given
	 * handler. The Uri is null when the fetch throws.
	 */
	class AvatarThread extends Thread {
		private String avatarUrl;
		private MyHandler handler;

		public AvatarThread(String avatarUrl, MyHandler handler) {
			this.avatarUrl = avatarUrl;
			this.handler = handler;
		}

		@Override
		public void run() {
			super.run();
			Uri uri = null;
			try {
				uri = PhotoNet.getImage(MyLifePhotoActivity.this, avatarUrl);
			} catch (Exception e) {
				Logger.e(TAG, "avatar get failed.", e);
			}
			Message msg = handler.obtainMessage(
					8031, uri);
			handler.sendMessage(msg);
		}
	}

	@SuppressLint("HandlerLeak")
	private final class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object obj = msg.obj;
			switch (what) {
			case 8031:
				// A null Uri, from a failed fetch, leaves the image view as it is.
				if (obj != null) {
					Uri uri = (Uri) obj;
					ivAvatar.setImageURI(uri);
				}
				break;
			}
		}
	}
}
