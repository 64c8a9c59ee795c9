/*
 * Maps the single profile row to UserInfo and back. select reads columns by name and keeps SQL
 * nulls as null Integers through getInteger; save inserts and update rewrites the row from
 * toValues, while updateAccount, updateMobile and updateIdentity touch only their own columns.
 * update and updateAccount have no WHERE clause, so they write every row, and select reads one
 * row, so callers keep the table to one row by calling del before save. toValues leaves username,
 * password and the inte_* flags out when null, so a partial UserInfo does not clear them.
 */
package com.lorsanor.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsanor.domain.Account;
import com.lorsanor.domain.UserInfo;

/**
 * The locally stored own profile. The table holds one row, so select, update and updateAccount
 * take no key.
 */
public class ProfileMapper {

	private DBHelper helper;

	public ProfileMapper(Context context) {
		helper = DBHelper.getInstance(context);
	}

	/**
	 * The stored profile, or null when there is none. Integer columns that were stored as null
	 * come back null, except the four inte_* flags, which read 0 when never set.
	 */
	public UserInfo select() {
		UserInfo profile = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		// The last argument limits the result to one row.
		Cursor c = db.query(DBHelper.TABLE_PROFILE, null, null, null, null, null, null, "1");
		try {
			if (c.moveToFirst()) {
				profile = new UserInfo();
				// getInteger keeps a stored null as null, where Cursor.getInt would give 0, so an
				// unset field stays apart from a code of 0.
				profile.setUserId(getInteger(c, "user_id"));
				profile.setUsername(getString(c, "username"));
				profile.setPassword(getString(c, "password"));
				profile.setNickname(getString(c, "nickname"));
				profile.setNicknameNew(getString(c, "nickname_new"));
				profile.setSex(getInteger(c, "sex"));
				profile.setAvatar(getString(c, "avatar"));
				profile.setAvatarNew(getInteger(c, "avatar_new"));
				profile.setFeeling(getString(c, "feeling"));
				profile.setBirthday(getString(c, "birthday"));
				profile.setNation(getInteger(c, "nation"));
				profile.setProvince(getInteger(c, "province"));
				profile.setCity(getInteger(c, "city"));
				profile.setNativePlace(getInteger(c, "native_place"));
				profile.setIdentity(getInteger(c, "identity"));
				profile.setHeight(getInteger(c, "height"));
				profile.setWeight(getInteger(c, "weight"));
				profile.setEducation(getInteger(c, "education"));
				profile.setJob(getInteger(c, "job"));
				profile.setIncome(getInteger(c, "income"));
				profile.setBloodType(getInteger(c, "blood_type"));
				profile.setMarriage(getInteger(c, "marriage"));
				profile.setFaith(getInteger(c, "faith"));
				profile.setSmoke(getInteger(c, "smoke"));
				profile.setDrink(getInteger(c, "drink"));
				profile.setHouse(getInteger(c, "house"));
				profile.setChildren(getInteger(c, "children"));
				profile.setRemoteLove(getInteger(c, "remote_love"));
				profile.setWithParent(getInteger(c, "with_parent"));
				profile.setMobile(getString(c, "mobile"));
				profile.setQq(getString(c, "qq"));
				profile.setDeadline(getString(c, "deadline"));
				profile.setMobilePublish(getInteger(c, "mobile_publish"));
				profile.setQqPublish(getInteger(c, "qq_publish"));
				profile.setHobby(getString(c, "hobby"));
				profile.setPersonality(getString(c, "personality"));
				// getInt reads a null column as 0.
				profile.setInteIdentity(c.getInt(c.getColumnIndexOrThrow("inte_identity")));
				profile.setInteMobile(c.getInt(c.getColumnIndexOrThrow("inte_mobile")));
				profile.setIntePhoto(c.getInt(c.getColumnIndexOrThrow("inte_photo")));
				profile.setInteProfile(c.getInt(c.getColumnIndexOrThrow("inte_profile")));
			}
		} finally {
			c.close();
		}
		return profile;
	}

	/**
	 * Inserts the profile as a new row (callers delete or check for an existing row first). Null
	 * inte_* flags are stored as 0.
	 */
	public void save(UserInfo profile) {
		ContentValues values = toValues(profile);
		// insert adds a row beside any already stored; columns left out of values take the schema
		// defaults, so absent inte_* flags become 0 and an absent username or password stays null.
		helper.getWritableDatabase().insert(DBHelper.TABLE_PROFILE, null, values);
	}

