/*
 * A photo known only by its url. getUrls flattens a photo list into its urls, skipping null
 * entries and empty urls, and always returns a list, empty for null input.
 */
package com.lorsanor.domain;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A life photo, known by its url. A Photo with no url stands for the "add photo" cell.
 */
public class Photo {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The urls in list order. Photos without a url (the "add photo" cell, which comes last) are
	 * left out, so the index of every real photo stays the same.
	 */
	public static ArrayList<String> getUrls(List<Photo> photos) {
		ArrayList<String> urls = new ArrayList<String>();
		if (photos != null) {
			for (Photo p : photos) {
				if (p != null && !TextUtils.isEmpty(p.getUrl())) {
					urls.add(p.getUrl());
				}
			}
		}
		return urls;
	}

}
