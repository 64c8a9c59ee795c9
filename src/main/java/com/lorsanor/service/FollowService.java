/*
 * Fetches the current user's follow list and adds or cancels one follow, all through unsigned API
 * calls keyed by MyProfile.userId. add and cancel differ only in their path, so both go through
 * one shared call method. None of them catch exceptions themselves.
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
 * The users the current user follows. The local follow id list (MyProfile.getFollows) is kept by
 * the callers.
 */
public class FollowService {

	/**
	 * Used only to build the common params for each request.
	 */
	private Context context;
	static final String TAG = "FollowService";

	public FollowService(Context context) {
		this.context = context;
	}

	// 获取关注列表
	public List<UserInfo> get() {
		// Null on failure or when the user follows nobody.
		List<UserInfo> ret = null;
		String url = Constant.URL_API + "follow/get";
		HttpHelper hh = new HttpHelper();

		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", MyProfile.userId);

		// With no signature, the server identifies the user only by the user_id param.
		String strRet = hh.getHtml(url, params, null);
		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			int retCode = jsonRet.optInt("ret_code", 10);
			if (retCode == 0) {
				JSONObject data = jsonRet.optJSONObject("data");
				JSONArray items = data.optJSONArray("items");
				// The items array from the reply's data is handed to UserInfo.convert, which
				// builds the returned list.
				ret = UserInfo.convert(items);
			}
		}
		return ret;
	}

	// 关注
	public Boolean add(int followId) {
		// Both add and cancel send the same two params, user_id and follow_id; the path alone
		// picks the action.
		return call("follow/add", followId);
	}

	// 取消关注
	public Boolean cancel(int followId) {
		return call("follow/cancel", followId);
	}

	/**
	 * True only for ret_code 0.
	 */
	private Boolean call(String path, int followId) {
		boolean ret = false;
		String url = Constant.URL_API + path;
		HttpHelper hh = new HttpHelper();

		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", MyProfile.userId);
		params.put("follow_id", followId);

		String strRet = hh.getHtml(url, params, null);
		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			// A missing ret_code becomes 10, so an unparsed or partial reply counts as a failure.
			int retCode = jsonRet.optInt("ret_code", 10);
			if (retCode == 0) {
				ret = true;
			}
		}
		return ret;
	}

}
