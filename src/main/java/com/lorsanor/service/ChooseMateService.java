/*
 * Reads and saves one user's choose-mate criteria through two API calls, mapping between the
 * ChooseMate getters and setters and the reply's JSON fields. get sends an unsigned request for
 * any user id. set sends the current user's criteria signed with the password from the stored
 * account. Both wrap their work in a catch that logs, so callers see only null or false.
 */
package com.lorsanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.ChooseMate;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * A user's choose-mate criteria on the server. Neither call throws: the callers' threads do not
 * catch.
 */
public class ChooseMateService {

	/**
	 * The Context is used only to build the common request params and to read the stored account.
	 */
	private Context context;
	static final String TAG = "ChooseMateService";

	public ChooseMateService(Context context) {
		this.context = context;
	}

	// 获取择偶条件
	public ChooseMate get(int userId) {
		ChooseMate ret = null;
		try {
			String url = Constant.URL_API + "choose_mate/get";
			HttpHelper hh = new HttpHelper();

			Map<String, Object> params = ParamUtils.getParams(context);
			params.put("user_id", userId);

			String strRet = hh.getHtml(url, params, null);
			if (!TextUtils.isEmpty(strRet)) {
				JSONObject jsonRet = CommonUtils.convertResp(strRet);
				int retCode = jsonRet.optInt("ret_code", 10);
				if (retCode == 0) {
					JSONObject data = jsonRet.optJSONObject("data");
					if (data != null) {
						ret = new ChooseMate();
						// optInt yields 0 for a missing or non-numeric field, so a partly filled
						// reply still builds a ChooseMate with zeros in those fields.
						ret.setAgeFrom(data.optInt("age_from"));
						ret.setAgeTo(data.optInt("age_to"));
						ret.setLocation(data.optInt("location"));
						ret.setHeightFrom(data.optInt("height_from"));
						ret.setHeightTo(data.optInt("height_to"));
						ret.setEducation(data.optInt("education"));
						ret.setIncome(data.optInt("income"));
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "get choose mate fail.", e);
		}
		return ret;
	}

	// 保存择偶条件
	public boolean set(ChooseMate cm) {
		// False without a request when no usable account exists; true only for ret_code 0.
		boolean ret = false;
		try {
			String password = "";
			boolean valid = true;

			// The account from FileUtils comes first; MyProfile.getAccount is used only when that
			// read gives null.
			String[] account = FileUtils.readAccount(context);
			if (account == null) {
				account = MyProfile.getAccount(context);
			}
			if (account != null) {
				// When the first account entry is empty the account is treated as unusable, valid
				// stays false and no request is made.
				if (!account[0].equals("")) {
					// The second account entry is used only to sign the request below.
					password = account[1];
				} else {
					valid = false;
				}
			} else {
				valid = false;
			}

			if (valid) {
				String url = Constant.URL_API + "choose_mate/set";
				HttpHelper hh = new HttpHelper();

				Map<String, Object> params = ParamUtils.getParams(context);
				// The user id comes from MyProfile.userId, not from cm, so this only ever saves
				// the signed-in user's criteria.
				params.put("user_id", MyProfile.userId);
				params.put("age_from", cm.getAgeFrom());
				params.put("age_to", cm.getAgeTo());
				params.put("location", cm.getLocation());
				params.put("height_from", cm.getHeightFrom());
				params.put("height_to", cm.getHeightTo());
				params.put("education", cm.getEducation());
				params.put("income", cm.getIncome());

				// If the password and the signature did not match, the call would fail like any
				// other request with a nonzero ret_code.
				String sign = ParamUtils.signSecret(password);
				String strRet = hh.getHtml(url, params, sign);
				if (!TextUtils.isEmpty(strRet)) {
					JSONObject jsonRet = CommonUtils.convertResp(strRet);
					// A reply missing ret_code gets 10, so only an explicit 0 makes set return
					// true.
					int retCode = jsonRet.optInt("ret_code", 10);
					if (retCode == 0) {
						ret = true;
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "set choose mate fail.", e);
		}
		return ret;
	}

}
