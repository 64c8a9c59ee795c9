/*
 * Stand-in for the app's real backend, which can't be had here: part of the small working server in
 * stubs/server. What the real service reviews (photos, nicknames, identity) counts as reviewed at once
 * here, except where the app's own rules say pending (an identity upload sets inte_identity 2).
 *
 * This file holds one account: its credentials, its profile fields (by their wire names), album,
 * blocked and followed users, choose-mate criteria, hidden conversations and notices.
 */
package stubserver;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class User {

	/** Profile fields that hold text; every other profile field holds an int. */
	static final List<String> STRING_FIELDS = Arrays.asList("nickname", "nickname_new", "avatar",
			"feeling", "birthday", "mobile", "qq", "deadline", "hobby", "personality");

	/** Profile fields in the order the profile object lists them (after user_id and username). */
	static final List<String> FIELDS = Arrays.asList("nickname", "nickname_new", "sex", "avatar",
			"avatar_new", "feeling", "birthday", "nation", "province", "city", "native_place",
			"identity", "height", "weight", "education", "job", "income", "blood_type", "marriage",
			"faith", "smoke", "drink", "house", "children", "remote_love", "with_parent", "mobile",
			"qq", "deadline", "mobile_publish", "qq_publish", "hobby", "personality",
			"inte_identity", "inte_mobile");

	/** Fields upt_profile may set. */
	static final List<String> EDITABLE = Arrays.asList("nickname", "birthday", "nation", "province",
			"city", "native_place", "height", "weight", "education", "job", "income", "blood_type",
			"marriage", "faith", "smoke", "drink", "house", "children", "remote_love", "with_parent",
			"qq", "mobile_publish", "qq_publish", "hobby", "personality");

	/** The int fields that a complete profile has set (the app's completeness rule). */
	private static final List<String> COMPLETE_INTS = Arrays.asList("nation", "height", "weight",
			"blood_type", "province", "education", "job", "income", "marriage", "house", "smoke",
			"drink", "children", "remote_love", "with_parent");

	static final List<String> CHOOSE_MATE_FIELDS = Arrays.asList("age_from", "age_to", "location",
			"height_from", "height_to", "education", "income");

	final int id;
	String username;
	String password;
	final Map<String, Object> fields = new HashMap<String, Object>();
	final List<String> photos = new ArrayList<String>();
	final Set<Integer> dislikes = new LinkedHashSet<Integer>();
	final List<Integer> follows = new ArrayList<Integer>();
	final Map<String, Integer> chooseMate = new LinkedHashMap<String, Integer>();
	/** contact id → the highest message id of that conversation this user dropped. */
	final Map<Integer, Long> droppedUpTo = new HashMap<Integer, Long>();
	/** Notices for this user, oldest first: content, send_time. */
	final List<Map<String, Object>> notices = new ArrayList<Map<String, Object>>();

	User(int id, String username, String password, int sex, String birthday) {
		this.id = id;
		this.username = username;
		this.password = password;
		for (String f : FIELDS) {
			fields.put(f, STRING_FIELDS.contains(f) ? "" : Integer.valueOf(0));
		}
		fields.put("sex", sex);
		fields.put("birthday", birthday);
		fields.put("province", 440000);
		fields.put("identity", 10);
		for (String f : CHOOSE_MATE_FIELDS) {
			chooseMate.put(f, 0);
		}
	}

	int getInt(String field) {
		return ((Integer) fields.get(field)).intValue();
	}

	String getString(String field) {
		return (String) fields.get(field);
	}

	/** Age in whole years from the birthday, or -1 when the birthday is unset or unreadable. */
	int age() {
		try {
			return Period.between(LocalDate.parse(getString("birthday")), LocalDate.now()).getYears();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** 1 when every field of the app's completeness score is filled in, else 0. */
	int inteProfile() {
		if (getString("nickname").isEmpty() || getString("hobby").isEmpty()
				|| getString("personality").isEmpty()) {
			return 0;
		}
		for (String f : COMPLETE_INTS) {
			if (getInt(f) <= 0) {
				return 0;
			}
		}
		return 1;
	}

	/** The profile object; username only when the user asks for their own. */
	Map<String, Object> profile(boolean self) {
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("user_id", id);
		if (self) {
			p.put("username", username);
		}
		for (String f : FIELDS) {
			p.put(f, fields.get(f));
		}
		// Photos count as reviewed at once, so three photos in the album fulfil the photo condition.
		p.put("inte_photo", photos.size() >= 3 ? 1 : 0);
		p.put("inte_profile", inteProfile());
		return p;
	}
}
