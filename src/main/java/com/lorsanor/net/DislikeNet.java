/*
 * Calls the server's dislike endpoints synchronously through HttpHelper.getHtml, so callers must
 * run it off the main thread. Each request starts from ParamUtils.getParams and adds
 * MyProfile.userId; the reply goes through CommonUtils.convertResp, and ret_code 0 means success.
 * getAll turns the data.ids array into a set, while add and remove share call and differ only in
 * the path.
 */
package com.lorsanor.net;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current user's blocked list on the server.
 */
public final class DislikeNet {

	/**
	 * Returns the ids the user has blocked (an empty set when none), or null when the request
	 * fails or ret_code is not 0.
	 */
	public static Set<Integer> getAll(Context context) {
		Set<Integer> ret = null;

		String urlApi = Constant.URL_API + "dislike/get";

		HttpHelper http = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", MyProfile.userId);

		// A null sign means no sign param is added to the request.
		String strRet = http.getHtml(urlApi, params, null);

		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			// A reply without ret_code counts as 10, which is not 0, so getAll then returns null.
			int retCode = jsonRet.optInt("ret_code", 10);

			if (retCode == 0) {
				ret = new HashSet<Integer>();
				JSONObject data = jsonRet.optJSONObject("data");
				// On success without data or ids an empty set comes back, which tells "nothing
				// blocked" apart from a failure (null).
				JSONArray ids = data == null ? null : data.optJSONArray("ids");
				if (ids != null) {
					for (int i = 0; i < ids.length(); i++) {
						// optInt gives 0 for an entry that is not a number, so such an entry adds
						// 0 to the set.
						ret.add(ids.optInt(i));
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Blocks the contact. Returns 20 on an empty reply, 10 when it has no ret_code, otherwise the
	 * server's code.
	 */
	public static int add(Context context, int contactId) {
		return call(context, "dislike/add", contactId);
	}

	/**
	 * Unblocks the contact, with the same return codes as add.
	 */
	public static int remove(Context context, int contactId) {
		return call(context, "dislike/remove", contactId);
	}

	private static int call(Context context, String path, int contactId) {
		// Stays 20 when getHtml returns null or "", after an exception or a status other than 200.
		int ret = 20;

		String urlApi = Constant.URL_API + path;

		HttpHelper http = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", MyProfile.userId);
		params.put("contact_id", contactId);

		String strRet = http.getHtml(urlApi, params, null);

		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			ret = jsonRet.optInt("ret_code", 10);
		}

		return ret;
	}
}
