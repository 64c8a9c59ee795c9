/*
 * Gives blocking access to photos: getImage serves an image from the app cache directory, fetching
 * it over HttpURLConnection only on a cache miss, and delPhoto posts a password-signed delete to
 * the API. Both read shared state from outside: the cache directory from Global, the user id from
 * MyProfile.userId, and the common request params from ParamUtils. Results come back as values,
 * never as exceptions from getImage.
 */
package com.lorsanor.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.MD5;
import com.lorsanor.utils.ParamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * Downloads and deletes photos. Both calls block, so callers keep them off the UI thread.
 */
public final class PhotoNet {

	static final String TAG = "PhotoNet";
	private static final int TIMEOUT = 15000;

	/**
	 * Returns the cached copy of the image, named by the MD5 of its url, as a plain-path Uri
	 * (ImageView decodes that from the path). The file is downloaded only when no cached copy
	 * exists. Null for an empty url or a failed download.
	 */
	public static Uri getImage(Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		// The cache directory and the file name both depend only on the url, so the same url
		// always maps to the same file and later calls return it without a network request.
		File file = new File(Global.getInstance(context).getCache(), MD5.getMD5(url));
		// A zero-length file is treated as missing and downloaded again, so an empty file left in
		// the cache is never returned as an image.
		if (file.exists() && file.length() > 0) {
			return Uri.parse(file.getPath());
		}

		Uri ret = null;
		HttpURLConnection conn = null;
		try {
			// Both timeouts are 15 s, so a stalled connect and a stalled read each fail by then
			// and end in the catch, which returns null.
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				// Opening this stream creates the cache file, or empties an existing one, before
				// any bytes arrive.
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buf = new byte[4096];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
					in.close();
				}
				// Reached only after the whole body was copied and both streams were closed; any
				// status but 200 logs the status and leaves ret null.
				ret = Uri.parse(file.getPath());
			} else {
				Logger.e(TAG, "get image " + url + " status " + status);
			}
		} catch (Exception e) {
			Logger.e(TAG, "get image " + url + " fail.", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return ret;
	}

	/**
	 * Deletes one of the user's own photos, signed with the password. Returns 20 when the reply
	 * is empty, 10 when it has no ret_code, otherwise the server's code.
	 */
	public static int delPhoto(Context context, String url, String password) {
		// The starting value 20 is what the caller gets when getHtml returns null or an empty
		// string.
		int ret = 20;

		String urlApi = Constant.URL_API + "photo/del";

		String strRet = null;

		HttpHelper http = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", MyProfile.userId);
		params.put("url", url);

		// The password goes only into the signature passed to getHtml, never into params, so the
		// server can check that the caller knows it.
		String sign = ParamUtils.signSecret(password);
		strRet = http.getHtml(urlApi, params, sign);

		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			// For a reply that parses but has no ret_code, optInt supplies 10; success or failure
			// is left to the caller to read from the code.
			ret = jsonRet.optInt("ret_code", 10);
		}

		return ret;
	}
}
