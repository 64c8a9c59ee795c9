/*
 * Turns id lists into comma-separated strings and back. convertIntArray builds on convertList, so
 * both share its lenient parsing. A round trip through listToString and then convertList gives
 * back the same ids when none of them is null.
 */
package com.lorsanor.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between id lists and comma-separated strings such as "1,2,3".
 */
public class StringUtils {

	/**
	 * The ids joined by commas, "" for a null or empty list.
	 */
	public static String listToString(List<Integer> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (Integer id : list) {
				// A comma goes before every id but the first, so [1, 2, 3] gives "1,2,3" with no
				// trailing comma. A null element is written as "null", which convertList later
				// skips.
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(id);
			}
		}
		return sb.toString();
	}

	/**
	 * A new mutable list of the numbers in a comma-separated string. Blank or non-numeric parts
	 * are skipped; null or "" gives an empty list.
	 */
	public static List<Integer> convertList(String str) {
		List<Integer> list = new ArrayList<Integer>();
		if (!TextUtils.isEmpty(str)) {
			// Example: " 4, x,,7" splits into " 4", " x", "" and "7", which yields [4, 7]. A value
			// beyond the int range also throws NumberFormatException and is skipped.
			for (String part : str.split(",")) {
				part = part.trim();
				if (part.length() > 0) {
					try {
						list.add(Integer.valueOf(part));
					} catch (NumberFormatException e) {
						continue;
					}
				}
			}
		}
		return list;
	}

	/**
	 * The numbers of a comma-separated string as an array, or null when the string is null, ""
	 * or holds no number.
	 */
	public static Integer[] convertIntArray(String str) {
		List<Integer> list = convertList(str);
		if (list.size() == 0) {
			return null;
		}
		return list.toArray(new Integer[list.size()]);
	}

}
