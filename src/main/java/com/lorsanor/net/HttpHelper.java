/*
 * Sends API requests over HttpURLConnection. getHtml blocks the caller and returns the body or
 * null; getHtmlByPostThread posts on its own thread and hands the result to a Handler, turning
 * failure into "". Both build their params with buildQuery, which url-encodes every pair as UTF-8,
 * and read replies through readBody.
 */
package com.lorsanor.net;

import android.os.Handler;

import com.lorsanor.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP calls to the API. Params go out UTF-8 url-encoded; a non-null sign is added as the
 * "sign" param.
 */
public class HttpHelper {

	static final String TAG = "HttpHelper";
	/**
	 * Milliseconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Synchronous GET with the params as the query string. Returns the body, or null on an
	 * exception or a status other than 200.
	 */
	public String getHtml(String url, Map<String, Object> params, String sign) {
		String ret = null;
		HttpURLConnection conn = null;
		try {
			String query = buildQuery(params, sign);
			String fullUrl = url;
			if (query.length() > 0) {
				// A url that already has a query gets the params after "&": "a/get?x=1" with
				// user_id 5 becomes "a/get?x=1&user_id=5".
				fullUrl = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
			conn = (HttpURLConnection) new URL(fullUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("GET");
			// getResponseCode sends the request and waits for the status; any status but 200
			// leaves the result null.
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				ret = readBody(conn);
			} else {
				Logger.e(TAG, "get " + url + " status " + status);
			}
		} catch (Exception e) {
			Logger.e(TAG, "get " + url + " fail.", e);
		} finally {
			if (conn != null) {
				// Runs on every path, so the connection is released after success, a bad status or
				// an exception.
				conn.disconnect();
			}
		}
		return ret;
	}

	/**
	 * Form POST on a new thread. The handler then receives `what` with the body as obj, or ""
	 * when the request failed.
	 */
	public void getHtmlByPostThread(final String url, Map<String, Object> params,
			final Handler handler, final int what, String sign) {
		// The body is built here, so the caller's map is read before this returns.
		final String body = buildQuery(params, sign);
		new Thread() {
			@Override
			public void run() {
				super.run();
				String ret = post(url, body);
				if (ret == null) {
					ret = "";
				}
				// obtainMessage puts ret into obj; the message is handled on the handler's thread,
				// so the caller can update the UI there.
				handler.sendMessage(handler.obtainMessage(what, ret));
			}
		}.start();
	}

	private String post(String url, String body) {
		String ret = null;
		HttpURLConnection conn = null;
		try {
			byte[] bytes = body.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// The length is the UTF-8 byte count, not the char count, so non-ASCII text is sent
			// with the right Content-Length.
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(bytes);
				out.flush();
			} finally {
				out.close();
			}
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				ret = readBody(conn);
			} else {
				Logger.e(TAG, "post " + url + " status " + status);
			}
		} catch (Exception e) {
			Logger.e(TAG, "post " + url + " fail.", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return ret;
	}

	/**
	 * key=value pairs joined by '&', both url-encoded as UTF-8. Null values are skipped and the
	 * sign, when given, comes last.
	 */
	private static String buildQuery(Map<String, Object> params, String sign) {
		StringBuilder sb = new StringBuilder();
		try {
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					// Skipping nulls keeps the text "null" out of the request; other values go
					// through String.valueOf.
					if (entry.getValue() == null) {
						continue;
					}
					appendPair(sb, entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
			if (sign != null) {
				appendPair(sb, "sign", sign);
			}
		} catch (Exception e) {
			// An encoding failure ends the loop, and the pairs built so far are still returned.
			Logger.e(TAG, "build params fail.", e);
		}
		return sb.toString();
	}

	private static void appendPair(StringBuilder sb, String key, String value) throws Exception {
		// Pairs follow the map's iteration order. Example: params {user_id=5} and sign "ab" give
		// "user_id=5&sign=ab".
		if (sb.length() > 0) {
			sb.append('&');
		}
		sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
				.append(URLEncoder.encode(value, "UTF-8"));
	}

	static String readBody(HttpURLConnection conn) throws Exception {
		// getInputStream throws for error statuses; both callers reach here only after a 200.
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// Bytes are gathered first and decoded once, so a UTF-8 character split across two
			// reads is decoded whole.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
