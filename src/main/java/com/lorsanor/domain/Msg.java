/*
 * Holds one message as read from the database or the server, unchangeable except for its send
 * time. getOrientation compares the sender with MyProfile.userId, so it depends on that id being
 * loaded. convert turns the server's JSON array into messages with opt lookups, so a missing field
 * gives 0 or "" instead of an error.
 */
package com.lorsanor.domain;

import com.lorsanor.MyProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message. Uid 10000 is the system. Read is 0 or 1; sendTime is "yyyy-MM-dd HH:mm:ss", or a
 * status text while a message is being sent.
 */
public class Msg {

	private long id;
	private int fromUid;
	private int toUid;
	private String content;
	private int type;
	private int read;
	private String sendTime;

	public Msg(long id, int fromUid, int toUid, String content, int type,
			int read, String sendTime) {
		this.id = id;
		this.fromUid = fromUid;
		this.toUid = toUid;
		this.content = content;
		this.type = type;
		this.read = read;
		this.sendTime = sendTime;
	}

	/**
	 * 1 for a message the current user sent, 0 for one the contact sent.
	 */
	public int getOrientation() {
		// Example: with userId 5, a message from 5 to 9 gives 1 and one from 9 to 5 gives 0.
		return fromUid == MyProfile.userId ? 1 : 0;
	}

	public long getId() {
		return id;
	}

	public int getFromUid() {
		return fromUid;
	}

	public int getToUid() {
		return toUid;
	}

	public String getContent() {
		return content;
	}

	public int getType() {
		return type;
	}

	public int getRead() {
		return read;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	/**
	 * Builds messages from the server's msg objects, in array order. Returns null when items is
	 * null or empty; entries that are not objects are skipped, and missing keys become 0 or "".
	 */
	public static List<Msg> convert(JSONArray items) {
		// Stays null for null or empty input, so callers must check for null as well as for an
		// empty list.
		List<Msg> list = null;
		JSONObject obj = null;

		if (items != null && items.length() > 0) {
			list = new ArrayList<Msg>();
			int len = items.length();

			for (int i = 0; i < len; i++) {
				try {
					// getJSONObject throws for an entry that is not an object; the catch below
					// drops only that entry and goes on.
					obj = items.getJSONObject(i);
					list.add(new Msg(
							obj.optLong("id"),
							obj.optInt("from_uid"),
							obj.optInt("to_uid"),
							obj.optString("content"),
							obj.optInt("type"),
							obj.optInt("read"),
							obj.optString("send_time")));
				} catch (JSONException e) {
					continue;
				}
			}
		}

		return list;
	}

}
