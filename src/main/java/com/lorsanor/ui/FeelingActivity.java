/*
 * Edits the user's "feeling" text. onStart fills the editor with the pending new text, or with the
 * current text when there is none. Save rejects empty text and text that contains contact details.
 * It closes without a request when the text matches either stored version. Otherwise a worker
 * thread calls ProfileService.uptFeeling and posts the result code to `handler`, which shows a
 * toast on the UI thread and closes the screen on success.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.Feeling;
import com.lorsanor.service.ProfileService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Logger;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("HandlerLeak")
public class FeelingActivity extends BaseActivity {
	static final String TAG = "FeelingActivity";

	private Button btnBack, btnSave;
	private EditText etFeeling;

	View.OnClickListener saveClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) FeelingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard before any toast appears.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			String content = etFeeling.getText().toString();
			if (TextUtils.isEmpty(content)) {
				CommonUtils.toast(FeelingActivity.this,
						FeelingActivity.this.getResources().getString(R.string.content_can_not_empty));
			} else {
				if (CommonUtils.existContact(content)) {
					CommonUtils.toast(FeelingActivity.this,
							FeelingActivity.this.getResources().getString(R.string.can_not_write_contact_way));
				} else {
					// A match with either the pending text or the current text counts as
					// unchanged; for example, typing "hi" when the pending text is "hi" shows
					// success and finishes with no request.
					String store = MyProfile.getFeeling(FeelingActivity.this).getNewContent();
					boolean hasNew = true;

					if (!TextUtils.isEmpty(store) && store.equals(content)) {
						hasNew = false;
					} else {
						store = MyProfile.getFeeling(FeelingActivity.this).getContent();
						if (!TextUtils.isEmpty(store) && store.equals(content)) {
							hasNew = false;
						}
					}

					if (hasNew) {
						FeelingThread thread = new FeelingThread(content);
						thread.start();
					} else {
						CommonUtils.toast(FeelingActivity.this,
								FeelingActivity.this.getResources().getString(R.string.save_success));
						FeelingActivity.this.finish();
					}
				}
			}
		}
	};

	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String m = "";
			switch (msg.what) {
			case 5002:
				int ret = (Integer) msg.obj;
				if (ret == 0) {
					m = FeelingActivity.this.getResources().getString(R.string.save_success);
					CommonUtils.toast(getApplicationContext(), m);
					FeelingActivity.this.finish();
				} else {
					m = FeelingActivity.this.getResources().getString(R.string.save_failed);
					CommonUtils.toast(getApplicationContext(), m);
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feeling);

		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);

		etFeeling = (EditText) findViewById(R.id.feeling_et_content);
		btnSave = (Button) findViewById(R.id.feeling_btn_save);
		btnSave.setOnClickListener(saveClick);

		btnBack = (Button) findViewById(R.id.feeling_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeelingActivity.this.finish();
			}
		});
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

	class FeelingThread extends Thread {
		private String feeling;

		public FeelingThread(String feeling) {
			this.feeling = feeling;
		}

		@Override
		public void run() {
			// -1 makes an exception report as a failure.
			int ret = -1;
			try {
				ret = new ProfileService(FeelingActivity.this).uptFeeling(feeling);
			} catch (Exception e) {
				Logger.e(TAG, "save feeling", e);
			}
			// Sent on every path, so the user always gets a toast.
			handler.sendMessage(handler.obtainMessage(5002, ret));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Feeling f = MyProfile.getFeeling(this);
		String newFeeling = f.getNewContent();
		if (TextUtils.isEmpty(newFeeling)) {
			newFeeling = f.getContent();
		}
		etFeeling.setText(newFeeling);
	}
}
