/*
 * Runs one page of the user search: it combines the query conditions saved by
 * MyProfile.getQueryParams with a paging cursor, sends an unsigned request, and returns the page
 * as a map. Callers page by passing the returned last_id back in until next_page is false.
 */
package com.lorsanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.QueryParams;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged search with the saved query conditions.
 */
public class SearchService {

	static final String TAG = "SearchService";

	/**
	 * Fetches the page after lastId (0 for the first page). On success the map always holds
	 * "last_id" (Integer) and "next_page" (Boolean); "items" (List of UserInfo) is there only when
	 * the page has users. Null on failure.
	 */
	public static Map<String, Object> getData(Context context, int lastId) {
		Map<String, Object> ret = null;
		String url = Constant.URL_API + "search";
		HttpHelper hh = new HttpHelper();

		// The saved conditions are read on every call, so a change to them takes effect on the
		// next page fetched.
		QueryParams query = MyProfile.getQueryParams(context);

		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", MyProfile.userId);
		// The cursor: 0 asks for the first page, and any other value is a last_id returned by the
		// previous call.
		params.put("last_id", lastId);
		params.put("age_from", query.ageFrom);
		params.put("age_to", query.ageTo);
		params.put("location", query.location);
		params.put("height_from", query.heightFrom);
		params.put("height_to", query.heightTo);
		params.put("marriage", query.marriage);
		params.put("income", query.income);

		String strRet = hh.getHtml(url, params, null);
		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			int retCode = jsonRet.optInt("ret_code", 10);
			if (retCode == 0) {
				JSONObject data = jsonRet.optJSONObject("data");
				ret = new HashMap<String, Object>();
				// optInt and optBoolean give 0 and false for missing fields, so a reply without
				// them looks like a last page.
				ret.put("last_id", data.optInt("last_id"));
				ret.put("next_page", data.optBoolean("next_page"));
				JSONArray items = data.optJSONArray("items");
				List<UserInfo> list = UserInfo.convert(items);
				// A page can arrive with no users yet still report next_page true, so callers must
				// handle a map without items.
				if (list != null) {
					ret.put("items", list);
				}
			}
		}
		return ret;
	}

}
