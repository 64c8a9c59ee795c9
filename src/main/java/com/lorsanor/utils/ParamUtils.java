/*
 * Builds the common request parameters and the MD5 signs. signParams works over any map, including
 * the one getParams returns after a caller has added its own entries.
 */
package com.lorsanor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters every request carries, and the two request signs.
 */
public class ParamUtils {

	static final String TAG = "ParamUtils";

	/**
	 * A new map with os ("android"), ver (the app's versionName, "1.0" when it cannot be read) and
	 * pkg (the package name).
	 */
	public static Map<String, Object> getParams(Context context) {
		Map<String, Object> params = new HashMap<String, Object>();
		String ver = null;
		try {
			// Any failure to read the package info is logged, and the version then falls back to
			// 1.0 below.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ver = info.versionName;
		} catch (Exception e) {
			Logger.e(TAG, "read version fail.", e);
		}
		if (ver == null || ver.length() == 0) {
			ver = "1.0";
		}
		params.put("os", "android");
		params.put("ver", ver);
		params.put("pkg", context.getPackageName());
		return params;
	}

	/**
	 * Sign over the params: the MD5 of every entry but "sign" and null values, keys in ascending
	 * order, as key=value joined by "&".
	 */
	public static String signParams(Map<String, Object> params) {
		List<String> keys = new ArrayList<String>(params.keySet());
		// Sorting fixes the key order, so the sign does not depend on the HashMap's iteration
		// order.
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			Object value = params.get(key);
			// The sign entry is left out, so a map that already holds its sign gives the same
			// value again.
			if ("sign".equals(key) || value == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("&");
			}
			// Example: {b=2, a=1, sign=x, c=null} signs the text a=1&b=2.
			sb.append(key).append("=").append(String.valueOf(value));
		}
		return MD5.getMD5(sb.toString());
	}

	/**
	 * Sign from a secret (the password, or the uuid at signup): its MD5.
	 */
	public static String signSecret(String secret) {
		return MD5.getMD5(secret);
	}

}
