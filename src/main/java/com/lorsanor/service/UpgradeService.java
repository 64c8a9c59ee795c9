/*
 * Checks for a newer app version with a single unsigned request that carries only the common
 * params, no user id, and returns the reply's data object.
 */
package com.lorsanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the server whether a newer version of the app exists.
 */
public class UpgradeService {

	/**
	 * Used only to build the common params.
	 */
	private Context context;
	static final String TAG = "UpgradeService";

	public UpgradeService(Context context) {
		this.context = context;
	}

	// 检查新版本
	public JSONObject upgrade() {
		// Returns the reply's data (url, name, ver), url being "" when nothing is newer; null on
		// failure. The installed versionName goes as "ver", one of the common params.
		JSONObject ret = null;
		String url = Constant.URL_API + "upgrade";
		HttpHelper hh = new HttpHelper();

		// No user_id is added, so the check does not depend on a signed-in user.
		Map<String, Object> params = ParamUtils.getParams(context);

		String strRet = hh.getHtml(url, params, null);
		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			int retCode = jsonRet.optInt("ret_code", 10);
			if (retCode == 0) {
				// The caller must test url in the returned data before offering a download; a
				// missing data object also yields null.
				ret = jsonRet.optJSONObject("data");
			}
		}
		return ret;
	}

}
