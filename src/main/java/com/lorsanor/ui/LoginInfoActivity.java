/*
 * Shows the signed-in account's username and password read-only and lets the user edit and save
 * them. The account is reloaded in onStart. Update unlocks the fields and swaps the update button
 * for the save/cancel row, and cancel restores the loaded values and locks the fields again. Save
 * sends the old and new credentials with MyProfile.userId on UptAccountThread, which posts the
 * result code to handler as message 5000; handler then shows a message for each code.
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
import android.widget.LinearLayout;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.Account;
import com.lorsanor.service.ProfileService;
import com.lorsanor.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("HandlerLeak")
public class LoginInfoActivity extends BaseActivity {

	final static String TAG = "LoginInfoActivity";

	private EditText etUsername, etPassword;

	private Button btnBack, btnUpdate, btnSave, btnCancel;

	private LinearLayout llytSave;

	/**
	 * Holds the credentials loaded in onStart, username at 0 and password at 1; save reads them as
	 * the old values, and a successful update overwrites them.
	 */
	private String[] account;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_info);
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this); // 添加activity

		etUsername = (EditText) findViewById(R.id.login_info_et_username);
		etPassword = (EditText) findViewById(R.id.login_info_et_passwd);
		btnUpdate = (Button) findViewById(R.id.login_info_btn_update);
		btnUpdate.setOnClickListener(updateClick);
		btnSave = (Button) findViewById(R.id.login_info_btn_save);
		btnSave.setOnClickListener(saveClick);
		btnCancel = (Button) findViewById(R.id.login_info_btn_cancel);
		btnCancel.setOnClickListener(cancelClick);
		btnBack = (Button) findViewById(R.id.login_info_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		llytSave = (LinearLayout) findViewById(R.id.login_info_llyt_save);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the screen, so the fields show the latest stored account and any
		// unsaved edits are overwritten.
		account = new ProfileService(this).getAccount();
		if (account != null) {
			etUsername.setText(account[0]);
			etPassword.setText(account[1]);
		}
	}

	/**
	 * 修改账号
	 */
	View.OnClickListener updateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The fields stay disabled until here; the save row replaces the update button.
			btnUpdate.setVisibility(View.GONE);
			llytSave.setVisibility(View.VISIBLE);
			etUsername.setEnabled(true);
			etPassword.setEnabled(true);
		}
	};
	
	/**
	 * 保存修改用户名密码
	 */
	View.OnClickListener saveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard first, whether or not the input then passes the check.
			m.hideSoftInputFromWindow(v.getWindowToken(), 0);
			String userName = etUsername.getText().toString();
			String password = etPassword.getText().toString();
			// Both fields must be non-empty; otherwise nothing is sent and edit mode stays on.
			if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
				CommonUtils.toast(LoginInfoActivity.this, getResources().getString(R.string.username_and_password_can_not_empty));
			} else {
				Account accountObj = new Account();
				accountObj.setNewUsername(userName);
				accountObj.setNewPassword(password);
				accountObj.setUserId(MyProfile.userId);
				// The old username and password come from the values loaded in onStart, not from
				// the edited fields.
				accountObj.setUsername(account[0]);
				accountObj.setPassword(account[1]);
				// The update runs off the main thread, and its result comes back through handler.
				Thread thread = new UptAccountThread(accountObj);
				thread.start();
			}
		}
	};

	/**
	 * 取消修改用户密码
	 */
	View.OnClickListener cancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			btnUpdate.setVisibility(View.VISIBLE);
			llytSave.setVisibility(View.GONE);
			if (account != null) {
				etUsername.setText(account[0]);
				etPassword.setText(account[1]);
			}
			etUsername.setEnabled(false);
			etPassword.setEnabled(false);
			InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			m.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	};

	class UptAccountThread extends Thread {

		private Account account;

		public UptAccountThread(Account account) {
			this.account = account;
		}

		public void run() {

			// 20 stays as the result when uptAccount throws, and the handler reports it as a
			// general failure.
			int ret = 20;

			try {
				ret = new ProfileService(LoginInfoActivity.this).uptAccount(account);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Posting a Message hands the result to the thread that owns handler, where views can
			// be changed.
			handler.sendMessage(handler.obtainMessage(5000, ret));
		}
	}

	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			String content;

			switch (msg.what) {
			case 5000:
				// Result codes: 0 means success, 1 means the old credentials were rejected, 2
				// means the username is taken, and anything else means failure.
				int ret = (Integer) msg.obj;
				if (ret == 0) {
					content = "账号更新成功";
					// On success the stored copy is refreshed from MyProfile's profile and edit
					// mode ends; on any other code the fields stay editable for another try.
					account[0] = MyProfile.getProfile(LoginInfoActivity.this).getUsername();
					account[1] = MyProfile.getProfile(LoginInfoActivity.this).getPassword();
					btnUpdate.setVisibility(View.VISIBLE);
					llytSave.setVisibility(View.GONE);
					etUsername.setEnabled(false);
					etPassword.setEnabled(false);
				} else if (ret == 1) {
					content = "旧的用户名密码错误，请联系客服修改";
				} else if (ret == 2) {
					content = "用户名已存在,请更换一个试试";
				} else {
					content = "修改失败，请联系客服修改";
				}
				CommonUtils.toast(LoginInfoActivity.this, content);
				break;
			}
		}

	};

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
