/*
 * Holds a download id and a file name together; the no-argument constructor leaves the id 0 and
 * the name null until the setters run.
 */
package com.lorsanor.domain;

/**
 * An app update handed to the system download manager: its download id and file name.
 */
public class ApkInfo {

	private long downId;
	private String name;

	public ApkInfo() {

	}

	public ApkInfo(long downId, String name) {
		this.downId = downId;
		this.name = name;
	}

	public long getDownId() {
		return downId;
	}

	public void setDownId(long downId) {
		this.downId = downId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
