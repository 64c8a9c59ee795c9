/*
 * Tests the mobile-binding screen from its two entry points: the dialog shown when a chat message
 * contains a phone number, and the mobile row on the integrity screen. press clears the toast
 * shadow, clicks a button and returns the toast that click produced, while type fills the number
 * and code fields. A successful bind is checked in memory, in the local profile row and on the
 * stub server, and then by a chat send that no longer asks for binding or by a lit star on the
 * integrity screen.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.Peer;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.UserInfo;
import com.telbevel.yuanyuan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MobileAuthActivityTest extends AppTest {

	private static String press(Activity a, int button) throws Exception {
		// Resetting the toast count first makes the wait end on this click's toast rather than an
		// earlier one.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		return lastToast();
	}

	private static void type(Activity a, String mobile, String code) {
		((EditText) a.findViewById(R.id.phone_number_edittext)).setText(mobile);
		((EditText) a.findViewById(R.id.auth_code_edittext)).setText(code);
	}

	@Test
	public void chatAuthDialogBindsTheMobileAndTheTextGoesOut() throws Exception {
		// The contact is another user who must later receive the sent text.
		Peer contact = new Peer(context, 0, 25);
		int uid = signUp(1, 27, true);
		Intent toChat = new Intent(context, ChatActivity.class).putExtra("contactId", contact.id);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, toChat).setup().get();
		EditText text = chat.findViewById(R.id.chat_et_content);
		text.setText("加我微信 13900320001");
		// A text that holds a mobile number opens a dialog on send, and its positive button starts
		// MobileAuthActivity, which nextStarted(chat) picks up.
		chat.findViewById(R.id.chat_btn_send).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		MobileAuthActivity a = Robolectric.buildActivity(MobileAuthActivity.class, nextStarted(chat)).setup().get();
		type(a, "13900320001", "");
		assertEquals("验证码已发送，请注意查收短信", press(a, R.id.auth_code_button));
		// The real code is read back from the stub server's record of the last code sent to that
		// number.
		type(a, "13900320001", server.lastAuthCode("13900320001"));
		assertEquals("手机认证成功", press(a, R.id.submit_button));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		assertEquals("13900320001", MyProfile.getProfile(context).getMobile());
		UserInfo stored = new ProfileMapper(context).select();
		assertEquals("13900320001", stored.getMobile());
		// Binding also sets the integrity flag to 1, both locally and on the server.
		assertEquals(1, (int) stored.getInteMobile());
		JSONObject onServer = serverProfile(uid);
		assertEquals("13900320001", onServer.getString("mobile"));
		assertEquals(1, onServer.getInt("inte_mobile"));

		// back in the chat the same text now goes out without the dialog
		ShadowAlertDialog.reset();
		// With the dialog shadow reset, a null latest dialog after this click means no new dialog
		// appeared.
		chat.findViewById(R.id.chat_btn_send).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The input box is emptied on send, and the wait then requires exactly one delivered copy.
		assertEquals("", text.getText().toString());
		waitFor(() -> contact.received(uid, "加我微信 13900320001") == 1);
	}

	@Test
	public void badNumberEmptyCodeAndWrongCodeBindNothingThenIntegrityFollows() throws Exception {
		int uid = signUp(0, 24, true);
		IntegrityActivity integrity = IntegrityActivityTest.open();
		integrity.findViewById(R.id.integrity_rlyt_mobile).performClick();
		// The integrity screen starts the auth screen for a result, and req.intent is kept so the
		// result can be handed back to it later.
		IntentForResult req = shadowOf(integrity).getNextStartedActivityForResult();
		MobileAuthActivity a = Robolectric.buildActivity(MobileAuthActivity.class, req.intent).setup().get();

		// A five-digit number fails validation on both buttons, and no code is ever requested for
		// it.
		type(a, "12345", "123456");
		assertEquals("请输入正确的手机号码", press(a, R.id.auth_code_button));
		assertEquals("请输入正确的手机号码", press(a, R.id.submit_button));
		assertNull(server.lastAuthCode("12345"));

		type(a, "13900320002", "");
		assertEquals("验证码已发送，请注意查收短信", press(a, R.id.auth_code_button));
		assertEquals("请输入验证码", press(a, R.id.submit_button));
		String code = server.lastAuthCode("13900320002");
		// Picks a six-digit code that is sure to differ from the real one, so the submit must
		// fail.
		type(a, "13900320002", code.equals("000000") ? "111111" : "000000");
		assertEquals("手机认证失败，请检查验证码", press(a, R.id.submit_button));
		assertFalse(a.isFinishing());
		assertEquals(0, (int) MyProfile.getProfile(context).getInteMobile());
		assertEquals(0, serverProfile(uid).getInt("inte_mobile"));

		type(a, "13900320002", code);
		assertEquals("手机认证成功", press(a, R.id.submit_button));
		// Handing the auth result back and settling lets the integrity screen refresh, so the
		// mobile star lights and it is the only one lit.
		shadowOf(integrity).receiveResult(req.intent, shadowOf(a).getResultCode(), null);
		settle();
		assertEquals(R.drawable.star_light,
				IntegrityActivityTest.star(integrity.getWindow().getDecorView(), R.id.integrity_img_mobile));
		assertEquals(1, IntegrityActivityTest.lit(integrity));
	}
}
