/*
 * Drives the chat screen against a second account, a Peer, that sends messages and counts what it
 * receives. It covers stored and live messages, returning to a screen paused behind another chat,
 * empty text and the daily send limits, the prompt about contact details, and the report/block
 * menu. The helpers open the chat with the extras the app passes, read the list's rows without its
 * footer, and type and send as a user does. Many steps are asynchronous, so each test waits for a
 * visible result before asserting on it.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.Peer;
import com.lorsanor.data.MsgMapper;
import com.lorsanor.domain.Msg;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.DislikeNet;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.service.MsgService;
import com.lorsanor.utils.Global;
import com.telbevel.yuanyuan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChatActivityTest extends AppTest {

	/** The chat as the profile and contact screens open it. */
	static ChatActivity open(int contactId, int contactIdentity) {
		return chat(contactId, contactIdentity).setup().get();
	}

	/**
	 * Returns the controller rather than the activity, so a test can pause, stop and restart the
	 * screen itself; the empty avatar extra is enough for the screen to open.
	 */
	static ActivityController<ChatActivity> chat(int contactId, int contactIdentity) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("contactId", contactId).putExtra("contactAvatar", "")
				.putExtra("contactIdentity", contactIdentity);
		return Robolectric.buildActivity(ChatActivity.class, intent);
	}

	/** The messages the chat list shows (its last row is the footer). */
	private static List<Msg> shown(ChatActivity chat) {
		Adapter adapter = ((ListView) chat.findViewById(R.id.chat_lv)).getAdapter();
		List<Msg> list = new ArrayList<Msg>();
		// The loop stops one short of the count to skip the footer row, so a chat with no messages
		// yields an empty list.
		for (int i = 0; i < adapter.getCount() - 1; i++) {
			list.add((Msg) adapter.getItem(i));
		}
		return list;
	}

	private static void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_et_content)).setText(text);
		chat.findViewById(R.id.chat_btn_send).performClick();
	}

	/** Opens the report/block menu and picks an item, as the user does. */
	static Spinner pick(ChatActivity chat, int item) {
		// The button opens the spinner; selecting with animation set to true runs its
		// item-selected listener, which is what a user's pick triggers.
		chat.findViewById(R.id.chat_btn_report_dislike).performClick();
		Spinner sp = (Spinner) chat.findViewById(R.id.chat_sp_report_dislike);
		sp.setSelection(item, true);
		return sp;
	}

	@Test
	public void chatShowsStoredSendsAndReceives() throws Exception {
		Peer b = new Peer(context, 0, 25);
		int a = signUp(1, 30, true);
		b.call("msg/send", "contact_id", a, "content", "在吗");
		ChatActivity chat = open(b.id, 10);
		// The peer's message was sent before the screen opened, so it arrives through the screen's
		// own load, hence the wait.
		waitFor(() -> shown(chat).size() == 1);
		assertEquals("在吗", shown(chat).get(0).getContent());

		send(chat, "你好呀");
		// The message sent is listed at once, before the server answers, with a placeholder send
		// time that the wait below sees replaced.
		Msg sent = shown(chat).get(1);
		assertEquals("你好呀", sent.getContent());
		waitFor(() -> !"发送中...".equals(sent.getSendTime()));
		ListView lv = (ListView) chat.findViewById(R.id.chat_lv);
		// The row is rendered again after the send completes, to see the time now shown as hours
		// and minutes.
		TextView time = (TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.chat_tv_sendtime);
		assertTrue(time.getText().toString().matches(".*\\d\\d:\\d\\d.*"));
		assertEquals(1, b.received(a, "你好呀"));

		b.call("msg/send", "contact_id", a, "content", "晚上好");
		// A refresh through the service is what brings the new message; the open screen picks it
		// up without being reopened.
		new MsgService(context).refreshMsg();
		waitFor(() -> shown(chat).size() == 3);
		assertEquals("晚上好", shown(chat).get(2).getContent());
		// All three messages, both directions, are also kept in the local store, and a newly
		// opened chat shows the sent one in second place.
		assertEquals(3, new MsgMapper(context).getChat(b.id).size());
		assertEquals("你好呀", shown(open(b.id, 10)).get(1).getContent());

		// before the profile arrives it has no sex yet
		UserInfo p = MyProfile.getProfile(context);
		// Rendering rows with the sex cleared must not throw, since the profile can still be
		// loading when the list first draws.
		p.setSex(null);
		lv.getAdapter().getView(0, null, lv);
		lv.getAdapter().getView(1, null, lv);
	}

	@Test
	public void backFromASecondChatTheFirstKeepsItsContact() throws Exception {
		Peer b = new Peer(context, 0, 25);
		Peer c = new Peer(context, 0, 26);
		int a = signUp(1, 30, true);
		// The first chat is paused and stopped while a second chat, with another peer, is opened
		// and closed; restarting the first must still talk to its own contact.
		ActivityController<ChatActivity> first = chat(b.id, 10).setup().pause().stop();
		open(c.id, 10).onBackPressed();
		ChatActivity chat = first.restart().resume().get();
		settle();
		b.call("msg/send", "contact_id", a, "content", "还在吗");
		new MsgService(context).refreshMsg();
		waitFor(() -> shown(chat).size() == 1);
		send(chat, "还在");
		Msg sent = shown(chat).get(1);
		waitFor(() -> !"发送中...".equals(sent.getSendTime()));
		assertEquals(1, b.received(a, "还在"));
		// The reply must reach only the first chat's peer, never the one from the second chat.
		assertEquals(0, c.received(a, "还在"));
	}

	@Test
	public void emptyTextAndDailyLimits() throws Exception {
		Peer b = new Peer(context, 0, 25);
		int a = signUp(1, 30, true);
		ChatActivity chat = open(b.id, 10);
		// Text of only spaces counts as empty: a toast is shown and nothing is added to the list.
		send(chat, "  ");
		assertEquals(chat.getString(R.string.msg_content_not_null), lastToast());
		assertEquals(0, shown(chat).size());

		MsgService service = new MsgService(context);
		// Ten sends straight through the service use up the free allowance, so the eleventh, from
		// the screen, is refused with a toast and never reaches the peer.
		for (int i = 0; i < 10; i++) {
			assertEquals(0, service.send(b.id, "第" + i + "封"));
		}
		send(chat, "第十一封");
		waitFor(() -> "今天免费发信次数用完了".equals(lastToast()));
		assertEquals(0, b.received(a, "第十一封"));

		// With identity 20 the account gets a larger allowance: sends 10 to 199 make 200 in all,
		// and the 201st is refused.
		server.setIdentity(a, 20);
		for (int i = 10; i < 200; i++) {
			assertEquals(0, service.send(b.id, "第" + i + "封"));
		}
		send(chat, "第二百零一封");
		waitFor(() -> "会员发信次数达到上限，请联系客服".equals(lastToast()));
		assertEquals(0, b.received(a, "第二百零一封"));
	}

	@Test
	public void contactDetailsFromUnboundFreeAccountAskForAuth() throws Exception {
		Peer b = new Peer(context, 0, 25);
		int a = signUp(1, 30, true);
		ChatActivity chat = open(b.id, 10);
		String text = "加我微信abc123456";
		send(chat, text);
		// Contact details sent from a free account to a contact with identity 10 raise a dialog;
		// its negative button leads to the purchase screen and the message is not added.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(BuyServiceActivity.class.getName(), nextStarted(chat).getComponent().getClassName());
		assertEquals(0, shown(chat).size());

		// the rule covers neither a member contact nor a member account: the text goes out
		ShadowAlertDialog.reset();
		// Opening the chat with contact identity 20 lets the same text go out; the reset before it
		// makes the null check at the end cover only these sends.
		send(open(b.id, 20), text);
		waitFor(() -> b.received(a, text) == 1);
		server.setIdentity(a, 20);
		// After the account's identity changes on the server, the local profile is refreshed so
		// the screen sees the new identity before sending.
		ProfileNet.refreshProfile(context);
		send(open(b.id, 10), text);
		waitFor(() -> b.received(a, text) == 2);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void blockThenUnblock() throws Exception {
		Peer b = new Peer(context, 0, 25);
		signUp(1, 30, true);
		ChatActivity chat = open(b.id, 10);
		// The menu's block label depends on the block list, so the test waits until it has been
		// loaded.
		waitFor(() -> Global.dislikeList != null);
		Spinner sp = pick(chat, 1);
		waitFor(() -> "拉黑成功".equals(lastToast()));
		// Item 1 toggles: after blocking it reads as unblock, and the server's list holds just
		// this peer; picking it again reverses both.
		assertEquals("取消拉黑", sp.getAdapter().getItem(1));
		assertEquals(Collections.singleton(b.id), DislikeNet.getAll(context));

		pick(chat, 1);
		waitFor(() -> "取消拉黑成功".equals(lastToast()));
		assertEquals("拉黑", sp.getAdapter().getItem(1));
		assertTrue(DislikeNet.getAll(context).isEmpty());
	}

	@Test
	public void blockLabelFollowsList() throws Exception {
		Peer b = new Peer(context, 0, 25);
		signUp(1, 30, true);
		// Blocked on the server before the screen opens: the first screen has to fetch the list
		// before its label changes, while a second screen already shows it on opening.
		DislikeNet.add(context, b.id);
		Spinner fetched = (Spinner) open(b.id, 10).findViewById(R.id.chat_sp_report_dislike);
		waitFor(() -> "取消拉黑".equals(fetched.getAdapter().getItem(1)));
		Spinner known = (Spinner) open(b.id, 10).findViewById(R.id.chat_sp_report_dislike);
		assertEquals("取消拉黑", known.getAdapter().getItem(1));
	}

	@Test
	public void blockedSendersMessageIsRefused() throws Exception {
		Peer b = new Peer(context, 0, 25);
		int a = signUp(1, 30, true);
		// Here the peer blocks the account, so the send fails with the screen's failure toast and
		// the peer receives nothing.
		b.call("dislike/add", "contact_id", a);
		ChatActivity chat = open(b.id, 10);
		send(chat, "为什么不理我");
		waitFor(() -> chat.getString(R.string.send_msg_fail).equals(lastToast()));
		assertEquals(0, b.received(a, "为什么不理我"));
	}
}
