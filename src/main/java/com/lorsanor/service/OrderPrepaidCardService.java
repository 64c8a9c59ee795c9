/*
 * Submits a prepaid phone card's type, serial number and password as payment for one item. Unlike
 * the other order services it reports failure by throwing, so the caller must catch.
 */
package com.lorsanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Payment with a prepaid phone card.
 */
public class OrderPrepaidCardService {

	/**
	 * Used only to build the common params.
	 */
	private Context context;
	static final String TAG = "OrderPrepaidCardService";

	public OrderPrepaidCardService(Context context) {
		this.context = context;
	}

	// 提交充值卡
	public void submit(int merId, String cardType, String sn, String pwd) throws Exception {
		// Returns only when the server accepted the card; an empty reply or any ret_code but 0
		// throws.
		String url = Constant.URL_API + "order/prepaid_card";
		HttpHelper hh = new HttpHelper();

		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", MyProfile.userId);
		params.put("mer_id", merId);
		params.put("card_type", cardType);
		params.put("sn", sn);
		// The card password goes as a plain param; the request is not signed.
		params.put("pwd", pwd);

		String strRet = hh.getHtml(url, params, null);
		if (TextUtils.isEmpty(strRet)) {
			throw new Exception("prepaid card submit: no reply");
		}
		JSONObject jsonRet = CommonUtils.convertResp(strRet);
		// A reply without ret_code gets 10, so it throws with "ret_code 10" in the message.
		int retCode = jsonRet.optInt("ret_code", 10);
		if (retCode != 0) {
			// Each failure gets its own message, so a caller can show or log why the submit
			// failed.
			throw new Exception("prepaid card submit: ret_code " + retCode);
		}
	}

}
