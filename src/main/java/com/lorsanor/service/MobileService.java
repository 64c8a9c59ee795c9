/*
 * Requests a phone verification code, submits the code the user enters, and records a bound number
 * locally. Both network methods take the account pair from FileUtils, falling back to MyProfile.
 * They sign the request with the pair's second element and return the reply's ret_code. uptMobile
 * sends no request.
 */
package com.lorsanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

import org.json.JSONObject;

public class MobileService {

	private Context context;
	private ProfileMapper profileMapper;
	static final String TAG = "MobileService";

	public MobileService(Context context) {
		this.context = context;
		profileMapper = new ProfileMapper(context);
	}

	// 发送验证码
	public int getAuthCode(String mobile) {
		// This value is returned unchanged when no usable account is found or the reply is empty.
		// A parsed reply without ret_code yields 10 instead.
		int retCode = 4;
		String password = "";
		boolean valid = true;

		// If account[0] is empty, the account counts as unusable and no request is sent. Otherwise
		// account[1] is the secret used for signing.
		String[] account = FileUtils.readAccount(context);
		if (account == null) {
			account = MyProfile.getAccount(context);
		}
		if (account != null) {
			if (!account[0].equals("")) {
				password = account[1];
			} else {
				valid = false;
			}
		} else {
			valid = false;
		}

		if (valid) {
			String url = Constant.URL_API + "mobile/get_auth_code";
			HttpHelper hh = new HttpHelper();

			Map<String, Object> params = ParamUtils.getParams(context);
			// The user id comes from MyProfile's cached profile, not from the account pair.
			params.put("user_id", MyProfile.getProfile(context).getUserId());
			params.put("mobile", mobile);

			String sign = ParamUtils.signSecret(password);
			String strRet = hh.getHtml(url, params, sign);
			if (!TextUtils.isEmpty(strRet)) {
				JSONObject jsonRet = CommonUtils.convertResp(strRet);
				retCode = jsonRet.optInt("ret_code", 10);
			} else {
				retCode = 4;
			}
		}

		return retCode;
	}

	// 提交验证码
	public int submit(String mobile, String code) {
		// Unlike getAuthCode, this starts at 0. It stays 0 when no account is usable or the reply
		// is empty; only a parsed reply changes it.
		int retCode = 0;
		String password = "";
		boolean valid = true;

		String[] account = FileUtils.readAccount(context);
		if (account == null) {
			account = MyProfile.getAccount(context);
		}
		if (account != null) {
			if (!account[0].equals("")) {
				password = account[1];
			} else {
				valid = false;
			}
		} else {
			valid = false;
		}

		if (valid) {
			String url = Constant.URL_API + "mobile/auth";
			HttpHelper hh = new HttpHelper();

			Map<String, Object> params = ParamUtils.getParams(context);
			params.put("user_id", MyProfile.getProfile(context).getUserId());
			params.put("mobile", mobile);
			params.put("code", code);

			String sign = ParamUtils.signSecret(password);
			String strRet = hh.getHtml(url, params, sign);
			if (!TextUtils.isEmpty(strRet)) {
				JSONObject jsonRet = CommonUtils.convertResp(strRet);
				retCode = jsonRet.optInt("ret_code", 10);
			}
		}
		
		return retCode;
	}

	// 绑定手机号码
	public void uptMobile(String mobile) {
		UserInfo user = MyProfile.getProfile(context);
		user.setMobile(mobile);
		// The number is marked as bound with flag value 1. The profile is then stored back in
		// MyProfile, and the mobile value is written through ProfileMapper.
		user.setInteMobile(1);
		MyProfile.setProfile(user);
		profileMapper.updateMobile(user.getUserId(), mobile);
	}

}
