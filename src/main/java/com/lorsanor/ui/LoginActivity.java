/*
 * Lets a user sign in with a username and password, prefilled from the saved account file or,
 * failing that, from the stored profile. A tap on login validates both fields, then posts them
 * with the signed common parameters as a background request whose reply comes back to MyHandler as
 * message 8080. On ret_code 0 with a positive user_id, the credentials are saved, the shared
 * MyProfile state is reset and filled, a profile fetch starts, stored messages are cleared and
 * WelcomeActivity opens. The static isBack flag is kept across restarts and passed to signup, and
 * it decides whether the back key can leave.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.RoseApp;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.service.MsgService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.ParamUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	final static String TAG = "LoginActivity";
	
	private Button btnLogin;
	private Button btnSignup;
	private TextView tvForgetPwd;

	private EditText etUserName;
	private EditText etPassword;
	private String username;
	private String password;

	/**
	 * Static, so it outlives this instance; 1 lets the back key close the screen, while 0 blocks
	 * it.
	 */
	private static int isBack = 0;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the flag when the process was killed and the screen rebuilt, since the static
		// value would then be back at 0.
		isBack = savedInstanceState.getInt("isBack");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("isBack", isBack);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this); // 添加activity

		// Only a zero flag is replaced from the intent, so once it is 1, a later launch without
		// the extra keeps it.
		if (isBack == 0)
			isBack = getIntent().getIntExtra("isBack", 0);

		btnLogin = (Button) findViewById(R.id.login_btn_login);
		btnSignup = (Button) findViewById(R.id.login_btn_signup);
		tvForgetPwd = (TextView) findViewById(R.id.login_tv_forget_pwd);
		etUserName = (EditText) findViewById(R.id.login_username);
		etPassword = (EditText) findViewById(R.id.login_passwrod);

		btnLogin.setOnClickListener(loginClick);
		btnSignup.setOnClickListener(signupClick);
		tvForgetPwd.setTextColor(Color.BLUE);
		initAccount(); // 初始帐号
	}

	/**
	 * Tries the account file first and falls back to the stored profile; either result is read as
	 * username at index 0 and password at index 1.
	 */
	void initAccount() {
		String[] account = FileUtils.readAccount(this);
		if (account == null) {
			UserInfo profile = new ProfileMapper(this).select();
			if (profile != null)
				account = new String[] { profile.getUsername(), profile.getPassword() };
		}
		if (account != null) {
			etUserName.setText(account[0]);
			etPassword.setText(account[1]);
		}
	}

	/**
	 * 登录
	 */
	View.OnClickListener loginClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			username = etUserName.getText().toString();
			password = etPassword.getText().toString();

			// check shows its own toast, so a failed check just stops here without sending a
			// request.
			if (!check(username, password))
				return;

			// 服务器验证账号密码
			HttpHelper httpHelper = new HttpHelper();
			MyHandler handler = new MyHandler();
			Map<String, Object> params = ParamUtils.getParams(LoginActivity.this);
			params.put("username", String.valueOf(username));
			params.put("password", String.valueOf(password));
			String url = Constant.URL_API + "login";
			// 8080 is the message code the handler switches on to recognise this reply.
			httpHelper.getHtmlByPostThread(url, params, handler, 8080, ParamUtils.signParams(params));
		}
	};

	/**
	 * 注册
	 */
	View.OnClickListener signupClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(LoginActivity.this, SignupActivity.class);
			// Passes the flag on so the signup screen keeps the same back behaviour; this screen
			// then closes.
			i.putExtra("isBack", isBack);
			startActivity(i);
			finish();
		}
	};

	@SuppressLint("HandlerLeak")
	private final class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 8080: {
				Object obj = msg.obj;
				String resp = obj.toString();
				// A null result means the reply could not be parsed, and it is shown as a login
				// failure.
				JSONObject respo = CommonUtils.convertResp(resp);
				if (respo == null) {
					CommonUtils.toast(LoginActivity.this, getResources().getString(R.string.login_fail));
					break;
				}
				// A missing ret_code reads as 10, which matches no case, so nothing is shown.
				int retCode = respo.optInt("ret_code", 10);
				switch (retCode) {
				case 0:
					JSONObject data = respo.optJSONObject("data");
					if (data == null) {
						CommonUtils.toast(LoginActivity.this, getResources().getString(R.string.network_connection_exception));
						break;
					}
					int userId = data.optInt("user_id");
					// Example: {"ret_code":0,"data":{"user_id":42}} lands here with 42; a missing
					// or zero user_id gives 0 and the network error toast.
					if (userId > 0) {
						// 保存账户都本地文件
						FileUtils.writeAccount(LoginActivity.this, username, password);
						String[] account = new String[] { username, password };
						MyProfile.setAccount(LoginActivity.this, account);
						// clear runs after setAccount and before userId and the profile are set,
						// so the fresh values are not wiped.
						MyProfile.clear();
						MyProfile.userId = userId;
						UserInfo user = new UserInfo();
						user.setUsername(username);
						user.setPassword(password);
						MyProfile.setProfile(user);
						// Starts a second request tagged 8002 that reuses this handler class.
						setMyProfile(userId); // 设置个人资料
						new MsgService(LoginActivity.this).deleteAll();
						Intent i = new Intent(LoginActivity.this, WelcomeActivity.class);
						startActivity(i);
						RoseApp.getInstance().closeActivity(LoginActivity.this);
					} else {
						CommonUtils.toast(LoginActivity.this, getResources().getString(R.string.network_connection_exception));
					}
					break;
				case 1:
					CommonUtils.toast(LoginActivity.this, getResources().getString(R.string.login_fail));
					break;
				}
			}
				break;
			}
		}
	}

	/**
	 * 数据验证
	 */
	boolean check(String userName, String password) {
		boolean bool = true;
		if (TextUtils.isEmpty(userName)) {
			CommonUtils.toast(this, getResources().getString(R.string.username_can_not_empty));
			bool = false;
		} else if (TextUtils.isEmpty(password)) {
			CommonUtils.toast(this, getResources().getString(R.string.password_can_not_empty));
			bool = false;
		}
		return bool;
	}

	/**
	 * 登陆成功后设置个人资料
	 */
	protected void setMyProfile(int userId) {
		HttpHelper httpHelper = new HttpHelper();
		MyHandler handler = new MyHandler();
		Map<String, Object> params = ParamUtils.getParams(this);
		params.put("user_id", String.valueOf(userId));
		params.put("self", "1");
		String url = Constant.URL_API + "get_profile";
		httpHelper.getHtmlByPostThread(url, params, handler, 8002, ParamUtils.signParams(params));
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
	
	@Override
	public void onBackPressed() {
		// With isBack other than 1 the key is swallowed, because super is never called.
		if (isBack == 1)
			finish();
	}

}
