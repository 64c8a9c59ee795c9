/*
 * Holds one user's profile as a serializable, cloneable bean: login name and password, nickname
 * and avatar with "New" counterparts, a birthday string, a long run of Integer-coded attributes,
 * contact fields with publish flags, and four inte* integers. Instances are filled either through
 * the constructors and setters or in bulk by convert, which turns each object of a JSON array into
 * a UserInfo. Integer fields start as null so a caller can tell "never set" from a value, and
 * ProfileNet.uptProfile relies on that null check to pick which fields to send. getAge is the only
 * derived value and is computed on each call from birthday.
 */
package com.lorsanor.domain;

import com.lorsanor.utils.DateFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable, Cloneable {
	/**
	 * Fixes the serialized form's version; changing it makes instances serialized under the old
	 * value fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 3358935035354480453L;

	/**
	 * Integer fields default to null rather than 0, so null means never assigned; values read from
	 * JSON with optInt arrive as 0 when the key is absent, which is no longer distinguishable from
	 * a real 0.
	 */
	private Integer userId = null;
	private String username;
	private String password;
	private String nickname;
	private String nicknameNew;
	private Integer sex = null;
	private String avatar;
	private Integer avatarNew = null;
	private String feeling;
	private String birthday;
	private Integer nation = null;
	private Integer province = null;
	private Integer city = null;
	private Integer nativePlace = null;
	private Integer identity = null;
	private Integer height = null;
	private Integer weight = null;
	private Integer education = null;
	private Integer job = null;
	private Integer income = null;
	private Integer bloodType = null;
	private Integer marriage = null;
	private Integer faith = null;
	private Integer smoke = null;
	private Integer drink = null;
	private Integer house = null;
	private Integer children = null;
	private Integer remoteLove = null;
	private Integer withParent = null;
	private String mobile;
	private String qq;
	private String deadline;
	private Integer mobilePublish = null;
	private Integer qqPublish = null;
	private String hobby;
	private String personality;
	/**
	 * The four inte* fields are assigned only through their setters; neither constructor nor
	 * convert touches them, so objects built by convert keep them null.
	 */
	private Integer inteIdentity = null;
	private Integer inteMobile = null;
	private Integer intePhoto = null;
	private Integer inteProfile = null;

	/**
	 * Leaves every field null; used with the setters, as ProfileNet.refreshProfile does.
	 */
	public UserInfo() {
		
	}
	
	/**
	 * Sets only the five given fields; every other field stays null.
	 */
	public UserInfo(Integer userId, String username, String password, Integer sex, String birthday) {
		this.userId = userId;
		this.username = username;
		this.password = password;
		this.sex = sex;
		this.birthday = birthday;
	}

	/**
	 * The parameter order here must match the argument order in convert exactly, since many
	 * neighbouring parameters share a type and a swap would still compile while putting values in
	 * the wrong fields.
	 */
	public UserInfo(Integer userId, String username, String password,
			String nickname, String nicknameNew, Integer sex, String avatar,
			Integer avatarNew, String feeling, String birthday, Integer nation,
			Integer province, Integer city, Integer nativePlace, Integer identity,
			Integer height, Integer weight, Integer education, Integer job,
			Integer income, Integer bloodType, Integer marriage, Integer faith,
			Integer smoke, Integer drink, Integer house, Integer children,
			Integer remoteLove, Integer withParent, String mobile, String qq,
			String deadline, Integer mobilePublish, Integer qqPublish, String hobby,
			String personality) {
		this.userId = userId;
		this.username = username;
		this.password = password;
		this.nickname = nickname;
		this.nicknameNew = nicknameNew;
		this.sex = sex;
		this.avatar = avatar;
		this.avatarNew = avatarNew;
		this.feeling = feeling;
		this.birthday = birthday;
		this.nation = nation;
		this.province = province;
		this.city = city;
		this.nativePlace = nativePlace;
		this.identity = identity;
		this.height = height;
		this.weight = weight;
		this.education = education;
		this.job = job;
		this.income = income;
		this.bloodType = bloodType;
		this.marriage = marriage;
		this.faith = faith;
		this.smoke = smoke;
		this.drink = drink;
		this.house = house;
		this.children = children;
		this.remoteLove = remoteLove;
		this.withParent = withParent;
		this.mobile = mobile;
		this.qq = qq;
		this.deadline = deadline;
		this.mobilePublish = mobilePublish;
		this.qqPublish = qqPublish;
		this.hobby = hobby;
		this.personality = personality;
	}
	
	/**
	 * Shallow copy: super.clone copies each field reference, and since every field is a String or
	 * Integer, which are immutable, calling setters on the copy never changes the original. The
	 * class implements Cloneable, so the catch is not reached by Object.clone; if it were, null
	 * would be returned.
	 */
	@Override
	public UserInfo clone() {
		UserInfo user = null;
		
		try {
			user = (UserInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return user;
	}
	
	public Integer getAvatarNew() {
		return avatarNew;
	}

	public void setAvatarNew(Integer avatarNew) {
		this.avatarNew = avatarNew;
	}
	
	public Integer getNation() {
		return nation;
	}

	public void setNation(Integer nation) {
		this.nation = nation;
	}

	/**
	 * Recomputed on each call by passing birthday through DateFormatUtils.convertDate and handing
	 * the result to DateFormatUtils.getAge; nothing is cached, so a setBirthday is reflected at
	 * once. What comes back for a null or malformed birthday is up to those helpers.
	 */
	public Integer getAge() {
		return DateFormatUtils.getAge(DateFormatUtils.convertDate(this.birthday));
	}
	
	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public String getNicknameNew() {
		return nicknameNew;
	}

	public void setNicknameNew(String nicknameNew) {
		this.nicknameNew = nicknameNew;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getFeeling() {
		return feeling;
	}

	public void setFeeling(String feeling) {
		this.feeling = feeling;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public Integer getProvince() {
		return province;
	}

	public void setProvince(Integer province) {
		this.province = province;
	}

	public Integer getCity() {
		return city;
	}

	public void setCity(Integer city) {
		this.city = city;
	}

	public Integer getNativePlace() {
		return nativePlace;
	}

	public void setNativePlace(Integer nativePlace) {
		this.nativePlace = nativePlace;
	}

	public Integer getIdentity() {
		return identity;
	}

	public void setIdentity(Integer identity) {
		this.identity = identity;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public Integer getEducation() {
		return education;
	}

	public void setEducation(Integer education) {
		this.education = education;
	}

	public Integer getJob() {
		return job;
	}

	public void setJob(Integer job) {
		this.job = job;
	}

	public Integer getIncome() {
		return income;
	}

	public void setIncome(Integer income) {
		this.income = income;
	}
	
	public Integer getBloodType() {
		return bloodType;
	}

	public void setBloodType(Integer bloodType) {
		this.bloodType = bloodType;
	}

	public Integer getMarriage() {
		return marriage;
	}

	public void setMarriage(Integer marriage) {
		this.marriage = marriage;
	}

	public Integer getFaith() {
		return faith;
	}

	public void setFaith(Integer faith) {
		this.faith = faith;
	}

	public Integer getSmoke() {
		return smoke;
	}

	public void setSmoke(Integer smoke) {
		this.smoke = smoke;
	}

	public Integer getDrink() {
		return drink;
	}

	public void setDrink(Integer drink) {
		this.drink = drink;
	}

	public Integer getHouse() {
		return house;
	}

	public void setHouse(Integer house) {
		this.house = house;
	}

	public Integer getChildren() {
		return children;
	}

	public void setChildren(Integer children) {
		this.children = children;
	}

	public Integer getRemoteLove() {
		return remoteLove;
	}

	public void setRemoteLove(Integer remoteLove) {
		this.remoteLove = remoteLove;
	}

	public Integer getWithParent() {
		return withParent;
	}

	public void setWithParent(Integer withParent) {
		this.withParent = withParent;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getDeadline() {
		return deadline;
	}

	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}

	public Integer getMobilePublish() {
		return mobilePublish;
	}

	public void setMobilePublish(Integer mobilePublish) {
		this.mobilePublish = mobilePublish;
	}
	
	public Integer getQqPublish() {
		return qqPublish;
	}

	public void setQqPublish(Integer qqPublish) {
		this.qqPublish = qqPublish;
	}

	public String getHobby() {
		return hobby;
	}

	public void setHobby(String hobby) {
		this.hobby = hobby;
	}

	public String getPersonality() {
		return personality;
	}

	public void setPersonality(String personality) {
		this.personality = personality;
	}

	public Integer getInteIdentity() {
		return inteIdentity;
	}

	public void setInteIdentity(Integer inteIdentity) {
		this.inteIdentity = inteIdentity;
	}

	public Integer getInteMobile() {
		return inteMobile;
	}

	public void setInteMobile(Integer inteMobile) {
		this.inteMobile = inteMobile;
	}

	public Integer getIntePhoto() {
		return intePhoto;
	}

	public void setIntePhoto(Integer intePhoto) {
		this.intePhoto = intePhoto;
	}

	public Integer getInteProfile() {
		return inteProfile;
	}

	public void setInteProfile(Integer inteProfile) {
		this.inteProfile = inteProfile;
	}

	/**
	 * Returns null, not an empty list, when items is null or empty, so callers must check for
	 * null. Each element becomes one UserInfo through the full constructor, where optInt yields 0
	 * and optString yields "" for an absent key: for example {"user_id":7} gives userId 7, sex 0
	 * and nickname "".
	 */
	public static List<UserInfo> convert(JSONArray items) {
		List<UserInfo> list = null;
		UserInfo item = null;
		JSONObject obj = null;
		
		if (items != null && items.length() > 0) {
			list = new ArrayList<UserInfo>();
			int len = items.length();
			
			for (int i = 0; i < len; i++) {
				try {
					// getJSONObject throws JSONException when element i is not an object; the
					// catch skips just that element, so [{...}, 5, {...}] yields a list of two
					// users and the list can be shorter than items.
					obj = items.getJSONObject(i);
					item = new UserInfo(
							obj.optInt("user_id"),
							obj.optString("username"),
							obj.optString("password"),
							obj.optString("nickname"),
							obj.optString("nickname_new"),
							obj.optInt("sex"),
							obj.optString("avatar"),
							obj.optInt("avatar_new"),
							obj.optString("feeling"),
							obj.optString("birthday"),
							obj.optInt("nation"),
							obj.optInt("province"),
							obj.optInt("city"),
							obj.optInt("native_place"),
							obj.optInt("identity"),
							obj.optInt("height"),
							obj.optInt("weight"),
							obj.optInt("education"),
							obj.optInt("job"),
							obj.optInt("income"),
							obj.optInt("blood_type"),
							obj.optInt("marriage"),
							obj.optInt("faith"),
							obj.optInt("smoke"),
							obj.optInt("drink"),
							obj.optInt("house"),
							obj.optInt("children"),
							obj.optInt("remote_love"),
							obj.optInt("with_parent"),
							obj.optString("mobile"),
							obj.optString("qq"),
							obj.optString("deadline"),
							obj.optInt("mobile_publish"),
							obj.optInt("qq_publish"),
							obj.optString("hobby"),
							obj.optString("personality"));
					// Elements keep their array order, minus any skipped ones.
					list.add(item);
				} catch (JSONException e) {
					continue;
				}
			}
		}
		
		return list;
	}

}
