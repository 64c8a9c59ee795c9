/*
 * Places an Alipay order and reports the payment result, both through unsigned requests tied to
 * MyProfile.userId. getTransData must come first: its data holds the order_id that result later
 * sends back along with the outcome.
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
 * Alipay orders. The calls run on bare threads, so every failure is caught and logged here.
 */
public class OrderAlipayService {

	/**
	 * Used only to build the common params.
	 */
	private Context context;
	static final String TAG = "OrderAlipayService";

	public OrderAlipayService(Context context) {
		this.context = context;
	}

	// 下单，获取支付宝交易数据
	public JSONObject getTransData(int merId) {
		// The reply's data (trans_data, order_id), or null on failure.
		JSONObject ret = null;
		try {
			String url = Constant.URL_API + "order/alipay";
			HttpHelper hh = new HttpHelper();

			Map<String, Object> params = ParamUtils.getParams(context);
			params.put("user_id", MyProfile.userId);
			// mer_id picks the item being bought; the server prices it and returns the order data.
			params.put("mer_id", merId);

			String strRet = hh.getHtml(url, params, null);
			if (!TextUtils.isEmpty(strRet)) {
				JSONObject jsonRet = CommonUtils.convertResp(strRet);
				int retCode = jsonRet.optInt("ret_code", 10);
				if (retCode == 0) {
					// The data object is returned as the server sent it, so callers read its keys
					// themselves; a missing data object also yields null.
					ret = jsonRet.optJSONObject("data");
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "get alipay trans data fail.", e);
		}
		return ret;
	}

	// 上传支付结果
	public void result(String orderId, String status, String success, String memo) {
		try {
			String url = Constant.URL_API + "order/alipay_result";
			HttpHelper hh = new HttpHelper();

			Map<String, Object> params = ParamUtils.getParams(context);
			params.put("user_id", MyProfile.userId);
			// All four values are passed through as given, so the caller must supply the order_id
			// that getTransData returned.
			params.put("order_id", orderId);
			params.put("status", status);
			params.put("success", success);
			params.put("memo", memo);

			hh.getHtml(url, params, null);
		} catch (Exception e) {
			Logger.e(TAG, "upload alipay result fail.", e);
		}
	}

}
