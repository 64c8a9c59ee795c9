/*
 * Plain holder for a user's login, carrying both the current and the new username and password so
 * a change can pass old and new together; ProfileMapper.updateAccount stores only the new pair.
 */
package com.lorsanor.domain;

/**
 * Login name and password of a user, with the new values when they are being changed.
 */
public class Account {

	/**
	 * Integer, so null means no id has been set.
	 */
	private Integer userId;
	private String username;
	private String password;
	private String newUsername;
	private String newPassword;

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

	public String getNewUsername() {
		return newUsername;
	}

	public void setNewUsername(String newUsername) {
		this.newUsername = newUsername;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

}
