/*
 * Gives a test a second account that exists only on the server. The constructor signs it up with a
 * random uuid as the signing secret. call then adds user_id and signs each request with the
 * password the server returned. Nothing is written to this device, so the app's own account is
 * unchanged.
 */
package com.lorsanor;

import android.content.Context;

import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The other user of a two-user test: signed up on the server, not on this device; it acts through
 * the app's HttpHelper with its own credentials.
 */
public class Peer {

	public final int id;
	private final String password;
	private final Context context;

	public Peer(Context context, int sex, int age) throws Exception {
		this.context = context;
		String uuid = UUID.randomUUID().toString();
		JSONObject data = new JSONObject(new HttpHelper().getHtml(Constant.URL_API + "signup",
				params("sex", sex, "age", age, "uuid", uuid), ParamUtils.signSecret(uuid))).getJSONObject("data");
		id = data.getInt("user_id");
		password = data.getString("password");
	}

	/** Calls path as this user, signed with its password; kv are further params. The reply. */
	public JSONObject call(String path, Object... kv) throws Exception {
		Map<String, Object> params = params(kv);
		params.put("user_id", id);
		return new JSONObject(new HttpHelper().getHtml(Constant.URL_API + path, params, ParamUtils.signSecret(password)));
	}

	/** How many messages with this text fromUid sent this user, by the server's msg/get. */
	public int received(int fromUid, String text) throws Exception {
		JSONArray items = call("msg/get", "max_id", 0).getJSONObject("data").getJSONArray("items");
		int n = 0;
		for (int i = 0; i < items.length(); i++) {
			JSONObject m = items.getJSONObject(i);
			// An item counts only when both sender and content match, so other messages in the
			// inbox add nothing.
			n += m.getInt("from_uid") == fromUid && text.equals(m.getString("content")) ? 1 : 0;
		}
		return n;
	}

	private Map<String, Object> params(Object... kv) {
		Map<String, Object> params = ParamUtils.getParams(context);
		// kv alternates key and value, as in params("max_id", 0). An odd length throws
		// ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. A key
		// already in getParams' map is overwritten.
		for (int i = 0; i < kv.length; i += 2) {
			params.put((String) kv[i], kv[i + 1]);
		}
		return params;
	}
}
