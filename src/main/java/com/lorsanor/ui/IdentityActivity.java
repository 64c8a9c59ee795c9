/*
 * Lets the user pick an ID photo from the gallery or the camera, shows it as a preview, and
 * uploads it on a background thread. A tap on the preview opens a spinner. Its first two positions
 * launch the gallery (request 2114) or the camera (request 2115). onActivityResult decodes the
 * chosen image, rotates it by the degree ImageDispose reads from the file, saves it through
 * PhotoUtils and displays it. Submit starts UploadIdentityThread, which posts the temp photo file
 * and reports back through handler; handler updates the stored profile on success and then closes
 * the screen.
 */
package com.lorsanor.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.SocketHttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FormFile;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.ImageDispose;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.PhotoUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class IdentityActivity extends BaseActivity
{
	
	private Button btnSubmit, btnBack;
	private ImageView ivUpload;
	private Spinner spUpload;
	private ArrayAdapter<String> adapterUpload;
	
	/**
	 * The what-code the upload thread uses for its result message, matched by handler's switch.
	 */
	public static final int HANDLER_UPLOAD = 1000;

	/**
	 * Created on the UI thread, so handleMessage runs there even though the upload thread sends
	 * the message, which lets it show toasts and finish the activity.
	 */
	final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String tip = null;
			switch (msg.what)
			{
				case HANDLER_UPLOAD:
				{
					// msg.obj is the boxed boolean that UploadIdentityThread.run sends.
					if ((Boolean) msg.obj)
					{
						tip = "身份证提交成功";
						
						// update local profile, identity is now pending review.
						UserInfo profile = MyProfile.getProfile(getApplicationContext());
						if (profile != null)
						{
							// IntegrityActivity reads flag value 2 as review in progress. A null
							// profile skips this update, but the toast and the close still happen.
							profile.setInteIdentity(2);
							MyProfile.setProfile(getApplicationContext(), profile);
						}
					}
					else
					{
						tip = "身份证提交失败";
					}
					
					CommonUtils.toast(getApplicationContext(), tip);
					
					// Closes the screen after success and after failure alike, returning RESULT_OK
					// to the caller either way.
					back();
					
					break;
				}
			}
		}
	};

	/**
	 * 上传按钮，弹出框
	 */
	View.OnClickListener uploadClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Resetting to position 2 first makes a later choice of 0 or 1 a change, so
			// onItemSelected fires even when the user picks the same source twice; position 2
			// itself starts nothing.
			spUpload.setSelection(2, true);
			spUpload.performClick();
		}
	};

	/**
	 * 提交按钮
	 */
	View.OnClickListener submitClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The network post runs off the UI thread; its result comes back through handler.
			new UploadIdentityThread(getApplicationContext()).start();
		}
	};

	View.OnClickListener backClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			back();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_identity);
		
		RoseApp.getInstance().addActivity(this);
		
		super.onCreate(savedInstanceState);
		
		btnBack = (Button) findViewById(R.id.identity_btn_back);
		btnBack.setOnClickListener(backClick);
		
		btnSubmit = (Button) findViewById(R.id.identity_btn_submit);
		btnSubmit.setOnClickListener(submitClick);
		
		ivUpload = (ImageView) findViewById(R.id.identity_iv_preview);
		ivUpload.setOnClickListener(uploadClick);
		
		spUpload = (Spinner) findViewById(R.id.identity_sp_upload);
		
		adapterUpload = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.avatar_value));
		adapterUpload.setDropDownViewResource(R.layout.spinner_item_photo);
		
		spUpload.setAdapter(adapterUpload);
		// The spinner starts on position 2, which the listener ignores, so setting up the spinner
		// does not launch the gallery or camera.
		spUpload.setSelection(2, true);
		spUpload.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				switch (position)
				{
					// 选择手机图库
					case 0:
					{
						Intent picture = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(picture, 2114);
						break;
					}
					// 选择相机
					case 1:
					{
						// The camera app writes into this directory, so it is created first if
						// absent.
						File vFile = new File(Global.getInstance(IdentityActivity.this).getTmpDir());
						if (!vFile.exists())
						{
							vFile.mkdirs();
						}
						
						// ACTION_IMAGE_CAPTURE from MediaStore.
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera saves the full-size shot at tmpDir plus TMP_PHOTO_NAME, the
						// same path that onActivityResult reads for request 2115 and that the
						// upload thread sends.
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
											  Uri.fromFile(new File(Global
													  .getInstance(IdentityActivity.this).getTmpDir()
													  + Constant.TMP_PHOTO_NAME)));
						startActivityForResult(cameraIntent, 2115);
						break;
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The default path is the camera output; the gallery branch replaces it with the path of
		// the picked image.
		String picturePath = Global.getInstance(this).getTmpDir() + Constant.TMP_PHOTO_NAME;
		if (2115 == requestCode
				&& resultCode == RESULT_OK) {
			int degree = ImageDispose.readPictureDegree(picturePath);
			Bitmap bitmap = ImageDispose.getimage(picturePath);
			// Only a nonzero degree triggers rotation; for example a reading of 90 gives a bitmap
			// rotated by 90, while 0 keeps the decoded bitmap as is.
			if (Math.abs(degree) > 0) {
				bitmap = ImageDispose.rotaingImageView(degree, bitmap);
			}
			PhotoUtils.saveBitmap(getApplicationContext(), bitmap, false);
			ivUpload.setImageBitmap(bitmap);
		} else if (2114 == requestCode
				&& resultCode == RESULT_OK) {

			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			ContentResolver cr = getContentResolver();
			if (selectedImage != null && filePathColumn != null
					&& cr != null) {
				// Asks the media provider for the DATA column, the file-system path of the picked
				// image.
				Cursor cursor = cr.query(selectedImage, filePathColumn, null,
						null, null);
				if (cursor == null) {
					return;
				}

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				// Yields null when the cursor has no row or lacks the column; the cursor is closed
				// right after, on both outcomes.
				picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
				cursor.close();
				// With no path there is nothing to decode, so the preview stays as it was.
				if (picturePath == null) {
					return;
				}

				int degree = ImageDispose.readPictureDegree(picturePath);
				Bitmap bitmap = ImageDispose.getimage(picturePath);
				if (Math.abs(degree) > 0) {
					bitmap = ImageDispose.rotaingImageView(degree, bitmap);
				}
				PhotoUtils.saveBitmap(getApplicationContext(), bitmap, false);
				ivUpload.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Hands the launching intent back with RESULT_OK so the caller's onActivityResult runs.
	 */
	void back()
	{
		Intent intent = getIntent();
		setResult(RESULT_OK, intent);
		
		finish();
	}

	/**
	 * Each submit tap starts a new instance of this thread.
	 */
	class UploadIdentityThread extends Thread
	{
		Context					context;
		
		public UploadIdentityThread(Context context)
		{
			this.context = context;
		}
		
		@Override
		public void run()
		{
			Map<String, String> params = new HashMap<String, String>();
			
			// MyProfile.userId is used first. A value of 0 falls back to the stored profile, and
			// if that profile is null too, the request carries "0".
			int userId = MyProfile.userId;
			if (userId == 0)
			{
				UserInfo user = MyProfile.getProfile(context);
				if (user != null)
				{
					userId = user.getUserId();
				}
			}
			params.put("user_id", String.valueOf(userId));
			
			boolean isSuccess = false;
			try
			{
				String tmpPath = Global.getInstance(context).getTmpDir()
						+ Constant.TMP_PHOTO_NAME;
				// Sends the temp photo as a multipart part named "data" with type image/jpeg.
				FormFile formFile = new FormFile(new File(tmpPath), "data",
						"image/jpeg");
				isSuccess = SocketHttpHelper.post(Constant.URL_UPLOAD_IDENTITY, params, formFile);
			}
			catch (Exception ex)
			{
				// Any exception here leaves isSuccess false, so handler shows the failure toast.
				Logger.e("SignupActivity", "upload identity failed.", ex);
			}
			
			// Sent whether the post succeeded, failed or threw, so the screen closes after every
			// submit.
			handler.sendMessage(handler.obtainMessage(HANDLER_UPLOAD, isSuccess));
		}
		
	}

}
