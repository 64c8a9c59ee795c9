/*
 * Two strings, the shown text and a pending new one; either may be null, and nothing here moves
 * the new text into the current one.
 */
package com.lorsanor.domain;

/**
 * The inner monologue: the current text and a newly submitted one waiting for review.
 */
public class Feeling {

	private String content;
	private String newContent;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getNewContent() {
		return newContent;
	}

	public void setNewContent(String newContent) {
		this.newContent = newContent;
	}

}
