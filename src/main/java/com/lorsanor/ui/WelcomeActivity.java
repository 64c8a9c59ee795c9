/*
 * Runs the launch screen: on creation it adds a home-screen shortcut once and deletes expired
 * messages, and on each resume it checks the network and tries an automatic login. Credentials
 * come first from FileUtils.readAccount and then from MyProfile.getAccount; with neither, the
 * profile is cleared and jump routes onward. login posts to the login endpoint, and its reply
 * arrives as what 8001, whose success branch calls setMyProfile to post get_profile, answered as
 * what 8002. That branch builds a UserInfo, stores it in MyProfile, the query parameters and the
 * ProfileMapper table, then calls jump, which opens MainActivity or SignupActivity according to
 * MyProfile.exist.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.NetReceiver;
import com.lorsanor.RoseApp;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.QueryParams;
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

public class WelcomeActivity extends BaseActivity {

	private static String TAG = "WelcomeActivity";
	private ProfileMapper profileMapper;
	
	/**
	 * Builds the mapper on first use and reuses it, so the select and the following save or update
	 * in the 8002 branch share one instance.
	 */
	ProfileMapper getProfileMapper(){
		if(profileMapper==null){
			profileMapper=new ProfileMapper(this);
		}
		return profileMapper;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_welcome);
		// Registers this activity with RoseApp, the same object onBackPressed hands the activity
		// to when exiting.
		RoseApp.getInstance().addActivity(this);
		//更新在线参数
		MobclickAgent.updateOnlineConfig(this);
		//添加应用快捷方式
		if (!isAddShortCut()) {
			// Runs only while the "shutcut" preference is false; addShortCut sets it to true after
			// broadcasting, so later launches skip it.
			addShortCut();
		}
		//删除过期消息
		MsgService msgService=new MsgService(this);
		msgService.deleteExpireMsg();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		NetReceiver.getNetStatus(this);
		// Login is attempted only with a connection; offline, the screen stays and shows a toast,
		// and the check runs again on the next resume.
		if (NetReceiver.getNetStatus(this)) {
			// 判断登录
			String[] accounts = FileUtils.readAccount(this);

			// The account from the file wins; otherwise the profile account is used only when its
			// username at index 0 is non-empty. Both paths expect username at index 0 and password
			// at index 1.
			if (accounts != null) {
				this.login(accounts);
			} else {
				accounts=MyProfile.getAccount(this);
				if(accounts!=null&&!accounts[0].equals("")){
					this.login(accounts);
				}else{
					// Clears any leftover profile before jump, so the route decision does not see
					// a stale user.
					MyProfile.clear();
					this.jump();
				}
			}
		} else {
			CommonUtils.toast(this,
					getString(R.string.network_connection_exception));
		}
	}
	
	/**
	 * Puts a UserInfo holding only username and password into MyProfile before the request, then
	 * posts them with the common parameters on a background thread; the reply is delivered to a
	 * new WelcomeHandler on this activity's thread as what 8001.
	 */
	protected void login(String[] accounts) {
		final String username = accounts[0];
		final String password = accounts[1];
		// 设置Profile
		UserInfo userInfo = new UserInfo();
		userInfo.setUsername(username);
		userInfo.setPassword(password);
		MyProfile.setProfile(userInfo);
		
		HttpHelper httpHelper = new HttpHelper();
		
		WelcomeHandler handler = new WelcomeHandler();

		Map<String, Object> params = ParamUtils.getParams(this);
		params.put("username", String.valueOf(username));
		params.put("password", String.valueOf(password));

		// The signature is computed after username and password are added, so it covers them as
		// well.
		httpHelper.getHtmlByPostThread(
				Constant.URL_API + "login", params, handler,
				8001, ParamUtils.signParams(params));

	}
	
	/**
	 * Called only from the 8001 success branch with the user_id from the login reply; self=1 is
	 * sent along, and the reply comes back as what 8002.
	 */
	protected void setMyProfile(int userId) {
		
		HttpHelper httpHelper = new HttpHelper();
		
		WelcomeHandler handler = new WelcomeHandler();

		Map<String, Object> params = ParamUtils.getParams(this);
		params.put("user_id", String.valueOf(userId));
		params.put("self", "1");

		httpHelper.getHtmlByPostThread(
				Constant.URL_API + "get_profile", params, handler,
				8002, ParamUtils.signParams(params));

	}
	
	/**
	 * Posts the navigation 10 ms later on a Handler bound to the calling thread instead of
	 * starting the next activity inline.
	 */
	protected void jump() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 根据是否存在Profile判断转向
				Intent intent;
				Class<?> intentClass = null;
				if (MyProfile.exist()) {
					intentClass = MainActivity.class;
				} else {
					intentClass = SignupActivity.class;
				}
				intent = new Intent(WelcomeActivity.this, intentClass);
				startActivity(intent);
				// Finishing removes the welcome screen, so pressing back on the next screen does
				// not return here.
				finish();
			}

		}, 10);
	}
	
	@Override
	public void onBackPressed() {
		RoseApp.getInstance().exit(this);
	}

	/**
	 * A missing preference reads as false, so the shortcut is added; an exception while reading
	 * leaves the initial true, which skips adding.
	 */
	boolean isAddShortCut() {
		boolean isInstallShortcut = true;
		try {
			SharedPreferences prefs = getSharedPreferences("prefs_lorsanor",
					MODE_PRIVATE);
			isInstallShortcut = prefs.getBoolean("shutcut", false);
		} catch (Exception e) {
		}
		return isInstallShortcut;
	}

	private void addShortCut() {
		// Builds the launcher's install-shortcut broadcast with the app name, the app icon,
		// duplicate set to false, and a launcher intent aimed at this activity.
		Intent sc = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		sc.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(
				R.string.app_name));
		try {
			// If the icon lookup fails the shortcut is still broadcast, only without an icon; the
			// cast expects the application icon to be a BitmapDrawable.
			sc.putExtra(
					Intent.EXTRA_SHORTCUT_ICON,
					((BitmapDrawable) getPackageManager().getApplicationIcon(
							getApplication().getPackageName())).getBitmap());
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "add short cut", e);
		}
		sc.putExtra("duplicate", false);
		Intent it = new Intent(Intent.ACTION_MAIN);
		it.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		it.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		it.addCategory(Intent.CATEGORY_LAUNCHER);
		it.setComponent(new ComponentName(this, WelcomeActivity.class));
		sc.putExtra(Intent.EXTRA_SHORTCUT_INTENT, it);
		sendBroadcast(sc);
		// The flag is written without any answer from the launcher, so the broadcast is not
		// repeated on later launches.
		SharedPreferences mPrefs = getSharedPreferences("prefs_lorsanor",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("shutcut", true);
		editor.commit();
	}
	
	/**
	 * Dispatches on msg.what: 8001 carries the login reply and 8002 the profile reply, each as an
	 * object whose string form CommonUtils.convertResp parses; a null parse result or an unhandled
	 * ret_code shows the network error toast.
	 */
	@SuppressLint("HandlerLeak")
	private final class WelcomeHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			Intent intent=null;
			
			switch (msg.what) {
			case 8001:
				Object rspObj = msg.obj;
				String resp = rspObj.toString();
				JSONObject respo = CommonUtils.convertResp(resp);
				if (respo == null) {
					CommonUtils.toast(getApplicationContext(),
							getString(R.string.network_connection_exception));
				} else {
					// A missing ret_code becomes 10, which matches no case and falls to the
					// default toast.
					int retCode = respo.optInt("ret_code",
							10);

					// ret_code 0 goes on to fetch the profile; 1 opens LoginActivity and finishes
					// this screen, so credentials the server rejects lead to manual login.
					switch (retCode) {
					case 0:
						JSONObject data = respo.optJSONObject("data");
						if (data != null) {
							setMyProfile(data.optInt("user_id"));
						} else {
							CommonUtils.toast(WelcomeActivity.this,
									getString(R.string.network_connection_exception));
						}
						break;
					case 1:
						intent = new Intent(WelcomeActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
						break;
					default:
						CommonUtils.toast(WelcomeActivity.this,
								getString(R.string.network_connection_exception));
						break;
					}
				}

				break;
			case 8002:
				rspObj = msg.obj;
				resp = rspObj.toString();
				respo = CommonUtils.convertResp(resp);
				if (respo == null) {
					CommonUtils.toast(WelcomeActivity.this,
							getString(R.string.network_connection_exception));
				} else {
					int retCode = respo.optInt("ret_code",
							10);

					switch (retCode) {
					case 0:

						JSONObject data = respo.optJSONObject("data");

						if (data != null) {
							// The static userId is set here; ChatAdapter compares each message's
							// sender with it to pick the avatar.
							MyProfile.userId = data.optInt("user_id");
							
							UserInfo userInfo=new UserInfo();
							userInfo.setUserId(data.optInt("user_id"));
							userInfo.setNickname(data.optString("nickname"));
							userInfo.setNicknameNew(data.optString("nickname_new"));
							userInfo.setSex(data.optInt("sex"));
							userInfo.setAvatar(data.optString("avatar"));
							userInfo.setAvatarNew(data.optInt("avatar_new"));
							userInfo.setFeeling(data.optString("feeling"));
							userInfo.setBirthday(data.optString("birthday"));
							userInfo.setNation(data.optInt("nation"));
							// Both a missing province and an explicit 0 become 440000, so the
							// stored province and the query location derived from it are never 0.
							int province=data.optInt("province",440000);
							if(province==0){
								province=440000;
							}
							userInfo.setProvince(province);
							userInfo.setCity(data.optInt("city"));
							userInfo.setNativePlace(data.optInt("native_place"));
							
							userInfo.setIdentity(data.optInt("identity"));
							userInfo.setHeight(data.optInt("height"));
							userInfo.setWeight(data.optInt("weight"));
							userInfo.setEducation(data.optInt("education"));
							userInfo.setJob(data.optInt("job"));
							userInfo.setIncome(data.optInt("income"));
							userInfo.setBloodType(data.optInt("blood_type"));
							
							userInfo.setMarriage(data.optInt("marriage"));
							userInfo.setFaith(data.optInt("faith"));
							userInfo.setSmoke(data.optInt("smoke"));
							userInfo.setDrink(data.optInt("drink"));
							userInfo.setHouse(data.optInt("house"));
							userInfo.setChildren(data.optInt("children"));
							userInfo.setRemoteLove(data.optInt("remote_love"));
							userInfo.setWithParent(data.optInt("with_parent"));
							userInfo.setMobile(data.optString("mobile"));
							userInfo.setQq(data.optString("qq"));
							
							userInfo.setHobby(data.optString("hobby"));
							userInfo.setPersonality(data.optString("personality"));
							userInfo.setInteIdentity(data.optInt("inte_identity"));
							userInfo.setInteMobile(data.optInt("inte_mobile"));
							userInfo.setIntePhoto(data.optInt("inte_photo"));
							userInfo.setInteProfile(data.optInt("inte_profile"));
							
							//设置用户自身数据
							MyProfile.setProfile(userInfo);
							
							//保存用户查询条件
							QueryParams queryParams=MyProfile.getQueryParams(WelcomeActivity.this);
							// Reads the province back through getProfile, so the setProfile call
							// just above must come first.
							queryParams.location=MyProfile.getProfile(getBaseContext()).getProvince();
							MyProfile.setQueryParams(getBaseContext(),queryParams);
							
							//保存数据
							UserInfo savedProfile=getProfileMapper().select();
							// Keeps a single local profile row: insert when select finds none,
							// otherwise update it.
							if(savedProfile==null){
								getProfileMapper().save(userInfo);
							}else{
								getProfileMapper().update(userInfo);
							}
							// jump runs last, after the profile, query parameters and local row
							// have all been saved.
							jump();
						} else {
							CommonUtils.toast(getApplicationContext(),
									getString(R.string.network_connection_exception));
						}
						break;
					default:
						CommonUtils.toast(WelcomeActivity.this,
								getString(R.string.network_connection_exception));
						break;
					}
					
				}
				break;
			}
		}
	}
}
