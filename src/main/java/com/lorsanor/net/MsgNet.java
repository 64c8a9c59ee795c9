/*
 * Sends a one-way request that removes one conversation on the server, built from the common
 * params plus the current user's id and the contact's id.
 */
package com.lorsanor.net;

import android.content.Context;

import com.lorsanor.MyProfile;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

/**
 * Message calls that do not go through MsgService's own requests.
 */
public final class MsgNet {

	/**
	 * Asks the server to drop the conversation with this contact for the current user. The reply
	 * is not read.
	 */
	public static void delContact(Context context, int contactId) {
		String urlApi = Constant.URL_API + "msg/del_contact";

		HttpHelper http = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", MyProfile.userId);
		params.put("contact_id", contactId);

		// The null third argument sends the request unsigned, and whatever getHtml returns is
		// dropped, so the caller never learns whether the server removed anything.
		http.getHtml(urlApi, params, null);
	}
}
