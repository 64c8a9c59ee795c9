/*
 * Holds one system notice as two strings, its text and send time, both null until set.
 */
package com.lorsanor.domain;

/**
 * A system notice: its text and send time ("yyyy-MM-dd HH:mm:ss").
 */
public class SysMsg {

	private String content;
	private String sendTime;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

}
