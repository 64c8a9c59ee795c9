package com.lorsanor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.lorsanor.Peer;
import com.lorsanor.PeopleBase;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.ProfileInfoActivity;
import com.telbevel.yuanyuan.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SearchFragmentTest extends PeopleBase {

	@Test
	public void searchPagesSaysHiAndOpensProfile() throws Exception {
		List<Integer> mine = pageAndOne(620000);
		int woman = person(0, 24, 620000, 200, 0, 0);
		int me = signUp(0, 30, true);
		searchFor(620000, 181, 220);
		MainActivity main = mainOn(R.id.menu_tv_search);
		final ListView list = (ListView) main.findViewById(R.id.search_list_user);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		SearchFragment page = (SearchFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.PAGE_SEARCH);
		assertEquals(10, list.getAdapter().getCount());
		assertTrue(page.nextPage);
		waitFor(() -> drag(list) && list.getAdapter().getCount() >= 11 + list.getFooterViewsCount()
				&& list.getFooterViewsCount() == 0);
		List<Integer> shown = new ArrayList<Integer>();
		for (UserInfo u : SearchFragment.getData()) {
			assertEquals(620000, (int) u.getProvince());
			assertTrue(u.getHeight() >= 181);
			shown.add(u.getUserId());
		}
		assertEquals(mine, shown.subList(0, 11));
		assertFalse(shown.contains(woman));
		// with no next page, scrolling to the end asks for nothing more
		waitFor(() -> drag(list) && list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(shown.size(), SearchFragment.getData().size());

		list.setSelection(0);
		waitFor(() -> list.getFirstVisiblePosition() == 0);
		list.getChildAt(0).findViewById(R.id.search_btn_hello).performClick();
		waitFor(() -> "打招呼成功".equals(lastToast()));
		assertEquals(1, messages(me, mine.get(0), 1));

		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent next = nextStarted(main);
		assertEquals(ProfileInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("idx", -1));
		assertEquals(1, next.getIntExtra("src", -1));
		assertEquals(page.lastId, next.getIntExtra("lastId", -1));
		assertFalse(next.getBooleanExtra("nextPage", true));

		// a new view of the page lists from the first page again
		main.getSupportFragmentManager().beginTransaction().detach(page).commit();
		main.getSupportFragmentManager().beginTransaction().attach(page).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		ListView again = (ListView) main.findViewById(R.id.search_list_user);
		waitFor(() -> again.getAdapter() != null && again.getChildCount() > 0);
		assertEquals(mine.get(0), ((UserInfo) again.getItemAtPosition(0)).getUserId());
		assertEquals(10, again.getAdapter().getCount());
	}

	/** A finger drags the list up by its height. */
	private static boolean drag(ListView list) {
		long t = SystemClock.uptimeMillis();
		float y = list.getHeight() - 2;
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 10, y - i * y / 10, 0));
		}
		return true;
	}

	@Test
	public void helloToOneWhoBlockedMeFails() throws Exception {
		Peer contact = new Peer(context, 1, 24);
		int me = signUp(0, 30, true);
		contact.call("dislike/add", "contact_id", me);

		MainActivity main = mainOn(R.id.menu_tv_search);
		final ListView list = (ListView) main.findViewById(R.id.search_list_user);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		assertEquals(contact.id, (int) ((UserInfo) list.getItemAtPosition(0)).getUserId());
		list.getChildAt(0).findViewById(R.id.search_btn_hello).performClick();
		waitFor(() -> "打招呼失败，请稍后再试".equals(lastToast()));
		assertEquals(0, messages(me, contact.id, 1));
	}
}
