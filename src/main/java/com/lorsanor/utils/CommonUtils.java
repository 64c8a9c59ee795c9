/*
 * Static helpers: a reused toast, lenient JSON parsing, checks for phone numbers or contact
 * details in text, a profile completeness score, and device state queries. The toast helpers share
 * one cached Toast and its context, so calls from the same context update that toast rather than
 * creating new ones.
 */
package com.lorsanor.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.UserInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
	private static final String TAG = "CommonUtils";
	private static Toast mToast;
	private static Context mContext;

	// gravity -111 keeps the toast's default gravity
	private static void toast(Context context, String content, int gravity,
			int len) {
		// A toast is reused only when it was made for the same context; any other context replaces
		// both cached fields.
		if (mToast != null && mContext == context) {
			mToast.setText(content);
		} else {
			mContext = context;
			mToast = Toast.makeText(context, content, len);
		}
		if (-111 != gravity) {
			mToast.setGravity(gravity, 0, 0);
		}
		mToast.show();
	}

	public static void toast(Context c, String content, int gravity) {
		toast(c, content, gravity, Toast.LENGTH_SHORT);
	}

	public static void toast(Context c, String content) {
		toast(c, content, -111);
	}

	public static void toastLong(Context c, String content) {
		toast(c, content, -111, Toast.LENGTH_LONG);
	}

	/**
	 * Returns null for null, empty or malformed input; the text is trimmed first, so surrounding
	 * whitespace still parses.
	 */
	public static JSONObject convertResp(String resp) {
		JSONObject jResp = null;
		if (TextUtils.isEmpty(resp)) {

		} else {
			try {
				jResp = new JSONObject(resp.trim());
			} catch (JSONException e) {
				Logger.e(TAG, e.getMessage() + ":" + e.getCause());
			}
		}

		return jResp;
	}

	
	public static boolean existContact(String msg) {
		// Matches when the message holds eight digits in a row anywhere, e.g. 'call 12345678' is
		// true but '1234567' is false.
		Pattern p=Pattern.compile("([\\s\\S]*)([\\d]{8})([\\s\\S]*)");  
        Matcher m = p.matcher(msg);  
		return m.matches();
	}
	
	/**
	 * Scores completeness out of 100: the nickname and fifteen numeric fields add 5 each when set
	 * above zero, and hobby and personality add 10 each when non-null; a profile with only a
	 * nickname and height scores 10.
	 */
	public static int calcComplete(UserInfo profile) {
		int c = 0;
		if (profile == null) {
			profile = MyProfile.getProfile(mContext);
		}
		if (!TextUtils.isEmpty(profile.getNickname())) c += 5;
		if (profile.getNation() != null && profile.getNation() > 0) c += 5; //民族
		if (profile.getHeight() != null && profile.getHeight() > 0) c += 5; //身高
		if (profile.getWeight() != null && profile.getWeight() > 0) c += 5; //体重
		if (profile.getBloodType() != null && profile.getBloodType() > 0) c += 5; //血型
		if (profile.getProvince() != null && profile.getProvince() > 0) c += 5; //常住地
		if (profile.getEducation() != null && profile.getEducation() > 0) c += 5; //教育水平
		if (profile.getJob() != null && profile.getJob() > 0) c += 5; //职业
		if (profile.getIncome() != null && profile.getIncome() > 0) c += 5; //收入
		if (profile.getMarriage() != null && profile.getMarriage() > 0) c += 5; //婚姻
		if (profile.getHouse() != null && profile.getHouse() > 0) c += 5; //住房
		if (profile.getSmoke() != null && profile.getSmoke() > 0) c += 5; //吸烟
		if (profile.getDrink() != null && profile.getDrink() > 0) c += 5; //饮酒
		if (profile.getChildren() != null && profile.getChildren() > 0) c += 5; //子女
		if (profile.getRemoteLove() != null && profile.getRemoteLove() > 0) c += 5; //异地恋
		if (profile.getWithParent() != null && profile.getWithParent() > 0) c += 5; //父母同住
		if (profile.getHobby() != null) c += 10; //兴趣爱好
		if (profile.getPersonality() != null) c += 10; //自我评价
		
		return c;
	}

	/*************************************** 检查微信，电话等联系方式（adfa456654乱码，过短的数字串也会被误判） ***********************************************/
	public static boolean containsContact(String cont) {
		boolean ret = false;
		int count = 0;
		if (!TextUtils.isEmpty(cont)) {
			char [] t = cont.toCharArray();
			for(char c : t) {
				if (isContactChar(c)) {
					count++;
				}
			}
		}

		// Six or more characters accepted by isContactChar anywhere in the text, consecutive or
		// not, count as contact details, so 'abc123' gives true.
		if (count > 5) {
			ret = true;
		}
		return ret;
	}

	static boolean isContactChar(final char c) {
		String s = String.valueOf(c);
		// Each character is tested alone; the second pattern is tried only for characters that are
		// not ASCII letters or digits.
		boolean b = s.matches("^[a-zA-Z0-9]*");
		if (!b) {
			b = s.matches("^[\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u2488\u2489\u248a\u248b\u248c\u248d\u248e\u248f\u2490\u3220\u3221\u3222\u3223\u3224\u3225\u3226\u3227\u3228]*");
		}
		return b;
	}
	
	
	
	
	/**
	 * Returns 0 when valid, 1 when empty and 2 otherwise; an optional '(ddd)' or 'ddd-' prefix may
	 * precede eleven digits starting 13, 15 or 18, so '13812345678' gives 0 and '12812345678'
	 * gives 2.
	 */
	public static int isMobile(String mobSrc) {
		if (TextUtils.isEmpty(mobSrc)) return 1;
		
		if (mobSrc.matches("^((\\(\\d{3}\\))|(\\d{3}\\-))?(13\\d{9}|18\\d{9}|15[0123456789]\\d{8})$")) {
			return 0;
		} else {
			return 2;
		}
	}

	/**
	 * Uses the same codes as isMobile: 0 when every character is a digit, 1 when empty, 2
	 * otherwise, e.g. '12a' gives 2.
	 */
	public static int isNumber(String mnum) {
		if (TextUtils.isEmpty(mnum)) return 1;
		
		Pattern p = Pattern.compile("[0-9]*");
		Matcher m = p.matcher(mnum);
		if(!m.matches()) {
			return 2;
		}
		return 0;
	}

	public static boolean isRunningForeground(Context c) {
		boolean isRunningFG = false;
		
		try {
			ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the most recent task is checked; any exception, such as from an empty task
			// list, leaves the result false.
			ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
			String currentPackageName = cn.getPackageName();
			if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(Global.getInstance(c).getPkgName())) {
				isRunningFG = true;
			}
		} catch (Exception e) {
			Logger.e(TAG, "isRunningForeground", e);
		}
    	return isRunningFG;
	}

	public static boolean isScreenOn(Context c) {
		boolean isScreenOn = false;
		
		try {
			PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
			// The result stays false if the power service cannot be queried.
			isScreenOn = pm.isScreenOn();
		} catch (Exception e) {
			Logger.e(TAG, "isScreenOn", e);
		}
    	return isScreenOn;
	}
	
}
