/*
 * Fetches one batch of users for the Lucky screen with a single unsigned request for the current
 * user, and converts the reply's items with UserInfo.convert. The call blocks, so it belongs on a
 * worker thread.
 */
package com.lorsanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A random batch of other users for the Lucky screen.
 */
public class LuckyService {

	/**
	 * Only a tag; nothing in this method logs.
	 */
	static final String TAG = "LuckyService";

	/**
	 * Returns an ArrayList (LuckyFragment clones it), or null on failure or an empty batch.
	 */
	public static List<UserInfo> getLucky(Context context) {
		List<UserInfo> ret = null;
		String url = Constant.URL_API + "lucky";
		HttpHelper hh = new HttpHelper();

		Map<String, Object> params = ParamUtils.getParams(context);
		// Only the common params and the current user's id are sent, so each call asks the server
		// for a fresh batch.
		params.put("user_id", MyProfile.userId);

		String strRet = hh.getHtml(url, params, null);
		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			int retCode = jsonRet.optInt("ret_code", 10);
			if (retCode == 0) {
				JSONObject data = jsonRet.optJSONObject("data");
				JSONArray items = data.optJSONArray("items");
				// The items array goes straight to UserInfo.convert, whose result is returned as
				// is.
				ret = UserInfo.convert(items);
			}
		}
		return ret;
	}

}
