/*
 * Runs the signup screen: the user picks an age from a spinner, ticks the terms checkbox to enable
 * the two sex buttons, taps one, and confirms in a dialog that calls register. register posts sex,
 * age and device details to the signup endpoint, and SignupHandler receives the reply under
 * message code 8000. On success the returned credentials are stored, the shared MyProfile is
 * reset, and setMyProfile requests the user's own profile, whose reply arrives under code 8010.
 * That reply fills the cached profile, replaces the ProfileMapper record and opens MainActivity.
 * Each failure shows a toast and calls showProgress(false) so the user can try again.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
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
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BaseActivity {
	final static String TAG = "SignupActivity";

	private Button btnMale, btnFemale, btnLogin;
	private ProgressBar pbLoading;
	private Spinner spAge;

	private CheckBox cbClause;

	/**
	 * Starts at 22 to match spinner position 6; the spinner listener overwrites it and register
	 * sends it as a string.
	 */
	private int age = 22;
	/**
	 * 1 for the male button, 0 for the female one; set before warnSex so the confirmed value is
	 * the one sent.
	 */
	private int sex = 1;

	// when 1, the back key closes this page
	private static int isBack = 0;

	private ProfileMapper profileMapper;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getInt returns 0 when the key is absent, which leaves the back key inactive.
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

		setContentView(R.layout.activity_signup);

		((RoseApp) getApplicationContext()).init();// 需要提前初始化
		RoseApp.getInstance().addActivity(this);

		// The intent extra is read only while the flag is still 0; because the field is static,
		// once it becomes 1 it stays 1 for later instances in the same process, even ones started
		// without the extra.
		if (isBack == 0) {
			isBack = getIntent().getIntExtra("isBack", 0);
		}

		pbLoading = (ProgressBar) findViewById(android.R.attr.theme);

		// 接入服务条款
		TextView tvServiceItem = (TextView) findViewById(R.id.signup_tv_clause);
		tvServiceItem.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvServiceItem.setTextColor(Color.BLUE);
		tvServiceItem.setOnClickListener(serviceItemClick);

		spAge = (Spinner) findViewById(R.id.signup_sp_age);
		// 服务条款协议
		cbClause = (CheckBox) findViewById(R.id.signup_cb_clause);
		cbClause.setOnCheckedChangeListener(changeListen);

		// 年龄范围 16-80 岁
		String[] strArray = new String[80 - 16 + 1];
		// Fills 65 entries so that index = age - 16; for example, index 0 shows 16 and index 64
		// shows 80.
		for (int i = 16; i <= 80; i++) {
			strArray[i - 16] = String.valueOf(i) + " 岁";
		}

		ArrayAdapter<String> str_adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item_age, strArray);

		str_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spAge.setAdapter(str_adapter);
		// Position 6 is age 16 + 6 = 22, which keeps the shown choice in step with the age field's
		// default.
		spAge.setSelection(6);
		spAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Turns the chosen position back into an age, e.g. position 10 gives 16 + 10 = 26.
			@Override
			public void onItemSelected(AdapterView<?> arg0, // The
															// AdapterView
															// where the
															// selection
															// happened
					View arg1, // The view within the AdapterView that
								// was clicked
					int arg2, // The position of the view in the
								// adapter
					long arg3) { // The row id of the item that is
									// selected
				age = 16 + arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { // The
																	// AdapterView
																	// that
																	// now
																	// contains
																	// no
																	// selected
																	// item.
			}
		});

		// register buttons
		btnMale = (Button) findViewById(R.id.signup_btn_male);
		btnFemale = (Button) findViewById(R.id.signup_btn_female);
		btnLogin = (Button) findViewById(R.id.signup_btn_login);
		// Neither sex button registers directly; both only set sex and open the confirmation
		// dialog.
		btnMale.setOnClickListener(regMaleClick);
		btnFemale.setOnClickListener(regFemaleClick);
		btnLogin.setOnClickListener(loginClick);
	}

	private void showProgress(boolean flag) {
		// With no progress bar found, nothing changes, and the sex buttons keep their current
		// enabled state.
		if (pbLoading == null) {
			return;
		}
		if (flag) {
			// Disabling both sex buttons stops a second tap from starting another registration
			// while a request is in flight.
			btnMale.setEnabled(false);
			btnFemale.setEnabled(false);
			pbLoading.setVisibility(View.VISIBLE);
		} else {
			// Re-enables both buttons without consulting cbClause.
			pbLoading.setVisibility(View.GONE);
			btnMale.setEnabled(true);
			btnFemale.setEnabled(true);
		}
	}

	View.OnClickListener serviceItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(SignupActivity.this, ClauseActivity.class);
			startActivity(i);
		}
	};

	View.OnClickListener regMaleClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sex = 1;
			warnSex();
		}
	};

	View.OnClickListener regFemaleClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sex = 0;
			warnSex();
		}
	};

	View.OnClickListener loginClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(SignupActivity.this, LoginActivity.class);
			startActivity(i);
			// Finishing here removes the signup page, so leaving the login screen does not return
			// to it.
			SignupActivity.this.finish();
		}
	};

	CompoundButton.OnCheckedChangeListener changeListen = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			// Both sex buttons follow the checkbox, so registration can only start while the terms
			// box is ticked.
			btnFemale.setEnabled(arg1);
			btnMale.setEnabled(arg1);
		}
	};

	/**
	 * Builds on the base map from ParamUtils.getParams, adds sex, age and device fields, and sends
	 * them on a separate request; the reply is handled by a new SignupHandler.
	 */
	void register() {

		showProgress(true);

		HttpHelper httpHelper = new HttpHelper();
		SignupHandler handler = new SignupHandler();

		Map<String, Object> params = ParamUtils.getParams(this);
		params.put("sex", String.valueOf(sex));
		params.put("age", String.valueOf(age));

		String imei = "unknown";
		String imsi = "unknown";
		String model = "unknown";
		String phone = "unknown";
		String sdkver = "unknown";
		String osver = "unknown";
		// Every field starts as "unknown" and is replaced one by one, so an exception part-way
		// keeps the values read so far; if getDeviceId throws, imei, imsi, phone, model, sdkver
		// and osver all stay "unknown".
		try {
			TelephonyManager phoneMgr = getTelephonyManager();
			if (phoneMgr != null) {
				imei = phoneMgr.getDeviceId();
				if (TextUtils.isEmpty(imei)) {
					imei = "unknown";
				}
				imsi = phoneMgr.getSubscriberId();
				if (TextUtils.isEmpty(imsi)) {
					imsi = "unknown";
				}
				phone = phoneMgr.getLine1Number();
				if (TextUtils.isEmpty(phone)) {
					phone = "unknown";
				}
			}
			model = Build.MODEL;
			if (TextUtils.isEmpty(model)) {
				model = "unknown";
			}
			// SDK_INT is an int, so this value is always a number and never empty.
			sdkver = String.valueOf(Build.VERSION.SDK_INT);
			if (TextUtils.isEmpty(sdkver)) {
				sdkver = "unknown";
			}
			osver = Build.VERSION.RELEASE;
			if (TextUtils.isEmpty(osver)) {
				osver = "unknown";
			}
		} catch (Exception e) {
			Log.e(TAG, "get phone mgr", e);
		}
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("mac", getLocalMacAddress());
		params.put("model", model);
		params.put("phone", phone);
		params.put("sdkver", sdkver);
		params.put("osver", osver);

		// random uuid sent with the request
		String uuid = UUID.randomUUID().toString();
		// The same uuid is both sent as a parameter and passed to ParamUtils.signSecret for the
		// signature, whereas setMyProfile signs the whole parameter map.
		params.put("uuid", uuid);

		String url = Constant.URL_API + "signup";
		// 8000 is the code that case 8000 in SignupHandler matches for this reply; 8010 serves the
		// same role for the profile request.
		httpHelper
				.getHtmlByPostThread(url, params, handler, 8000,
						ParamUtils.signSecret(uuid));
	}

	/**
	 * Requests the profile of the given user with self set to 1; the reply is handled by case 8010
	 * of a fresh SignupHandler.
	 */
	protected void setMyProfile(int user_id) {

		HttpHelper httpHelper = new HttpHelper();
		SignupHandler handler = new SignupHandler();

		Map<String, Object> params = ParamUtils.getParams(this);
		params.put("user_id", String.valueOf(user_id));
		params.put("self", "1");

		String url = Constant.URL_API + "get_profile";
		httpHelper.getHtmlByPostThread(url, params, handler, 8010,
				ParamUtils.signParams(params));
	}

	/**
	 * Creates the mapper on first use and returns the same instance for the rest of this
	 * activity's life.
	 */
	public ProfileMapper getProfileMapper() {
		if (profileMapper == null) {
			profileMapper = new ProfileMapper(this);
		}
		return profileMapper;
	}

	/**
	 * Built with the no-argument Handler constructor on the main thread, in register and in the
	 * 8000 branch, so handleMessage runs on the main looper and can touch views and show toasts.
	 */
	@SuppressLint("HandlerLeak")
	private final class SignupHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 8000: {
				Object obj = msg.obj;
				// msg.obj must be non-null here; an empty reply is caught by the check below.
				String resp = obj.toString();

				if (TextUtils.isEmpty(resp)) {
					CommonUtils.toast(SignupActivity.this,
							getString(R.string.signup_failed_try_again));
					showProgress(false);
					return;
				}
				JSONObject respo;
				try {
					respo = new JSONObject(resp.trim());
				} catch (JSONException e) {
					CommonUtils.toast(SignupActivity.this,
							getString(R.string.signup_failed_try_again));
					showProgress(false);
					return;
				}
				// A missing ret_code defaults to 10, so only an explicit 0 continues.
				int retCode = respo.optInt("ret_code", 10);
				if (retCode != 0) {
					CommonUtils.toast(SignupActivity.this,
							getString(R.string.signup_failed_try_again));
					showProgress(false);
					return;
				}
				JSONObject data = respo.optJSONObject("data");
				if (data == null) {
					CommonUtils.toast(SignupActivity.this,
							getString(R.string.signup_failed_try_again));
					showProgress(false);
					return;
				}
				// optInt and optString yield 0 and "" for absent keys, and these values are stored
				// without further checks.
				int userId = data.optInt("user_id");
				String username = data.optString("username");
				String password = data.optString("password");
				FileUtils.writeAccount(SignupActivity.this, username, password);
				String[] account = { username, password };
				MyProfile.setAccount(SignupActivity.this, account);
				MyProfile.clear();
				MyProfile.userId = userId;
				UserInfo user = new UserInfo();
				user.setUserId(userId);
				user.setUsername(username);
				user.setPassword(password);
				MyProfile.setProfile(user);

				// The progress bar stays visible on success, because the flow continues straight
				// into the profile request.
				setMyProfile(userId);

				// delete old msg
				new MsgService(SignupActivity.this).deleteAll();

				break;
			}

			case 8010: {
				Object obj = msg.obj;
				String resp = obj.toString();
				// A null result from convertResp is treated as a network problem rather than a
				// signup failure.
				JSONObject respo = CommonUtils.convertResp(resp);

				if (null == respo) {
					CommonUtils.toast(SignupActivity.this,
							getString(R.string.network_connection_exception));
					showProgress(false);
					break;
				}
				int retCode = respo.optInt("ret_code", 10);
				switch (retCode) {
				case 0: {
					JSONObject data = respo.optJSONObject("data");
					if (data == null) {
						CommonUtils
								.toast(SignupActivity.this,
										getString(R.string.network_connection_exception));
						showProgress(false);
						return;
					}
					// The fields below overwrite those of the profile object from
					// MyProfile.getProfile, which case 8000 had just filled with the id and
					// credentials.
					UserInfo profile = MyProfile
							.getProfile(getBaseContext());
					profile.setUserId(data.optInt("user_id"));
					profile.setNickname(data.optString("nickname"));
					profile.setNicknameNew(data.optString("nickname_new"));
					profile.setSex(data.optInt("sex"));
					profile.setAvatar(data.optString("avatar"));
					profile.setFeeling(data.optString("feeling"));
					profile.setBirthday(data.optString("birthday"));
					profile.setNation(data.optInt("nation"));
					profile.setProvince(data.optInt("province"));
					profile.setCity(data.optInt("city"));
					profile.setNativePlace(data.optInt("native_place"));
					profile.setIdentity(data.optInt("identity"));
					profile.setHeight(data.optInt("height"));
					profile.setWeight(data.optInt("weight"));
					profile.setEducation(data.optInt("education"));
					profile.setJob(data.optInt("job"));
					profile.setIncome(data.optInt("income"));
					profile.setBloodType(data.optInt("blood_type"));
					profile.setMarriage(data.optInt("marriage"));
					profile.setFaith(data.optInt("faith"));
					profile.setSmoke(data.optInt("smoke"));
					profile.setDrink(data.optInt("drink"));
					profile.setHouse(data.optInt("house"));
					profile.setChildren(data.optInt("children"));
					profile.setRemoteLove(data.optInt("remote_love"));
					profile.setWithParent(data.optInt("with_parent"));
					profile.setMobile(data.optString("mobile"));
					profile.setQq(data.optString("qq"));
					profile.setHobby(data.optString("hobby"));
					profile.setPersonality(data.optString("personality"));
					profile.setInteIdentity(data.optInt("inte_identity"));
					profile.setInteMobile(data.optInt("inte_mobile"));
					profile.setIntePhoto(data.optInt("inte_photo"));
					profile.setInteProfile(data.optInt("inte_profile"));

					// cache
					getProfileMapper().del();
					getProfileMapper().save(profile);

					// 进入主页
					RoseApp.getInstance().closeActivity(SignupActivity.this);

					// Progress is not hidden on this path because the screen is being replaced by
					// MainActivity.
					Intent i = new Intent(SignupActivity.this,
							MainActivity.class);
					startActivity(i);
					break;
				}
				default: {
					CommonUtils
							.toast(SignupActivity.this,
									getString(R.string.network_connection_exception));
					showProgress(false);
					break;
				}
				}
				// Exits the outer switch after the nested switch on retCode has finished.
				break;
			}
			}

		}
	}

	/**
	 * Renders each entry, in both the closed spinner and its drop-down, as the platform's
	 * simple_spinner_item with 18sp text taken from items.
	 */
	private class SpinnerAdapter extends ArrayAdapter<String> {
		Context context;
		String[] items = new String[] {};

		public SpinnerAdapter(final Context context,
				final int textViewResourceId, final String[] objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			this.context = context;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			// Reuses a recycled row when one is given; otherwise it inflates one with attachToRoot
			// false so the parent's layout params apply without adding it twice.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(
						android.R.layout.simple_spinner_item, parent, false);
			}

			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextSize(18);
			return convertView;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(
						android.R.layout.simple_spinner_item, parent, false);
			}

			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextSize(18);
			return convertView;

		}
	}

	/**
	 * umeng analytics
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Starts umeng page tracking, paired with the onPageEnd and onPause calls in onPause.
		MobclickAgent.onPageStart("SignupActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SignupActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so when the flag is not 1 the back key does nothing
		// and the page stays open.
		if (isBack == 1) {
			finish();
		}
	}

	/**
	 * 提示性别选择
	 */
	public void warnSex() {
		// The dialog warns that the chosen sex cannot be changed later; only the positive button
		// goes on to register with the current sex and age.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = "提示";
		String message = "性别一旦确认将无法更改，您只能看到异性的信息。";
		String positive = "确认";
		String negative = "重新选择";
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				register();
			}
		};
		builder.setTitle(title).setMessage(message)
				.setPositiveButton(positive, listener)
				.setNegativeButton(negative, new DialogInterface.OnClickListener() {
					// Empty on purpose: the dialog closes and the user can pick a sex again.
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}
}
