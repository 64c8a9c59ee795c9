/*
 * Reads and updates the current user's account and profile. It keeps the server, the ProfileMapper
 * table, MyProfile's cache and the FileUtils account file in step. Each update method calls
 * ProfileNet first, writes locally only when that returns 0, and returns the code. The static
 * refreshProfile is also called by MsgService.
 */
package com.lorsanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.Account;
import com.lorsanor.domain.Feeling;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.utils.FileUtils;

import java.util.List;

public class ProfileService {

	private Context context;
	private ProfileMapper profileMapper;

	public ProfileService(Context context) {
		this.context = context;
		profileMapper = new ProfileMapper(context);
	}

	// 批量获取用户资料
	public List<UserInfo> getProfiles(List<Integer> userIds) {
		return ProfileNet.getProfiles(context, userIds);
	}
		
	// 获得账号信息
	public String[] getAccount() {
		// Checks three sources in order: the FileUtils account file, MyProfile, then the username
		// and password stored through ProfileMapper. Returns null only when all three yield
		// nothing.
		String[] account = FileUtils.readAccount(context);
		if (account == null){
			account = MyProfile.getAccount(context);
			if (account == null){
				UserInfo profile = profileMapper.select();
				if (profile != null){
					account = new String[]{profile.getUsername(), profile.getPassword()};
				}
			}
		}
		return account;
	}

	// 更新账号
	public int uptAccount(Account account) {
		// Local stores change only after the server returns 0. The account file, the database and
		// the object from MyProfile.getProfile all receive the new username and password.
		int ret = ProfileNet.uptAccount(context, account);
		if (ret == 0) {
			FileUtils.writeAccount(context, account.getNewUsername(), account.getNewPassword());
			profileMapper.updateAccount(account);
			
			UserInfo user = MyProfile.getProfile(context);
			user.setUsername(account.getNewUsername());
			user.setPassword(account.getNewPassword());
		}
				
		return ret;
	}

	// 更新个人资料
	public int uptProfile(UserInfo profile) {
		int ret = 0;

		// 只提交改变了的项		
		UserInfo me = MyProfile.getProfile(context);
		UserInfo user = new UserInfo();
		if (!profile.getBirthday().equals(me.getBirthday()))
			user.setBirthday(profile.getBirthday());
		if (profile.getBloodType() != null && !profile.getBloodType().equals(me.getBloodType()))
			user.setBloodType(profile.getBloodType());
		if (profile.getChildren() != null && !profile.getChildren().equals(me.getChildren()))
			user.setChildren(profile.getChildren());
		if (profile.getCity() != null && !profile.getCity().equals(me.getCity()))
			user.setCity(profile.getCity());
		if (profile.getDrink() != null && !profile.getDrink().equals(me.getDrink()))
			user.setDrink(profile.getDrink());
		if (profile.getEducation() != null && !profile.getEducation().equals(me.getEducation()))
			user.setEducation(profile.getEducation());
		if (profile.getHeight() != null && !profile.getHeight().equals(me.getHeight()))
			user.setHeight(profile.getHeight());
		if (profile.getWeight() != null && !profile.getWeight().equals(me.getWeight()))
			user.setWeight(profile.getWeight());
		if (profile.getHouse() != null && !profile.getHouse().equals(me.getHouse()))
			user.setHouse(profile.getHouse());
		if (profile.getIncome() != null && !profile.getIncome().equals(me.getIncome()))
			user.setIncome(profile.getIncome());
		if (profile.getJob() != null && !profile.getJob().equals(me.getJob()))
			user.setJob(profile.getJob());
		if (profile.getMarriage() != null && !profile.getMarriage().equals(me.getMarriage()))
			user.setMarriage(profile.getMarriage());
		if (profile.getNation() != null && !profile.getNation().equals(me.getNation()))
			user.setNation(profile.getNation());
		// Nickname also skips an empty string, not only null.
		if (!TextUtils.isEmpty(profile.getNickname()) && !profile.getNickname().equals(me.getNickname()))
			user.setNickname(profile.getNickname());
		if (profile.getProvince() != null && !profile.getProvince().equals(me.getProvince()))
			user.setProvince(profile.getProvince());
		if (profile.getRemoteLove() != null && !profile.getRemoteLove().equals(me.getRemoteLove()))
			user.setRemoteLove(profile.getRemoteLove());
		if (profile.getSmoke() != null && !profile.getSmoke().equals(me.getSmoke()))
			user.setSmoke(profile.getSmoke());
		if (profile.getWithParent() != null && !profile.getWithParent().equals(me.getWithParent()))
			user.setWithParent(profile.getWithParent());
		if (profile.getHobby() != null && !profile.getHobby().equals(me.getHobby()))
			user.setHobby(profile.getHobby());
		if (profile.getPersonality() != null && !profile.getPersonality().equals(me.getPersonality()))
			user.setPersonality(profile.getPersonality());
		// The id is set even when no field differs, in which case the request carries only the id.
		user.setUserId(profile.getUserId());

		ret = ProfileNet.uptProfile(context, user);
		if (ret == 0) {
			// On success, the full incoming profile, not the sparse request object, is written to
			// the database and the cache.
			profileMapper.update(profile);
			MyProfile.setProfile(profile);
		}
				
		return ret;
	}
	
	// 更新内心独白
	public int uptFeeling(String feelingContent) {
		// Uses the static MyProfile.userId. On success, only the feeling's new content is set
		// before it is stored back.
		int ret = ProfileNet.uptFeeling(context, MyProfile.userId, feelingContent);
		if (ret == 0) {
			Feeling feeling = MyProfile.getFeeling(context);
			feeling.setNewContent(feelingContent);
			MyProfile.setFeeling(context, feeling);
		}
		return ret;
	}
	
	public static void refreshProfile(final Context context) {
		// Starts a new thread and returns at once. Callers get no result and no completion signal.
		new Thread() {
			@Override
			public void run() {
				super.run();
				ProfileNet.refreshProfile(context);
			}
		}.start();
	}

}
