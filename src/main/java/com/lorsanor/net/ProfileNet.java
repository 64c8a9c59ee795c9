/*
 * Wraps the profile endpoints under Constant.URL_API: each method starts from the map
 * ParamUtils.getParams returns, adds its own fields, sends it with HttpHelper.getHtml and reads
 * ret_code from the JSON that CommonUtils.convertResp parses out of the reply. getProfiles returns
 * other users' profiles, while refreshProfile writes the current user's profile into MyProfile and
 * the local ProfileMapper store. The update methods return an int code, where 20 means no reply
 * was obtained and 10 means the reply carried no ret_code. uptProfile and uptFeeling also sign
 * their request with a value derived from the stored password, looked up first through FileUtils
 * and then through MyProfile.
 */
package com.lorsanor.net;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.Account;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.ParamUtils;
import com.lorsanor.utils.StringUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProfileNet {

	/**
	 * Returns null with no request when the id list is null or empty, and also when the reply is
	 * empty or ret_code is not 0; the ids go to the server as one user_ids string built by
	 * StringUtils.listToString. A null from UserInfo.convert for a missing or empty items array is
	 * passed straight through.
	 */
	public static List<UserInfo> getProfiles(Context context, List<Integer> contactIds) {
		if (contactIds == null || contactIds.size() == 0) {
			return null;
		}
		
		String urlApi = Constant.URL_API + "get_profiles";
		
		String strRet = null;
		List<UserInfo> resultList = null;
		
		HttpHelper http = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_ids", StringUtils.listToString(contactIds));
		
		strRet = http.getHtml(urlApi, params, null);
		
		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			// Defaulting to 10 makes a reply with no ret_code count as a failure, never as the
			// success code 0.
			int retCode = jsonRet.optInt("ret_code", 10);
			
			if (retCode == 0) {
				JSONObject data = jsonRet.optJSONObject("data");
				JSONArray items = data.optJSONArray("items");
				
				resultList = UserInfo.convert(items);
			}
		}
		
		return resultList;
	}
	
	/**
	 * Does nothing unless MyProfile.userId is positive, so it has no effect before a user id is
	 * known.
	 */
	public static void refreshProfile(Context context) {
		if (MyProfile.userId > 0) {
			String urlApi = Constant.URL_API + "get_profile";
			
			String strRet = null;
			
			HttpHelper http = new HttpHelper();
			Map<String, Object> params = ParamUtils.getParams(context);
			params.put("user_id", MyProfile.userId);
			// self=1 marks the request as being for the caller's own profile, as opposed to
			// getProfiles for other users.
			params.put("self", 1);
			
			strRet = http.getHtml(urlApi, params, null);
			
			if (!TextUtils.isEmpty(strRet)) {
				JSONObject jsonRet = CommonUtils.convertResp(strRet);
				int retCode = jsonRet.optInt("ret_code", 10);
				
				if (retCode == 0) {
					JSONObject data = jsonRet.optJSONObject("data");
					
					if (data != null) {
						// Built field by field rather than with convert, so the inte* values are
						// filled here; username, password, deadline, mobilePublish and qqPublish
						// are not set and stay null in the stored copy.
						UserInfo profile = new UserInfo();
						profile.setUserId(MyProfile.userId);
						profile.setNickname(data.optString("nickname"));
						profile.setNicknameNew(data.optString("nickname_new"));
						profile.setSex(data.optInt("sex"));
						profile.setAvatar(data.optString("avatar"));
						profile.setAvatarNew(data.optInt("avatar_new"));
						profile.setFeeling(data.optString("feeling"));
						profile.setBirthday(data.optString("birthday"));
						profile.setNation(data.optInt("nation"));
						profile.setProvince(data.optInt("province"));
						profile.setCity(data.optInt("city"));
						profile.setNativePlace(data.optInt("native_place"));
						profile.setIdentity(data.optInt("identity"));
						profile.setHeight(data.optInt("height"));
						profile.setWeight(data.optInt("weight"));
						profile.setEducation(data.optInt("education"));
						profile.setJob(data.optInt("job"));
						profile.setIncome(data.optInt("income"));
						profile.setBloodType(data.optInt("blood_type"));
						profile.setMarriage(data.optInt("marriage"));
						profile.setFaith(data.optInt("faith"));
						profile.setSmoke(data.optInt("smoke"));
						profile.setDrink(data.optInt("drink"));
						profile.setHouse(data.optInt("house"));
						profile.setChildren(data.optInt("children"));
						profile.setRemoteLove(data.optInt("remote_love"));
						profile.setWithParent(data.optInt("with_parent"));
						profile.setMobile(data.optString("mobile"));
						profile.setQq(data.optString("qq"));
						profile.setHobby(data.optString("hobby"));
						profile.setPersonality(data.optString("personality"));
						profile.setInteIdentity(data.optInt("inte_identity"));
						profile.setInteMobile(data.optInt("inte_mobile"));
						profile.setIntePhoto(data.optInt("inte_photo"));
						profile.setInteProfile(data.optInt("inte_profile"));
						
						// MyProfile gets the new profile first; then select deciding between save
						// and update keeps the local store to one insert followed by overwrites.
						MyProfile.setProfile(profile);
						
						ProfileMapper profileMapper = new ProfileMapper(context);
						UserInfo stored = profileMapper.select();
						
						if (stored == null) {
							profileMapper.save(profile);
						} else {
							profileMapper.update(profile);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sends both the current and the new username and password, unsigned (third argument null),
	 * and returns the server's ret_code, 10 when the reply lacks one, or 20 when the reply is
	 * empty.
	 */
	public static int uptAccount(Context context, Account account) {
		int ret = 20;
		
		String urlApi = Constant.URL_API + "upt_account";
		
		String strRet = null;
		
		HttpHelper http = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", account.getUserId());
		params.put("username", account.getUsername());
		params.put("password", account.getPassword());
		params.put("new_username", account.getNewUsername());
		params.put("new_password", account.getNewPassword());
		
		strRet = http.getHtml(urlApi, params, null);
		
		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			ret = jsonRet.optInt("ret_code", 10);
		}
		
		return ret;
	}
	
	/**
	 * Only fields with a value are added, so the server receives just what the caller set: Integer
	 * fields are skipped when null, nickname and birthday also when empty, while hobby and
	 * personality are sent even as empty strings. Fields with no check here, such as sex, faith or
	 * mobile, are never sent.
	 */
	public static int uptProfile(Context context, UserInfo profile) {
		int ret = 20;
		
		String urlApi = Constant.URL_API + "upt_profile";
		
		String strRet = null;
		
		HttpHelper http = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", profile.getUserId());
		
		if (!TextUtils.isEmpty(profile.getNickname())) {
			params.put("nickname", profile.getNickname());
		}
		
		if (!TextUtils.isEmpty(profile.getBirthday())) {
			params.put("birthday", profile.getBirthday());
		}
		
		if (profile.getProvince() != null) {
			params.put("province", profile.getProvince());
		}
		
		if (profile.getCity() != null) {
			params.put("city", profile.getCity());
		}
		
		if (profile.getNation() != null) {
			params.put("nation", profile.getNation());
		}
		
		if (profile.getHeight() != null) {
			params.put("height", profile.getHeight());
		}
		
		if (profile.getWeight() != null) {
			params.put("weight", profile.getWeight());
		}
		
		if (profile.getEducation() != null) {
			params.put("education", profile.getEducation());
		}
		
		if (profile.getJob() != null) {
			params.put("job", profile.getJob());
		}
		
		if (profile.getIncome() != null) {
			params.put("income", profile.getIncome());
		}
		
		if (profile.getBloodType() != null) {
			params.put("blood_type", profile.getBloodType());
		}
		
		if (profile.getMarriage() != null) {
			params.put("marriage", profile.getMarriage());
		}
		
		if (profile.getSmoke() != null) {
			params.put("smoke", profile.getSmoke());
		}
		
		if (profile.getDrink() != null) {
			params.put("drink", profile.getDrink());
		}
		
		if (profile.getHouse() != null) {
			params.put("house", profile.getHouse());
		}
		
		if (profile.getChildren() != null) {
			params.put("children", profile.getChildren());
		}
		
		if (profile.getRemoteLove() != null) {
			params.put("remote_love", profile.getRemoteLove());
		}
		
		if (profile.getWithParent() != null) {
			params.put("with_parent", profile.getWithParent());
		}
		
		if (profile.getHobby() != null) {
			params.put("hobby", profile.getHobby());
		}
		
		if (profile.getPersonality() != null) {
			params.put("personality", profile.getPersonality());
		}
		
		boolean hasAccount = false;
		String password = "";
		
		// The account from FileUtils is used when present; MyProfile.getAccount is consulted only
		// when that returns null. Entry 0 must be non-empty for entry 1 to be taken as the
		// password.
		String[] account = FileUtils.readAccount(context);
		
		if (account == null) {
			account = MyProfile.getAccount(context);
		}
		
		if (account != null) {
			if (!account[0].equals("")) {
				password = account[1];
				
				hasAccount = true;
			} else {
				hasAccount = false;
			}
		}
		
		// With no account, or an empty first entry, no request is made and 20 is returned.
		// Otherwise the password, after passing through ParamUtils.signSecret, goes as the third argument
		// to getHtml.
		if (hasAccount) {
			String sign = ParamUtils.signSecret(password);
			strRet = http.getHtml(urlApi, params, sign);
			
			if (!TextUtils.isEmpty(strRet)) {
				JSONObject jsonRet = CommonUtils.convertResp(strRet);
				ret = jsonRet.optInt("ret_code", 10);
			}
		}
		
		return ret;
	}
	
	/**
	 * Uses the same account lookup as uptProfile but does it before building the parameters, so
	 * when no usable account exists nothing is built or sent and 20 is returned.
	 */
	public static int uptFeeling(Context context, int userId, String feeling) {
		int ret = 20;
		
		String urlApi = Constant.URL_API + "upt_feeling";
		
		String strRet = null;
		
		boolean hasAccount = false;
		String password = "";
		
		String[] account = FileUtils.readAccount(context);
		
		if (account == null) {
			account = MyProfile.getAccount(context);
		}
		
		if (account != null) {
			if (!account[0].equals("")) {
				password = account[1];
				
				hasAccount = true;
			} else {
				hasAccount = false;
			}
		}
		
		if (hasAccount) {
			HttpHelper http = new HttpHelper();
			Map<String, Object> params = ParamUtils.getParams(context);
			params.put("user_id", userId);
			params.put("feeling", feeling);
			
			String sign = ParamUtils.signSecret(password);
			strRet = http.getHtml(urlApi, params, sign);
			
			if (!TextUtils.isEmpty(strRet)) {
				JSONObject jsonRet = CommonUtils.convertResp(strRet);
				ret = jsonRet.optInt("ret_code", 10);
			}
		}
		
		return ret;
	}
}