	/**
	 * Writes every field of the profile into the stored row. A null username, password or
	 * inte_* flag keeps the stored value.
	 */
	public void update(UserInfo profile) {
		ContentValues values = toValues(profile);
		// A null whereClause applies the values to every row, which under the one-row rule is the
		// profile.
		helper.getWritableDatabase().update(DBHelper.TABLE_PROFILE, values, null, null);
	}

	public void del() {
		helper.getWritableDatabase().delete(DBHelper.TABLE_PROFILE, null, null);
	}

	/**
	 * Stores the account's new username and password.
	 */
	public void updateAccount(Account account) {
		ContentValues values = new ContentValues();
		values.put("username", account.getNewUsername());
		values.put("password", account.getNewPassword());
		// Unlike toValues, null new values are put as they are, so they clear the stored username
		// or password.
		helper.getWritableDatabase().update(DBHelper.TABLE_PROFILE, values, null, null);
	}

	/**
	 * Stores the bound mobile number; binding it completes the mobile check, so inte_mobile
	 * becomes 1.
	 */
	public void updateMobile(Integer userId, String mobile) {
		ContentValues values = new ContentValues();
		values.put("mobile", mobile);
		values.put("inte_mobile", 1);
		// Matched by user_id: a null userId becomes the text "null" and matches no row, and
		// nothing changes when the stored row is another user's.
		helper.getWritableDatabase().update(DBHelper.TABLE_PROFILE, values, "user_id = ?",
				new String[] { String.valueOf(userId) });
	}

	/**
	 * Stores the member state (identity 10 free, 20 member).
	 */
	public void updateIdentity(int userId, int identity) {
		ContentValues values = new ContentValues();
		values.put("identity", identity);
		// Also matched by user_id, so only the row of that user changes.
		helper.getWritableDatabase().update(DBHelper.TABLE_PROFILE, values, "user_id = ?",
				new String[] { String.valueOf(userId) });
	}

	/**
	 * Every field as a column value. Username, password and the inte_* flags are left out when
	 * null.
	 */
	private ContentValues toValues(UserInfo p) {
		ContentValues v = new ContentValues();
		// A null Integer or String put here is stored as SQL null, so update clears that column;
		// every field but the six guarded below is always written.
		v.put("user_id", p.getUserId());
		if (p.getUsername() != null) {
			v.put("username", p.getUsername());
		}
		if (p.getPassword() != null) {
			v.put("password", p.getPassword());
		}
		v.put("nickname", p.getNickname());
		v.put("nickname_new", p.getNicknameNew());
		v.put("sex", p.getSex());
		v.put("avatar", p.getAvatar());
		v.put("avatar_new", p.getAvatarNew());
		v.put("feeling", p.getFeeling());
		v.put("birthday", p.getBirthday());
		v.put("nation", p.getNation());
		v.put("province", p.getProvince());
		v.put("city", p.getCity());
		v.put("native_place", p.getNativePlace());
		v.put("identity", p.getIdentity());
		v.put("height", p.getHeight());
		v.put("weight", p.getWeight());
		v.put("education", p.getEducation());
		v.put("job", p.getJob());
		v.put("income", p.getIncome());
		v.put("blood_type", p.getBloodType());
		v.put("marriage", p.getMarriage());
		v.put("faith", p.getFaith());
		v.put("smoke", p.getSmoke());
		v.put("drink", p.getDrink());
		v.put("house", p.getHouse());
		v.put("children", p.getChildren());
		v.put("remote_love", p.getRemoteLove());
		v.put("with_parent", p.getWithParent());
		v.put("mobile", p.getMobile());
		v.put("qq", p.getQq());
		v.put("deadline", p.getDeadline());
		v.put("mobile_publish", p.getMobilePublish());
		v.put("qq_publish", p.getQqPublish());
		v.put("hobby", p.getHobby());
		v.put("personality", p.getPersonality());
		// Left out when null, so update keeps the stored flag and save falls back to the column
		// default 0.
		if (p.getInteIdentity() != null) {
			v.put("inte_identity", p.getInteIdentity());
		}
		if (p.getInteMobile() != null) {
			v.put("inte_mobile", p.getInteMobile());
		}
		if (p.getIntePhoto() != null) {
			v.put("inte_photo", p.getIntePhoto());
		}
		if (p.getInteProfile() != null) {
			v.put("inte_profile", p.getInteProfile());
		}
		return v;
	}

	private static Integer getInteger(Cursor c, String column) {
		int idx = c.getColumnIndexOrThrow(column);
		// isNull is checked first because getInt reads a null column as 0.
		return c.isNull(idx) ? null : Integer.valueOf(c.getInt(idx));
	}

	private static String getString(Cursor c, String column) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, so a
		// schema change that drops a column fails here.
		return c.getString(c.getColumnIndexOrThrow(column));
	}

}
