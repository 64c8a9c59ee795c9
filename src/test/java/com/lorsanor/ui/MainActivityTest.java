/*
 * Checks MainActivity's page switching, notification intents and start-up side effects.
 * assertShown treats PAGES as the full set of fragment tags and requires that exactly the named
 * one is visible, while tap clicks a menu view by id. The tests walk the bottom menu and the
 * message sub-menu, deliver the notify action both at creation and through onNewIntent, and read
 * the polling alarm and the network flag through Robolectric shadows.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lorsanor.AppTest;
import com.lorsanor.NetReceiver;
import com.lorsanor.task.NotifyService;
import com.telbevel.yuanyuan.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

public class MainActivityTest extends AppTest {

	/** The page under tag is the one page shown. */
	private static void assertShown(MainActivity main, String tag) {
		// The wanted page must exist, but other pages that were never added return null and are
		// skipped in the loop.
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(tag));
		for (String t : MainActivity.PAGES) {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag(t);
			if (f != null) {
				// The tag is the failure message, so a wrong page names itself, and visibility is
				// expected only for the page under tag.
				assertEquals(t, t.equals(tag), !f.isHidden());
			}
		}
	}

	private static void tap(MainActivity main, int id) {
		main.findViewById(id).performClick();
	}

	@Test
	public void tabsAndMessagePagesSwitch() throws Exception {
		signUp(1, 30, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View msgMenu = main.findViewById(R.id.main_ll_msg_menu);
		assertShown(main, MainActivity.PAGE_LUCKY);
		tap(main, R.id.menu_tv_search);
		assertShown(main, MainActivity.PAGE_SEARCH);
		tap(main, R.id.menu_tv_msg);
		assertShown(main, MainActivity.PAGE_CONTACT);
		assertEquals(View.VISIBLE, msgMenu.getVisibility());
		tap(main, R.id.menu_msg_tv_follow);
		assertShown(main, MainActivity.PAGE_FOLLOW);
		tap(main, R.id.menu_msg_tv_notify);
		assertShown(main, MainActivity.PAGE_NOTIFY);
		tap(main, R.id.menu_tv_more);
		assertShown(main, MainActivity.PAGE_MORE);
		// Leaving the message tab hides its sub-menu again.
		assertEquals(View.GONE, msgMenu.getVisibility());
		tap(main, R.id.menu_tv_msg);
		// Returning to the message tab reopens the last message page chosen, notify, rather than
		// contact.
		assertShown(main, MainActivity.PAGE_NOTIFY);
		tap(main, R.id.menu_msg_tv_contact);
		assertShown(main, MainActivity.PAGE_CONTACT);
		tap(main, R.id.menu_tv_lucky);
		assertShown(main, MainActivity.PAGE_LUCKY);
	}

	@Test
	public void notificationIntentOpensMessagesOnStartAndWhenRunning() throws Exception {
		signUp(1, 30, true);
		Intent notify = new Intent(context, MainActivity.class).setAction(MainActivity.ACTION_NOTIFY_MSG);
		assertShown(Robolectric.buildActivity(MainActivity.class, notify).setup().get(), MainActivity.PAGE_CONTACT);

		ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
		assertShown(running.get(), MainActivity.PAGE_LUCKY);
		// newIntent reaches an activity that is already resumed, covering a notification tapped
		// while the app is running.
		running.newIntent(notify);
		assertShown(running.get(), MainActivity.PAGE_CONTACT);
	}

	@Test
	public void startsPollingAlarmAndKnowsTheNetwork() throws Exception {
		signUp(1, 30, true);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(NetReceiver.available);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
				(AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// A positive interval shows that a repeating alarm was set, not a one-shot alarm.
		assertTrue(alarm.interval > 0);
		ShadowPendingIntent polling = shadowOf(alarm.operation);
		assertTrue(polling.isServiceIntent());
		assertEquals(NotifyService.class.getName(), polling.getSavedIntent().getComponent().getClassName());

		// A null active network together with the CONNECTIVITY_ACTION broadcast makes the device
		// look offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast to the receiver before the flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(NetReceiver.available);
	}
}
