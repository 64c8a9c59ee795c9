/*
 * Pairs a contact's id with the read flag and send time of the newest message of the conversation;
 * these are fixed at construction, and only the profile is set later, null until then.
 */
package com.lorsanor.domain;

/**
 * Someone the user exchanged messages with: the read state and send time of the newest message
 * of that conversation, and the contact's profile once it is fetched.
 */
public class Contact {

	private int userId;
	private int read;
	private String sendTime;
	private UserInfo user;

	public Contact(int userId, int read, String sendTime) {
		this.userId = userId;
		this.read = read;
		this.sendTime = sendTime;
	}

	public int getUserId() {
		return userId;
	}

	public int getRead() {
		return read;
	}

	public String getSendTime() {
		return sendTime;
	}

	public UserInfo getUser() {
		return user;
	}

	public void setUser(UserInfo user) {
		this.user = user;
	}

}
