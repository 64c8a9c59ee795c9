/*
 * Static values shared across the app: endpoint addresses built from one server base, tmp file
 * names, defaults for stored times, and a height lookup table that is filled once when the class
 * loads.
 */
package com.lorsanor.utils;

import android.content.Context;

/**
 * Server addresses, temporary file names and display helpers.
 */
public class Constant {

	/**
	 * The server, from the system property "lorsanor.server" when it is set.
	 */
	public static final String URL_SERVER = System.getProperty("lorsanor.server", "http://127.0.0.1:8765");
	/**
	 * The derived addresses are fixed when Constant is first loaded, so the system property has an
	 * effect only if it is set before that.
	 */
	public static final String URL_API = URL_SERVER + "/api/";
	public static final String URL_UPLOAD_AVATAR   = URL_SERVER + "/upload/avatar";
	public static final String URL_UPLOAD_PHOTO    = URL_SERVER + "/upload/photo";
	public static final String URL_UPLOAD_IDENTITY = URL_SERVER + "/upload/identity";

	/** Camera output and compressed upload of a life or ID photo, in the tmp dir. */
	public static final String TMP_PHOTO_NAME = "tmp_photo.jpg";
	/** The cropped avatar that is uploaded, in the tmp dir. */
	public static final String TMP_AVATAR_NAME = "tmp_avatar.jpg";
	/** Camera output of a new avatar before cropping, in the tmp dir. */
	public static final String CROP_AVATAR_NAME = "crop_avatar.jpg";

	/** Last online time when none is stored: never. */
	public static final long DEFAULT_LAST_ONLINE = 0L;
	/** Last message fetch time when none is stored: never, so the first check fetches. */
	public static final long DEFAULT_LAST_GET_MSG = 0L;

	/**
	 * Heights in cm by position of the height_value array: 0 for its "unset" entry, then 140 to
	 * 220.
	 */
	public static final int[] HEIGHT_ARRAY = new int[220 - 140 + 2];

	static {
		// Index 0 stays 0 and index i holds 139 + i, so index 1 is 140 and the last index, 81, is
		// 220; the length is 220 - 140 + 2 = 82.
		for (int i = 1; i < HEIGHT_ARRAY.length; i++) {
			HEIGHT_ARRAY[i] = 140 + i - 1;
		}
	}

	/**
	 * The display width in pixels.
	 */
	public static int getDispWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The display height in pixels.
	 */
	public static int getDispHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

}
