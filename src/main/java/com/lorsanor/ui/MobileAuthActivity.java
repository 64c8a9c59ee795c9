/*
 * Verifies and binds a phone number in two network round trips. The get-code button starts
 * AuthCodeThread and the submit button starts SubmitThread, each only after checking the typed
 * input. Both threads post their result code to the main-thread handler as message 2121 or 2122,
 * and the handler toasts the outcome. Only a successful submit, meaning code 0 from both the check
 * and the store, sets RESULT_OK and finishes, so a caller can read the result to learn that the
 * number is bound.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telbevel.yuanyuan.R;
import com.lorsanor.RoseApp;
import com.lorsanor.service.MobileService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Logger;
import com.umeng.analytics.MobclickAgent;

/**
 * Binds a mobile number: the number gets a code from the server, the code is sent back, and on
 * success the number is stored and the screen closes with RESULT_OK.
 */
@SuppressLint("HandlerLeak")
public class MobileAuthActivity extends BaseActivity {
	/**
	 * Also the page name reported to analytics in onResume and onPause.
	 */
	static final String TAG = "MobileAuthActivity";

	private Button btnBack, btnGetCode, btnSubmit;
	private EditText etMobile, etCode;

	View.OnClickListener getCodeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String mobile = etMobile.getText().toString().trim();
			// isMobile returns 0 for a valid number; any other value means the format is rejected
			// and no request is sent.
			if (CommonUtils.isMobile(mobile) != 0) {
				CommonUtils.toast(MobileAuthActivity.this, "请输入正确的手机号码");
				return;
			}
			// Network work runs off the main thread, and the reply comes back through handler.
			new AuthCodeThread(mobile).start();
		}
	};

	View.OnClickListener submitClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String mobile = etMobile.getText().toString().trim();
			String code = etCode.getText().toString().trim();
			if (CommonUtils.isMobile(mobile) != 0) {
				CommonUtils.toast(MobileAuthActivity.this, "请输入正确的手机号码");
				return;
			}
			// Both fields are checked before any request, so the server never receives an empty
			// code.
			if (TextUtils.isEmpty(code)) {
				CommonUtils.toast(MobileAuthActivity.this, "请输入验证码");
				return;
			}
			new SubmitThread(mobile, code).start();
		}
	};

	/**
	 * 2121 answers the code request, 2122 the submit (the number is already stored when it is
	 * 0); obj is the ret_code, -1 after an exception.
	 */
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both threads always send an Integer, with -1 standing for an exception, so this cast
			// holds for these messages.
			int ret = (Integer) msg.obj;
			switch (msg.what) {
			case 2121:
				if (ret == 0) {
					CommonUtils.toast(MobileAuthActivity.this, "验证码已发送，请注意查收短信");
				} else {
					CommonUtils.toast(MobileAuthActivity.this, "验证码发送失败，请稍后再试");
				}
				break;
			case 2122:
				if (ret == 0) {
					CommonUtils.toast(MobileAuthActivity.this, "手机认证成功");
					// RESULT_OK must be set before finish so that the caller receives it.
					setResult(RESULT_OK);
					finish();
				} else {
					CommonUtils.toast(MobileAuthActivity.this, "手机认证失败，请检查验证码");
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_auth);

		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);

		etMobile = (EditText) findViewById(R.id.phone_number_edittext);
		etCode = (EditText) findViewById(R.id.auth_code_edittext);
		btnGetCode = (Button) findViewById(R.id.auth_code_button);
		btnGetCode.setOnClickListener(getCodeClick);
		btnSubmit = (Button) findViewById(R.id.submit_button);
		btnSubmit.setOnClickListener(submitClick);

		btnBack = (Button) findViewById(R.id.mobile_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobileAuthActivity.this.finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPageStart and onPageEnd, like onResume and onPause, are paired here and in onPause so
		// that each visit is timed once.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	class AuthCodeThread extends Thread {
		private String mobile;

		public AuthCodeThread(String mobile) {
			this.mobile = mobile;
		}

		@Override
		public void run() {
			// -1 stays when getAuthCode throws, so the handler always gets exactly one message.
			int ret = -1;
			try {
				ret = new MobileService(MobileAuthActivity.this).getAuthCode(mobile);
			} catch (Exception e) {
				Logger.e(TAG, "get auth code fail.", e);
			}
			handler.sendMessage(handler.obtainMessage(2121, ret));
		}
	}

	class SubmitThread extends Thread {
		private String mobile;
		private String code;

		public SubmitThread(String mobile, String code) {
			this.mobile = mobile;
			this.code = code;
		}

		@Override
		public void run() {
			int ret = -1;
			try {
				MobileService service = new MobileService(MobileAuthActivity.this);
				// The number is stored only after the server accepts the code; ret 0 then means
				// both steps finished.
				ret = service.submit(mobile, code);
				if (ret == 0) {
					service.uptMobile(mobile);
				}
			} catch (Exception e) {
				// Resets ret so that an exception in uptMobile, thrown after submit already
				// returned 0, is not reported as success.
				ret = -1;
				Logger.e(TAG, "submit auth code fail.", e);
			}
			handler.sendMessage(handler.obtainMessage(2122, ret));
		}
	}
}
