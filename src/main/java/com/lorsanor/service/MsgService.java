/*
 * Keeps a local message store in MsgMapper in step with the server. It sends messages and
 * greetings, derives a contact list from stored messages, and trims or clears history. refreshMsg
 * drives the sync: getMaxId picks the higher of the database and Global high-water marks, and get
 * fetches items past it. The batch is saved before ChatActivity's handler is notified. Some
 * fetched messages also update the profile and notify MoreFragment's handler. Requests carry
 * ParamUtils parameters plus the user id; only send signs with the stored account secret.
 */
package com.lorsanor.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.data.MsgMapper;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.Contact;
import com.lorsanor.domain.Msg;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.net.MsgNet;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.ui.ChatActivity;
import com.lorsanor.ui.fragment.MoreFragment;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.ParamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgService {

	private Context context;
	private MsgMapper msgMapper;
	private ProfileMapper profileMapper;
	private static final String TAG = "MsgService";

	public MsgService(Context context) {
		this.context = context;
		msgMapper = new MsgMapper(context);
		profileMapper= new ProfileMapper(context);
	}
	
	/**
	 * The chat list is read before trimming to MsgMapper.CHAT_KEEP. The returned list can
	 * therefore still hold entries just deleted from storage. The chat is then marked read.
	 */
	public List<Msg> getChat(int contactId) {
		List<Msg> ret = msgMapper.getChat(contactId);
		if (ret != null && ret.size() > MsgMapper.CHAT_KEEP){
			msgMapper.deleteChatExpire(contactId);
		}
		msgMapper.updateRead(contactId);
		return ret;
	}
	
	/**
	 * Returns 0 when no usable account is found and 20 when the reply is empty. Otherwise it
	 * returns the reply's ret_code, or 10 when that field is absent.
	 */
	public int send(int contactId, String content) {
		int retCode = 0;
		String password = "";
		boolean valid = true;

		String[] account = FileUtils.readAccount(context);
		if (account == null) {
			account = MyProfile.getAccount(context);
		}
		if (account != null) {
			if (!account[0].equals("")) {
				password = account[1];
			} else {
				valid = false;
			}
		} else {
			valid = false;
		}
		
		if (valid) {
			String url = Constant.URL_API + "msg/send";
			HttpHelper hh = new HttpHelper();

			Map<String, Object> params = ParamUtils.getParams(context);
			params.put("user_id", MyProfile.userId);
			params.put("contact_id", contactId);
			params.put("content", content);

			String sign = ParamUtils.signSecret(password);
			String strRet = hh.getHtml(url, params, sign);
			if (!TextUtils.isEmpty(strRet)) {
				JSONObject jsonRet = CommonUtils.convertResp(strRet);
				retCode = jsonRet.optInt("ret_code", 10);
			} else
				retCode = 20;
		}


		return retCode;
	}

	/**
	 * The request is unsigned (null sign). Returns true only for a parsed reply with ret_code 0.
	 * toPhoto below follows the same shape.
	 */
	public boolean sayHi(int contactId) {
		boolean ret = false;
		String url = Constant.URL_API + "msg/hello";
		HttpHelper hh = new HttpHelper();

		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", MyProfile.userId);
		params.put("contact_id", contactId);

		String strRet = hh.getHtml(url, params, null);
		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			int retCode = jsonRet.optInt("ret_code", 10);
			if (retCode == 0) {
				ret = true;
			}
		}
		return ret;
	}

	public boolean toPhoto(int contactId) {
		boolean ret = false;
		String url = Constant.URL_API + "msg/to_photo";
		HttpHelper hh = new HttpHelper();

		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", MyProfile.userId);
		params.put("contact_id", contactId);

		String strRet = hh.getHtml(url, params, null);
		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			int retCode = jsonRet.optInt("ret_code", 10);
			if (retCode == 0) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Returns the first fetched message that is unread and not sent by the current user, or null.
	 * In the second loop, the first message that has type 100, has type 103, or comes from uid
	 * 10000 triggers its branch. The loop then breaks, so later matches are ignored.
	 */
	public Msg refreshMsg() throws Exception {	
		Msg ret = null;
		long maxId = getMaxId();
		List<Msg> msgs = get(maxId);
		if (msgs != null && msgs.size() > 0) {
			for (int i = 0, len = msgs.size(); i < len; i++) {
				if (msgs.get(i).getRead() == 0 && msgs.get(i).getFromUid() != MyProfile.userId) {
					ret = msgs.get(i);
					break;
				}
			}
			for (int i = 0, len = msgs.size(); i < len; i++) {
				if (msgs.get(i).getType() == 100) {// 更新实名验证
					UserInfo user = MyProfile.getProfile(context);
					if (user != null) {
						int userId = user.getUserId();
						int oldIdentity = user.getIdentity();
						// The identity is set to the fixed value 20. Storage, the cache and
						// MoreFragment (what 8072) are touched only when this differs from the
						// stored value.
						int identity = 20;
						if (identity != oldIdentity) {
							profileMapper.updateIdentity(userId, identity);
							user.setIdentity(identity);
							MyProfile.setProfile(user);
							Handler hd = MoreFragment.handler;
							if (hd != null) {
								Message msg = new Message();
								msg.what = 8072;
								hd.sendMessage(msg);
							}
						}
					}
					break;
				} else if (msgs.get(i).getType() == 103) {// 更新资料
					// Runs off the calling thread. MoreFragment's handler gets what 8073 only
					// after ProfileNet.refreshProfile returns.
					new Thread() {
						@Override
						public void run() {
							super.run();
							ProfileNet.refreshProfile(context);
							Handler hd = MoreFragment.handler;
							if (hd != null) {
								Message msg = new Message();
								msg.what = 8073;
								hd.sendMessage(msg);
							}
						}
					}.start();
					break;
				} else if (msgs.get(i).getFromUid() == 10000) {// 系统消息，刷新资料
					ProfileService.refreshProfile(context);
					break;
				}
			}
			msgMapper.save(msgs);		
			Handler hd = ChatActivity.handler;
			if (hd != null) {
				Message msg = new Message();
				msg.what = ChatActivity.what_refresh_msg;
				hd.sendMessage(msg);
			}
		}

		return ret;
	}
		
	/**
	 * Takes the larger of the two marks. For example, DB 120 and stored 100 give 120, and 120 is
	 * written back to Global. When the stored value is greater or equal, it is returned and
	 * nothing is written.
	 */
	private long getMaxId() {
		long ret = 0;
		long maxIdByDB = msgMapper.selectMaxId();
		long maxIdBySP = Global.getMsgMaxId(context);
		if (maxIdByDB > maxIdBySP) {
			ret = maxIdByDB;
			Global.setMsgMaxId(context, maxIdByDB);
		} else {
			ret = maxIdBySP;
		}
		return ret;
	}
	
	/**
	 * Uses MyProfile.userId when it is positive, otherwise the cached profile's id. With neither,
	 * no request is made. Null is returned in that case, and also on an empty reply or a nonzero
	 * ret_code.
	 */
	private List<Msg> get(long maxId) throws Exception {
		List<Msg> ret = null;
		boolean valid = false;
		String url = Constant.URL_API + "msg/get";
		HttpHelper hh = new HttpHelper();

		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("max_id", maxId);
		if (MyProfile.userId > 0) {
			params.put("user_id", MyProfile.userId);
			valid = true;
		} else {
			UserInfo user = MyProfile.getProfile(context);
			if (user != null) {
				params.put("user_id", user.getUserId());
				valid = true;
			}
		}
		if (valid) {
			String strRet = hh.getHtml(url, params, null);
			if (!TextUtils.isEmpty(strRet)) {
				JSONObject jsonRet = CommonUtils.convertResp(strRet);
				int retCode = jsonRet.optInt("ret_code", 10);
				if (retCode == 0) {
					JSONObject objData = jsonRet.optJSONObject("data");	
					JSONArray arr = objData.optJSONArray("items");
					ret = Msg.convert(arr);
				}
			}
		}
		return ret;
	}

	// 获取消息联系人
	public List<Contact> getContact(boolean refresh) throws Exception {
		// Builds one Contact per distinct counterpart, taking the read flag and send time from the
		// first stored message seen for that counterpart.
		List<Contact> ret = null;
		if (refresh)
			refreshMsg();
		UserInfo user = MyProfile.getProfile(context);
		int uid = 0;
		if (user != null) {
			uid = user.getUserId();
		}
		List<Msg> list = msgMapper.selectAll(uid);
		if (list != null && list.size() > 0) {
			ret = new ArrayList<Contact>();
			List<Integer> ids = new ArrayList<Integer>();
			for (Msg msg : list) {
				int contactId = 0;
				// The counterpart is the recipient when the current user sent the message,
				// otherwise the sender.
				if (MyProfile.userId == msg.getFromUid()) {
					contactId = msg.getToUid();
				} else {
					contactId = msg.getFromUid();
				}
				if (!ids.contains(contactId)) {
					ids.add(contactId);
					ret.add(new Contact(contactId, msg.getRead(), msg
							.getSendTime()));
					// The size check runs after adding, so the list stops at 51 contacts.
					if (ret.size() > 50)
						break;
				}
			}
			List<UserInfo> users = ProfileNet.getProfiles(context, ids);
			if (users != null && users.size() > 0) {
				for (UserInfo profile : users) {
					// ids and ret are filled in step, so a profile's index in ids locates its
					// Contact.
					Contact contact = ret.get(ids.indexOf(profile.getUserId()));
					contact.setUser(profile);
				}
			}
		}
		return ret;
	}

	public void deleteExpireMsg() {
		try {
			int count = msgMapper.selectCount();
			// For example, 2150 stored rows pass 150 to deleteExpire. With 2000 or fewer, nothing
			// is deleted.
			int expire = count - 2000;
			if (expire > 0) {
				msgMapper.deleteExpire(expire);
			}
		} catch (Exception e) {
			Logger.e(TAG, "deleteExpireMsg fail.", e);
		}
	}

	public void deleteAll() {
		try {
			// Resetting the mark to 0 matters because getMaxId would otherwise keep the old Global
			// value over the emptied table, and the next fetch would skip older messages.
			Global.setMsgMaxId(context, 0);
			msgMapper.deleteAll();
		} catch (Exception e) {
			Logger.e(TAG, "delete all msg fail.", e);
		}
	}

	public void delete(int contactId) {
		try {
			// Local rows are removed before the server call. A failure in either step is only
			// logged.
			msgMapper.delete(contactId);
			MsgNet.delContact(context, contactId);
		} catch (Exception e) {
			Logger.e(TAG, "delete msg by contactId fail.", e);
		}
	}

	public int getUnreadCount() {
		int ret = msgMapper.selectUnreadCount();
		// Caps the count at 99; for example, 150 unread returns 99.
		if (ret > 99) {
			ret = 99;
		}
		return ret;
	}
	
}
