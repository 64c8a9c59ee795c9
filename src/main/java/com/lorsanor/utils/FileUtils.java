/*
 * Stores the login account in an app-private file as two UTF-8 lines, which readAccount reads back
 * in the order writeAccount writes them. It also hands app downloads to the system
 * DownloadManager. The account methods log IO errors and never throw them.
 */
package com.lorsanor.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The account file and app downloads.
 */
public class FileUtils {

	static final String TAG = "FileUtils";

	/** Private file holding the username on the first line and the password on the second. */
	private static final String ACCOUNT_FILE = "account";

	/**
	 * The stored username and password, or null when there is no account file or it cannot be
	 * read.
	 */
	public static String[] readAccount(Context context) {
		String[] ret = null;
		BufferedReader reader = null;
		try {
			FileInputStream fis = context.openFileInput(ACCOUNT_FILE);
			reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			String username = reader.readLine();
			String password = reader.readLine();
			// An empty file has no first line and gives null. A file whose first line is empty
			// still returns a pair with an empty username, and a missing second line reads as an
			// empty password.
			if (username != null) {
				ret = new String[] { username, password == null ? "" : password };
			}
		} catch (FileNotFoundException e) {
			// no account stored yet
		} catch (IOException e) {
			Logger.e(TAG, "read account fail.", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Logger.e(TAG, "close account file fail.", e);
				}
			}
		}
		return ret;
	}

	/**
	 * Replaces the account file with the given username and password.
	 */
	public static void writeAccount(Context context, String username, String password) {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE truncates any earlier file, so only one account is stored at a time.
			fos = context.openFileOutput(ACCOUNT_FILE, Context.MODE_PRIVATE);
			// Null parts are written as empty lines, so readAccount returns them as empty strings
			// rather than null.
			String content = (username == null ? "" : username) + "\n"
					+ (password == null ? "" : password) + "\n";
			fos.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			Logger.e(TAG, "write account fail.", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Logger.e(TAG, "close account file fail.", e);
				}
			}
		}
	}

	/**
	 * Hands the download of url to the system download manager, saved as name in the app's
	 * download directory. Returns the download id.
	 */
	public static long downloadApp(Context context, String url, String name) {
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(name);
		request.setMimeType("application/vnd.android.package-archive");
		request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name);
		// enqueue returns at once, and the id it gives is the one that DownloadManager queries and
		// completion broadcasts refer to.
		return dm.enqueue(request);
	}

}
