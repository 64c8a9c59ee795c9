/*
 * Builds a multipart/form-data POST by hand over HttpURLConnection: one text part for each map
 * entry, then one file part whose bytes are streamed from disk, then the closing boundary. The
 * body is written and the stream closed before getResponseCode, which sends the request and reads
 * the status. Only a 200 reply whose JSON has ret_code 0 counts as success; any exception is
 * logged and the method returns false.
 */
package com.lorsanor.net;

import android.text.TextUtils;

import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.FormFile;
import com.lorsanor.utils.Logger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * Multipart/form-data upload of text fields and one file.
 */
public class SocketHttpHelper {

	static final String TAG = "SocketHttpHelper";
	private static final int TIMEOUT = 15000;

	/**
	 * Sends every param as a text part and the file under its field name. Returns true only when
	 * the server answers 200 with ret_code 0.
	 */
	public static boolean post(String url, Map<String, String> params, FormFile file) {
		boolean ret = false;
		// The boundary must not occur in any part; the current time in milliseconds makes each
		// upload's boundary differ, for example "----lorsanor" followed by the millisecond count.
		String boundary = "----lorsanor" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Caching is off and doOutput is on because the request carries a body that must reach
			// the server each time.
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			OutputStream out = conn.getOutputStream();
			try {
				if (params != null) {
					for (Map.Entry<String, String> entry : params.entrySet()) {
						StringBuilder sb = new StringBuilder();
						// For an entry name=a, value=1, this writes "--B", CRLF, the disposition
						// line naming "a", a blank line, then "1" and CRLF; keys and values are
						// inserted as they are, with no escaping.
						sb.append("--").append(boundary).append("\r\n");
						sb.append("Content-Disposition: form-data; name=\"")
								.append(entry.getKey()).append("\"\r\n\r\n");
						sb.append(entry.getValue()).append("\r\n");
						out.write(sb.toString().getBytes("UTF-8"));
					}
				}

				// The file part adds filename and Content-Type headers taken from the FormFile;
				// file must not be null, since it is read here without a check.
				StringBuilder head = new StringBuilder();
				head.append("--").append(boundary).append("\r\n");
				head.append("Content-Disposition: form-data; name=\"")
						.append(file.getField()).append("\"; filename=\"")
						.append(file.getFileName()).append("\"\r\n");
				head.append("Content-Type: ").append(file.getContentType())
						.append("\r\n\r\n");
				out.write(head.toString().getBytes("UTF-8"));

				InputStream in = new FileInputStream(file.getFile());
				try {
					byte[] buf = new byte[4096];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} finally {
					in.close();
				}

				// The leading CRLF ends the file's bytes, and the trailing "--" marks the last
				// boundary; without it the server cannot tell where the body stops.
				out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
				out.flush();
			} finally {
				out.close();
			}

			// Asking for the status is what completes the exchange; it must follow the close so
			// that the whole body has been written first.
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				String strRet = HttpHelper.readBody(conn);
				if (!TextUtils.isEmpty(strRet)) {
					JSONObject jsonRet = CommonUtils.convertResp(strRet);
					// ret_code falls back to 10 when missing, so a reply without it is a failure;
					// the null check guards convertResp's result.
					ret = jsonRet != null && jsonRet.optInt("ret_code", 10) == 0;
				}
			} else {
				Logger.e(TAG, "upload " + url + " status " + status);
			}
		} catch (Exception e) {
			Logger.e(TAG, "upload " + url + " fail.", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return ret;
	}
}
