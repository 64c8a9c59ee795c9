/*
 * Fetches the current user's system notices with one unsigned request and maps each reply item to
 * a SysMsg holding its content and send time. The order of the list is the order of the reply's
 * items array.
 */
package com.lorsanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.SysMsg;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * System notices, newest first as the server sends them.
 */
public class SysMsgService {

	/**
	 * Used only to build the common params.
	 */
	private Context context;
	static final String TAG = "SysMsgService";

	public SysMsgService(Context context) {
		this.context = context;
	}

	// 获取系统消息
	public List<SysMsg> get() {
		// Null on failure or when there are no notices.
		List<SysMsg> ret = null;
		String url = Constant.URL_API + "sys_msg/get";
		HttpHelper hh = new HttpHelper();

		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", MyProfile.userId);

		String strRet = hh.getHtml(url, params, null);
		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			int retCode = jsonRet.optInt("ret_code", 10);
			if (retCode == 0) {
				JSONObject data = jsonRet.optJSONObject("data");
				JSONArray items = data.optJSONArray("items");
				// An empty or missing items array leaves ret null rather than an empty list.
				if (items != null && items.length() > 0) {
					ret = new ArrayList<SysMsg>();
					for (int i = 0; i < items.length(); i++) {
						JSONObject obj = items.optJSONObject(i);
						// Non-object elements are skipped, so the list can hold fewer entries than
						// the array.
						if (obj != null) {
							SysMsg sysMsg = new SysMsg();
							sysMsg.setContent(obj.optString("content"));
							// send_time is kept as the server's string, not parsed; optString
							// gives an empty string when it is missing.
							sysMsg.setSendTime(obj.optString("send_time"));
							ret.add(sysMsg);
						}
					}
				}
			}
		}
		return ret;
	}

}
