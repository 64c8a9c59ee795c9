/*
 * A process-wide singleton created lazily from the application context. It gives directory paths
 * that are created on demand, plus static helpers for the message id kept in shared preferences
 * and a static dislike set.
 */
package com.lorsanor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Set;

/**
 * App-wide paths and values: the package name, the temporary and cache directories, the highest
 * fetched message id, and the ids the user blocked.
 */
public class Global {

	private static Global instance;

	private Context context;

	/**
	 * The ids the user blocked, or null until they are fetched from the server.
	 */
	public static Set<Integer> dislikeList;

	private Global(Context context) {
		this.context = context;
	}

	public static synchronized Global getInstance(Context context) {
		if (instance == null) {
			// The application context is kept rather than the caller's, so the long-lived
			// singleton does not hold on to an Activity.
			instance = new Global(context.getApplicationContext());
		}
		return instance;
	}

	public String getPkgName() {
		return context.getPackageName();
	}

	/**
	 * The directory for photos taken and cropped before upload, created when missing. It lies on
	 * external storage when there is one, so the camera app can write into it. The path ends with
	 * "/", so dir + name and dir + "/" + name name the same file.
	 */
	public String getTmpDir() {
		File dir = context.getExternalFilesDir("tmp");
		if (dir == null) {
			// getExternalFilesDir returns null when external storage is unavailable, and the
			// internal files dir is used instead.
			dir = new File(context.getFilesDir(), "tmp");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * The directory for downloaded images, created when missing.
	 */
	public File getCache() {
		File dir = new File(context.getCacheDir(), "images");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * The highest message id fetched so far, 0 when none.
	 */
	public static long getMsgMaxId(Context context) {
		// Both id helpers are static and share the same preference file and key, so they need no
		// Global instance.
		SharedPreferences sp = context.getSharedPreferences("prefs_lorsanor", Context.MODE_PRIVATE);
		return sp.getLong("msg_max_id", 0L);
	}

	public static void setMsgMaxId(Context context, long maxId) {
		SharedPreferences sp = context.getSharedPreferences("prefs_lorsanor", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putLong("msg_max_id", maxId);
		// commit writes synchronously, so the new id is stored before this method returns.
		edit.commit();
	}

}
