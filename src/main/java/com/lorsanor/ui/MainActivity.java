/*
 * Hosts the main screen: four top-level tabs and, under the messages tab, three sub-pages, each a
 * fragment created once by tag and then only shown or hidden in one content area. Clicks go
 * through tabClick and msgTabClick to showTab and showMsgPage, which update the selection marks
 * and end in showPage. onCreate also arms a repeating alarm that starts NotifyService; that
 * service reports back through the static handler, which refreshes the unread badge from
 * MsgService. currentTab and currentMsgPage remember what is shown, and onNewIntent resets them so
 * a notification always lands on the contacts page.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.NetReceiver;
import com.lorsanor.RoseApp;
import com.lorsanor.service.MsgService;
import com.lorsanor.task.NotifyService;
import com.lorsanor.ui.fragment.LuckyFragment;
import com.lorsanor.ui.fragment.MoreFragment;
import com.lorsanor.ui.fragment.MsgContactFragment;
import com.lorsanor.ui.fragment.MsgFollowFragment;
import com.lorsanor.ui.fragment.MsgNotifyFragment;
import com.lorsanor.ui.fragment.SearchFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * The main screen: a tab row (缘分, 搜索, 消息, 更多) under one content area that shows the tab's
 * fragment; the messages tab has a second row for contacts, follows and notices. It starts the
 * message polling and shows the unread count on the messages tab.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends BaseActivity {

	static final String TAG = "MainActivity";

	/** The notification's action: open the messages tab. */
	public static final String ACTION_NOTIFY_MSG = "action_notify_msg";

	/**
	 * These values are indexes into tabs, so their order must match the order of the views in
	 * onCreate.
	 */
	static final int TAB_LUCKY = 0;
	static final int TAB_SEARCH = 1;
	static final int TAB_MSG = 2;
	static final int TAB_MORE = 3;

	/**
	 * Indexes into msgTabs, in the same order as the views built in onCreate.
	 */
	static final int MSG_CONTACT = 0;
	static final int MSG_FOLLOW = 1;
	static final int MSG_NOTIFY = 2;

	/** The pages' fragment tags. */
	public static final String PAGE_LUCKY = "lucky";
	public static final String PAGE_SEARCH = "search";
	public static final String PAGE_CONTACT = "msg_contact";
	public static final String PAGE_FOLLOW = "msg_follow";
	public static final String PAGE_NOTIFY = "msg_notify";
	public static final String PAGE_MORE = "more";
	/**
	 * Every page tag must be listed here, or showPage would never hide that page's fragment and it
	 * would stay visible under the others.
	 */
	static final String[] PAGES = { PAGE_LUCKY, PAGE_SEARCH, PAGE_CONTACT, PAGE_FOLLOW,
			PAGE_NOTIFY, PAGE_MORE };

	/**
	 * How often the alarm starts NotifyService. The service drops starts closer than 500 ms to the
	 * last one and decides by itself (foreground, screen, activity) whether to fetch.
	 */
	static final long NOTIFY_INTERVAL = 1000L;

	static final int COLOR_SELECTED = Color.parseColor("#E8456B");
	static final int COLOR_UNSELECTED = Color.parseColor("#666666");
	static final int BG_SELECTED = Color.parseColor("#FFFFFF");
	static final int BG_UNSELECTED = Color.parseColor("#F2F2F2");

	/** Set while this screen exists; NotifyService sends 8006 here when messages were checked. */
	public static Handler handler;

	private Handler myHandler;
	private TextView[] tabs;
	private TextView[] msgTabs;
	private View llMsgMenu;
	private TextView tvUnread;
	/**
	 * Starts at -1, which matches no tab, so the first showTab call in onCreate is never skipped.
	 */
	private int currentTab = -1;
	/**
	 * Survives leaving the messages tab, so returning to it reopens the sub-page last chosen.
	 */
	private int currentMsgPage = MSG_CONTACT;

	View.OnClickListener tabClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_tv_lucky:
				showTab(TAB_LUCKY);
				break;
			case R.id.menu_tv_search:
				showTab(TAB_SEARCH);
				break;
			case R.id.menu_tv_msg:
				showTab(TAB_MSG);
				break;
			case R.id.menu_tv_more:
				showTab(TAB_MORE);
				break;
			default:
				break;
			}
		}
	};

	View.OnClickListener msgTabClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_msg_tv_contact:
				showMsgPage(MSG_CONTACT);
				break;
			case R.id.menu_msg_tv_follow:
				showMsgPage(MSG_FOLLOW);
				break;
			case R.id.menu_msg_tv_notify:
				showMsgPage(MSG_NOTIFY);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs on the main thread, so refreshUnread may update the badge view directly.
	 */
	private final class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 8006: // 消息已检查，刷新未读数
				refreshUnread();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);

		myHandler = new MainHandler();
		// A newer MainActivity overwrites this, which is why onDestroy clears it only while it
		// still holds this instance's handler.
		handler = myHandler;

		// The order here defines the tab indexes TAB_LUCKY to TAB_MORE.
		tabs = new TextView[] {
				(TextView) findViewById(R.id.menu_tv_lucky),
				(TextView) findViewById(R.id.menu_tv_search),
				(TextView) findViewById(R.id.menu_tv_msg),
				(TextView) findViewById(R.id.menu_tv_more) };
		for (TextView tab : tabs) {
			tab.setOnClickListener(tabClick);
		}
		msgTabs = new TextView[] {
				(TextView) findViewById(R.id.menu_msg_tv_contact),
				(TextView) findViewById(R.id.menu_msg_tv_follow),
				(TextView) findViewById(R.id.menu_msg_tv_notify) };
		for (TextView tab : msgTabs) {
			tab.setOnClickListener(msgTabClick);
		}
		llMsgMenu = findViewById(R.id.main_ll_msg_menu);
		tvUnread = (TextView) findViewById(R.id.main_tv_unread);

		NetReceiver.getNetStatus(this);
		// Armed on every create; because the PendingIntent matches, the repeating alarm is
		// replaced, not duplicated.
		startNotifyAlarm();

		// A launch from the notification opens the messages tab; any other launch opens the lucky
		// tab.
		if (ACTION_NOTIFY_MSG.equals(getIntent().getAction())) {
			showTab(TAB_MSG);
		} else {
			showTab(TAB_LUCKY);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (ACTION_NOTIFY_MSG.equals(intent.getAction())) {
			// the contacts page, if it is already there, reloads the messages stored meanwhile
			boolean hadContacts = getSupportFragmentManager().findFragmentByTag(PAGE_CONTACT) != null;
			currentMsgPage = MSG_CONTACT;
			// With both fields reset, showTab(TAB_MSG) runs even when the messages tab is already
			// shown, and the forced showMsgPage brings up contacts.
			currentTab = -1;
			showTab(TAB_MSG);
			if (hadContacts) {
				// Only an existing contacts page is told to reload; a newly added one does its
				// first query without this call.
				MsgContactFragment.query(this, false);
			}
		}
	}

	/**
	 * A repeating alarm that starts NotifyService by explicit intent. The same PendingIntent each
	 * time, so a new MainActivity replaces the alarm rather than adding one.
	 */
	void startNotifyAlarm() {
		Intent intent = new Intent(this, NotifyService.class);
		intent.setAction(NotifyService.ACTION);
		// Request code 0 and flags 0 give the same PendingIntent on every call, which is what lets
		// setRepeating replace the earlier alarm.
		PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first start is due immediately, then one every second; the wakeup type lets the
		// alarm fire while the device sleeps.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime(), NOTIFY_INTERVAL, pi);
	}

	/**
	 * Shows the tab's page and marks the tab; the messages tab shows its own row and the page
	 * last chosen in it. Choosing the tab already shown does nothing.
	 */
	void showTab(int tab) {
		if (tab == currentTab) {
			return;
		}
		currentTab = tab;
		for (int i = 0; i < tabs.length; i++) {
			markTab(tabs[i], i == tab);
		}
		if (tab == TAB_MSG) {
			llMsgMenu.setVisibility(View.VISIBLE);
			// force is needed because currentMsgPage already equals the page, and without it
			// showMsgPage would return early and leave the previous tab's page showing.
			showMsgPage(currentMsgPage, true);
			return;
		}
		llMsgMenu.setVisibility(View.GONE);
		switch (tab) {
		case TAB_SEARCH:
			showPage(PAGE_SEARCH);
			break;
		case TAB_MORE:
			showPage(PAGE_MORE);
			break;
		default:
			showPage(PAGE_LUCKY);
			break;
		}
	}

	void showMsgPage(int page) {
		showMsgPage(page, false);
	}

	/**
	 * Shows contacts, follows or notices in the messages tab; the page already shown is kept
	 * unless force.
	 */
	void showMsgPage(int page, boolean force) {
		// A click on the sub-tab already shown does nothing.
		if (page == currentMsgPage && !force) {
			return;
		}
		currentMsgPage = page;
		for (int i = 0; i < msgTabs.length; i++) {
			markTab(msgTabs[i], i == page);
		}
		switch (page) {
		case MSG_FOLLOW:
			showPage(PAGE_FOLLOW);
			break;
		case MSG_NOTIFY:
			showPage(PAGE_NOTIFY);
			break;
		default:
			showPage(PAGE_CONTACT);
			break;
		}
	}

	/**
	 * Shows the page's fragment in the content area and hides the others. Each page's fragment is
	 * added once, under its tag, and then kept: the fragments post their worker threads' results
	 * to themselves and need their activity then. The notification can bring this screen back
	 * before the fragments' state is live again, so the switch allows state loss.
	 */
	void showPage(String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Every existing page other than the target is hidden in the same transaction, so exactly
		// one page is visible afterwards.
		for (String t : PAGES) {
			Fragment f = fm.findFragmentByTag(t);
			if (f != null && !t.equals(tag)) {
				ft.hide(f);
			}
		}
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment == null) {
			// A page is created only the first time its tag is asked for; after that the same
			// fragment instance is reused.
			ft.add(R.id.main_fl_content, newPage(tag), tag);
		} else {
			ft.show(fragment);
		}
		ft.commitAllowingStateLoss();
		// Runs the commit at once, so findFragmentByTag finds a newly added page right after this
		// returns, as onNewIntent's contacts check relies on.
		fm.executePendingTransactions();
	}

	/**
	 * Any tag not matched here, PAGE_LUCKY included, gets a LuckyFragment.
	 */
	Fragment newPage(String tag) {
		if (PAGE_SEARCH.equals(tag)) {
			return new SearchFragment();
		} else if (PAGE_CONTACT.equals(tag)) {
			return new MsgContactFragment();
		} else if (PAGE_FOLLOW.equals(tag)) {
			return new MsgFollowFragment();
		} else if (PAGE_NOTIFY.equals(tag)) {
			return new MsgNotifyFragment();
		} else if (PAGE_MORE.equals(tag)) {
			return new MoreFragment();
		}
		return new LuckyFragment();
	}

	void markTab(TextView tab, boolean selected) {
		// setSelected switches any selector states, while the colors are set directly, so both
		// change together.
		tab.setSelected(selected);
		tab.setTextColor(selected ? COLOR_SELECTED : COLOR_UNSELECTED);
		tab.setBackgroundColor(selected ? BG_SELECTED : BG_UNSELECTED);
	}

	/**
	 * Shows the unread count on the messages tab, hidden when there is none.
	 */
	void refreshUnread() {
		// Reads the count from MsgService on the main thread each time, both on resume and when
		// NotifyService reports.
		int count = new MsgService(this).getUnreadCount();
		// Zero or a negative count hides the badge, so a stale number never stays on screen.
		if (count > 0) {
			tvUnread.setText(String.valueOf(count));
			tvUnread.setVisibility(View.VISIBLE);
		} else {
			tvUnread.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// the user is in the app now: NotifyService polls by the time since then
		MyProfile.setLastOnline(this, System.currentTimeMillis());
		refreshUnread();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer MainActivity may already have replaced the static handler; clearing it only when
		// it is still ours keeps that newer screen reachable.
		if (handler == myHandler) {
			handler = null;
		}
	}
}
