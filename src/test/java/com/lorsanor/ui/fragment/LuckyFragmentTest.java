/*
 * Tests the lucky grid on the main screen. The grid shows users of one sex other than the
 * signed-in user, cut to whole rows of three and followed by two footer cells whose items are
 * null. A footer button and a long pull each fetch a new batch, which shows up as a new adapter.
 * The second test feeds batches straight to the fragment's handler to pin the row rule, and checks
 * that a short pull never shows the progress bar.
 */
package com.lorsanor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorsanor.PeopleBase;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.ProfileInfoActivity;
import com.telbevel.yuanyuan.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LuckyFragmentTest extends PeopleBase {

	@Test
	public void luckyGridRefreshesByFooterAndPullAndOpensProfile() throws Exception {
		for (int i = 0; i < 3; i++) {
			signUp(1, 25, false);
		}
		int me = signUp(0, 30, true);
		MainActivity main = mainOn();
		final GridView grid = (GridView) main.findViewById(R.id.lucky_gridview);
		// Children are awaited too, because the first cell's text is read from a laid-out view.
		waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
		final ListAdapter first = grid.getAdapter();
		// For example, 7 users give 6 cells plus 2 footers, 8 in all.
		List<UserInfo> batch = LuckyFragment.getData();
		// whole rows of three users, then the two footer cells
		assertEquals(batch.size() - batch.size() % 3 + 2, first.getCount());
		assertNull(first.getItem(first.getCount() - 1));
		for (UserInfo u : batch) {
			assertEquals(1, (int) u.getSex());
			assertNotEquals(me, (int) u.getUserId());
		}
		UserInfo u0 = (UserInfo) first.getItem(0);
		TextView cell = (TextView) grid.getChildAt(0).findViewById(R.id.lucky_item_tv_info);
		// Each cell's text ends with the user's age followed by 岁.
		assertTrue(cell.getText().toString().endsWith(u0.getAge() + "岁"));

		// The footer view is built straight from the adapter rather than taken from the grid's
		// children.
		View footer = first.getView(first.getCount() - 1, null, grid);
		footer.findViewById(R.id.lucky_btn_new).performClick();
		// The refresh shows up as a new adapter, so holding the old one lets the wait tell them
		// apart.
		waitFor(() -> grid.getAdapter() != first);

		final ListAdapter second = grid.getAdapter();
		pull(grid, 300);
		waitFor(() -> grid.getAdapter() != second);

		// Clicking position 1 opens that user's profile with idx 1 and src 0.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent next = nextStarted(main);
		assertEquals(ProfileInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("idx", -1));
		assertEquals(0, next.getIntExtra("src", -1));
	}

	/**
	 * Sends down, move and up events 50 ms apart at x 100, moving distance pixels down from y 50
	 * in a single jump.
	 */
	static void pull(GridView grid, int distance) {
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 50 + distance, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 50 + distance, 0));
	}

	@Test
	public void gridKeepsWholeRowsAndAShortPullFetchesNothing() throws Exception {
		signUp(1, 25, false);
		signUp(0, 30, true);
		MainActivity main = mainOn();
		final GridView grid = (GridView) main.findViewById(R.id.lucky_gridview);
		waitFor(() -> grid.getAdapter() != null);
		LuckyFragment page = (LuckyFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.PAGE_LUCKY);
		// 4, 5 and 6 users: the tail short of a row of three is dropped, two footer cells follow
		int[] cells = { 5, 5, 8 };
		for (int n = 4; n <= 6; n++) {
			ArrayList<UserInfo> users = new ArrayList<UserInfo>();
			for (int i = 0; i < n; i++) {
				users.add(new UserInfo());
			}
			// A message 2000 carrying a user list is what the handler turns into grid cells, so
			// sending it directly skips the fetch.
			page.handler.handleMessage(page.handler.obtainMessage(2000, users));
			assertEquals(cells[n - 4], grid.getAdapter().getCount());
			// Index n - n % 3 is the first footer: 3 for 4 or 5 users, and 6 for 6 users.
			assertNull(grid.getAdapter().getItem(n - n % 3));
		}
		// under 60dp the pull is let go without refreshing; a long one shows the progress until done
		View progress = main.findViewById(R.id.refreshable_view).findViewById(R.id.progress_bar);
		pull(grid, 40);
		// Progress is checked right after the up event, with no wait.
		assertEquals(View.GONE, progress.getVisibility());
		pull(grid, 300);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The long pull's fetch finishes on its own and hides the progress again.
		waitFor(() -> progress.getVisibility() == View.GONE);
	}
}
