/*
 * Tests the search condition screen together with the search tab that opens it. The screen holds
 * five spinners but writes seven int prefs, because age and height each store a from value and a
 * to value. saveAndReturn sets the spinners, saves, and forwards result 2101 to the main activity
 * by hand, after which the tab reruns the search and installs a new adapter. The tests check the
 * saved prefs, the summary line on the tab, and that every listed user meets every condition.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.lorsanor.PeopleBase;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.ui.fragment.SearchFragment;
import com.telbevel.yuanyuan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchConditionActivityTest extends PeopleBase {

	/**
	 * saveAndReturn takes its picks in this order.
	 */
	static final int[] SPINNERS = { R.id.search_condition_age, R.id.search_condition_sp_location,
			R.id.search_condition_sp_height, R.id.search_condition_sp_marriage, R.id.search_condition_sp_income };
	/**
	 * Indexes 0 and 1 are age from and to, and 3 and 4 are height from and to. saved() returns the
	 * values in this order.
	 */
	static final String[] KEYS = { "query_age_from", "query_age_to", "query_location", "query_height_from",
			"query_height_to", "query_marriage", "query_income" };

	MainActivity main;
	ListView list;

	/** The search tab shown and its first result in; then the condition screen as the tab opens it. */
	SearchConditionActivity openConditions() throws Exception {
		main = mainOn(R.id.menu_tv_search);
		list = (ListView) main.findViewById(R.id.search_list_user);
		waitFor(() -> list.getAdapter() != null);
		main.findViewById(R.id.search_btn_condition).performClick();
		// The tab's list is awaited first, so the condition screen starts from a loaded search.
		Intent request = nextStarted(main);
		assertEquals(SearchConditionActivity.class.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(SearchConditionActivity.class, request).setup().get();
	}

	/** Picks the spinner positions, saves, and hands the screen's result back to the search tab. */
	void saveAndReturn(SearchConditionActivity screen, int... picks) throws Exception {
		// picks needs one position per spinner; fewer picks throw an index error here.
		for (int i = 0; i < SPINNERS.length; i++) {
			((Spinner) screen.findViewById(SPINNERS[i])).setSelection(picks[i], true);
		}
		screen.findViewById(R.id.search_condition_btn_save).performClick();
		assertTrue(screen.isFinishing());
		// The same code is then delivered to the main activity below, as the framework would after
		// the screen closes.
		assertEquals(2101, shadowOf(screen).getResultCode());
		// Captured before the result is delivered, so the wait ends only once the rerun search has
		// installed a new adapter.
		final ListAdapter before = list.getAdapter();
		shadowOf(main).receiveResult(screen.getIntent(), 2101, shadowOf(screen).getResultIntent());
		waitFor(() -> list.getAdapter() != before);
	}

	/**
	 * A missing key reads as -1.
	 */
	int[] saved() {
		SharedPreferences sp = context.getSharedPreferences("prefs_lorsanor", Context.MODE_PRIVATE);
		int[] values = new int[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			values[i] = sp.getInt(KEYS[i], -1);
		}
		return values;
	}

	@Test
	public void savedConditionsRunTheSearchAgain() throws Exception {
		int match = person(1, 30, 650000, 185, 1, 3);
		// Each of these differs from match in one argument only, so each must be filtered out by a
		// single condition.
		int[] differ = { person(1, 30, 640000, 185, 1, 3), person(1, 30, 650000, 170, 1, 3),
				person(1, 30, 650000, 185, 2, 3), person(1, 30, 650000, 185, 1, 4), person(1, 40, 650000, 185, 1, 3) };
		signUp(0, 30, true);
		SearchConditionActivity screen = openConditions();
		saveAndReturn(screen, 3, 31, 6, 1, 3); // 31: 650000 in Place.locationCodes
		assertEquals("新疆", text(screen, R.id.search_condition_tv_location));
		// Worked through: age position 3 saves 26 and 35, height position 6 saves 181 and 220, and
		// marriage and income save their positions, 1 and 3.
		assertEquals("[26, 35, 650000, 181, 220, 1, 3]", Arrays.toString(saved()));
		assertEquals("新疆 26-35 > 180cm 未婚 1500-2000元", text(main, R.id.search_tv_condition));
		List<Integer> shown = new ArrayList<Integer>();
		for (UserInfo u : SearchFragment.getData()) {
			assertTrue(u.getAge() >= 26 && u.getAge() <= 35);
			assertEquals(650000, (int) u.getProvince());
			assertTrue(u.getHeight() >= 181);
			assertEquals(1, (int) u.getMarriage());
			assertEquals(3, (int) u.getIncome());
			shown.add(u.getUserId());
		}
		assertTrue(shown.contains(match));
		for (int d : differ) {
			assertFalse(shown.contains(d));
		}
		// The adapter must show exactly the filtered data, no more.
		assertEquals(shown.size(), list.getAdapter().getCount());
	}

	@Test
	public void reopenedScreenShowsTheSavedConditionsAndBackKeepsThem() throws Exception {
		SharedPreferences.Editor prefs = context.getSharedPreferences("prefs_lorsanor", Context.MODE_PRIVATE).edit();
		int[] values = { 26, 35, 650000, 166, 170, 2, 4 };
		for (int i = 0; i < KEYS.length; i++) {
			prefs.putInt(KEYS[i], values[i]);
		}
		prefs.commit();
		SearchConditionActivity screen = Robolectric.buildActivity(SearchConditionActivity.class,
				new Intent(context, SearchConditionActivity.class)).setup().get();
		// The reverse mapping: 26-35 selects age position 3, 166-170 selects height position 3,
		// and marriage 2 and income 4 select those positions.
		int[] positions = { 3, 31, 3, 2, 4 };
		for (int i = 0; i < SPINNERS.length; i++) {
			assertEquals(positions[i], ((Spinner) screen.findViewById(SPINNERS[i])).getSelectedItemPosition());
		}
		assertEquals("离异", text(screen, R.id.search_condition_tv_marriage));
		((Spinner) screen.findViewById(SPINNERS[0])).setSelection(0, true);
		// The age change is not saved. Back still returns 2101, yet the prefs keep the values
		// written above.
		screen.onBackPressed();
		assertEquals(2101, shadowOf(screen).getResultCode());
		assertEquals(Arrays.toString(values), Arrays.toString(saved()));
	}

	@Test
	public void conditionsNobodyMatchesClearTheList() throws Exception {
		signUp(1, 25, false);
		signUp(0, 30, true);
		SearchConditionActivity screen = openConditions();
		// Something was listed before, so the empty list afterwards comes from the new conditions.
		assertTrue(list.getAdapter().getCount() > 0);
		// Position 1 in age and in height gives the "< 18" and "< 160cm" parts of the summary.
		saveAndReturn(screen, 1, 31, 1, 3, 6);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(SearchFragment.getData().isEmpty());
		assertEquals("新疆 < 18 < 160cm 丧偶 10000元以上", text(main, R.id.search_tv_condition));
	}
}
