/*
 * Thin wrappers over the error and info levels of android.util.Log, so that call sites go through
 * one class.
 */
package com.lorsanor.utils;

import android.util.Log;

/**
 * Logging through android.util.Log.
 */
public class Logger {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

}
