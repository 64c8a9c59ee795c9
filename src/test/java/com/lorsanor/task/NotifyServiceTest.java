/*
 * Checks what the polling service does with new messages. It should post a notification when
 * another app is on top and push is on within its hours. It should refresh the contact list and
 * badge when the app is in front. It should update the profile on system messages. Each test signs
 * a user up and opens MainActivity so the app schedules its alarm. The server is then made to hold
 * messages through Peer or the stub server, and one poll runs, joining NotifyService's thread
 * before the main looper is drained.
 */
package com.lorsanor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.Peer;
import com.lorsanor.data.MsgMapper;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.PushSet;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.service.MsgService;
import com.lorsanor.ui.MainActivity;
import com.telbevel.yuanyuan.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotifyServiceTest extends AppTest {

	/** The screen the app starts with, and the intent its alarm starts the polling with. */
	private MainActivity main;
	private Intent alarm;

	private int start() throws Exception {
		int a = signUp(1, 30, true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent is read back for the intent the app scheduled. poll reuses it
		// to start the service just as the alarm would.
		alarm = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(NotifyService.class.getName(), alarm.getComponent().getClassName());
		return a;
	}

	/** Puts this app's screen (or another app's) on top of the running tasks. */
	private void foreground(boolean ours) {
		// Only topActivity is set, and this single task replaces whatever task list the shadow
		// held.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = ours ? new ComponentName(context, MainActivity.class)
				: new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	private void pushSet(boolean open, int from, int to) {
		PushSet set = MyProfile.getPushSet(context);
		set.setOpen(open);
		set.setTimeFrom(from);
		set.setTimeTo(to);
		MyProfile.setPushSet(context, set);
	}

	/** One start of the service by the alarm, some time after the last check, run to its end. */
	private void poll() throws Exception {
		// Zero puts both the last alarm and the last message fetch at the epoch.
		MyProfile.setLastAlarm(0);
		MyProfile.setLastGetMsg(context, 0L);
		Robolectric.buildService(NotifyService.class, alarm).create().startCommand(0, 1);
		// The service works on a NotifyThread. Joining every live one, for up to 15 seconds each,
		// lets its result land before the looper runs what it posted.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof NotifyService.NotifyThread) {
				t.join(15000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	@Test
	public void messageInBackgroundNotifiesAndOpensMessages() throws Exception {
		Peer b = new Peer(context, 0, 25);
		int a = start();
		foreground(false);
		pushSet(true, 0, 23);
		b.call("msg/send", "contact_id", a, "content", "在吗");
		poll();
		assertEquals("在吗", new MsgMapper(context).getChat(b.id).get(0).getContent());
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		// Peer b signed up with sex 0 and never set a nickname. The expected text is the female
		// default nickname followed by the receive template.
		assertEquals(context.getString(R.string.default_nickname_female) + context.getString(R.string.notify_tpl_receive_msg),
				shadowOf(n).getContentText());

		// Opening the notification's intent must select the message tab and list exactly one
		// contact, b.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		MainActivity messages = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		assertTrue(messages.findViewById(R.id.menu_tv_msg).isSelected());
		ListView contacts = (ListView) messages.findViewById(R.id.msg_info_list);
		waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
	}

	@Test
	public void noNotificationWhenPushOffOrOutsideItsHours() throws Exception {
		Peer b = new Peer(context, 0, 25);
		int a = start();
		foreground(false);
		pushSet(false, 0, 23);
		b.call("msg/send", "contact_id", a, "content", "一");
		poll();
		// The hour is two ahead, wrapped by % 24, so 23 becomes 1. Setting from and to both to
		// that hour makes a window the current hour is not in.
		int later = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
		pushSet(true, later, later);
		b.call("msg/send", "contact_id", a, "content", "二");
		poll();
		// Both messages were fetched and stored locally, though neither produced a notification.
		assertEquals(2, new MsgMapper(context).getChat(b.id).size());
		assertEquals(0, notifications().size());
	}

	@Test
	public void inForegroundContactsAndUnreadCountRefreshInstead() throws Exception {
		Peer b = new Peer(context, 0, 25);
		Peer c = new Peer(context, 0, 26);
		int a = start();
		foreground(true);
		pushSet(true, 0, 23);
		// a writes to b first, so the contact list already holds b when c's greeting arrives and
		// its count goes from 1 to 2.
		new MsgService(context).send(b.id, "你好");
		main.findViewById(R.id.menu_tv_msg).performClick();
		ListView contacts = (ListView) main.findViewById(R.id.msg_info_list);
		waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
		c.call("msg/hello", "contact_id", a);
		poll();
		waitFor(() -> contacts.getAdapter().getCount() == 2);
		TextView unread = (TextView) main.findViewById(R.id.main_tv_unread);
		assertEquals(View.VISIBLE, unread.getVisibility());
		// Only c's greeting is new to a, and the badge reads 1 without any notification.
		assertEquals("1", unread.getText().toString());
		assertEquals(0, notifications().size());
	}

	@Test
	public void systemMessagesMakeMemberAndRefreshProfile() throws Exception {
		int a = start();
		foreground(true);
		main.findViewById(R.id.menu_tv_more).performClick();
		server.postSystemMsg(a, 100, "恭喜您成为会员");
		poll();
		// After the first system message, the in-memory profile and the database row must both
		// hold identity 20, and the more tab must show the member icon.
		assertEquals(20, (int) MyProfile.getProfile(context).getIdentity());
		assertEquals(20, (int) new ProfileMapper(context).select().getIdentity());
		ImageView member = (ImageView) main.findViewById(R.id.more_iv_member);
		assertEquals(R.drawable.member, shadowOf(member.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, main.findViewById(R.id.more_tv_light_icon).getVisibility());

		// The nickname is changed on the server only. The local copy gets it after the second
		// system message.
		UserInfo change = new UserInfo();
		change.setUserId(a);
		change.setNickname("新名字");
		assertEquals(0, ProfileNet.uptProfile(context, change));
		server.postSystemMsg(a, 103, "资料已更新");
		poll();
		// waitFor is needed because the profile reload may finish after poll returns.
		waitFor(() -> "新名字".equals(new ProfileMapper(context).select().getNickname()));
		assertEquals("新名字", MyProfile.getProfile(context).getNickname());
	}
}
