/*
 * Places a UnionPay (UPMP) order for one item with an unsigned request tied to MyProfile.userId,
 * and returns the reply's data so the caller can start payment with the returned tn. It has a
 * single method and no shared state beyond the context.
 */
package com.lorsanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * UnionPay (UPMP) orders. The call runs on a bare thread, so every failure is caught and logged
 * here.
 */
public class OrderUpmpService {

	/**
	 * Used only to build the common params.
	 */
	private Context context;
	static final String TAG = "OrderUpmpService";

	public OrderUpmpService(Context context) {
		this.context = context;
	}

	// 下单，获取银联交易流水号
	public JSONObject getTn(int merId) {
		// The reply's data (order_id, tn), or null on failure.
		JSONObject ret = null;
		try {
			String url = Constant.URL_API + "order/upmp";
			HttpHelper hh = new HttpHelper();

			Map<String, Object> params = ParamUtils.getParams(context);
			params.put("user_id", MyProfile.userId);
			// mer_id picks the item; the server creates the order and returns its transaction
			// number.
			params.put("mer_id", merId);

			String strRet = hh.getHtml(url, params, null);
			if (!TextUtils.isEmpty(strRet)) {
				JSONObject jsonRet = CommonUtils.convertResp(strRet);
				int retCode = jsonRet.optInt("ret_code", 10);
				if (retCode == 0) {
					// The data object is returned as sent, and a missing one yields null as well;
					// callers must check for null before reading tn.
					ret = jsonRet.optJSONObject("data");
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "get upmp tn fail.", e);
		}
		return ret;
	}

}
