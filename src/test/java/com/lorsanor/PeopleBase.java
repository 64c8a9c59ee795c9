/*
 * Makes the people that search tests look for. Each person signs up, becomes the device account
 * and gets profile fields through ProfileNet, so the device is left on the last one made. Tests
 * then store search conditions in MyProfile, open MainActivity on a tab and read its views, or
 * count messages the server holds.
 */
package com.lorsanor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.lorsanor.domain.QueryParams;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Base of the tests about finding people: users made on the server with the profile fields a test needs. */
public abstract class PeopleBase extends AppTest {

	/** Signs a user up with these fields and the nickname "p" + id; it stays the account till the next. */
	protected int person(int sex, int age, int province, int height, int marriage, int income) throws Exception {
		int id = signUp(sex, age, true);
		UserInfo p = new UserInfo();
		p.setUserId(id);
		p.setNickname("p" + id);
		p.setProvince(province);
		p.setHeight(height);
		p.setMarriage(marriage);
		p.setIncome(income);
		// The test requires uptProfile to return 0 for the update. Any other code fails here,
		// before the id is returned.
		assertEquals(0, ProfileNet.uptProfile(context, p));
		return id;
	}

	/** Signs up one user more than a search page, men of 24 in the province at 200cm: their ids, newest first. */
	protected List<Integer> pageAndOne(int province) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		// This makes eleven users. Each id is inserted at index 0, so afterwards ids.get(0) is the
		// last one signed up and ids.get(10) the first.
		for (int i = 0; i < 11; i++) {
			ids.add(0, person(1, 24, province, 200, 0, 0));
		}
		return ids;
	}

	/** How many messages of the type from one user to the other the server holds (msg/get). */
	protected int messages(int from, int to, int type) throws Exception {
		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", to);
		params.put("max_id", 0);
		// The request reads the inbox of to without a signing secret. The loop then keeps only
		// items matching sender, recipient and type.
		JSONArray items = new JSONObject(new HttpHelper().getHtml(Constant.URL_API + "msg/get", params, null))
				.getJSONObject("data").getJSONArray("items");
		int n = 0;
		for (int i = 0; i < items.length(); i++) {
			JSONObject m = items.getJSONObject(i);
			if (m.getInt("from_uid") == from && m.getInt("to_uid") == to && m.getInt("type") == type) {
				n++;
			}
		}
		return n;
	}

	/** Saves search conditions of a province and a height range; the others stay as they are. */
	protected void searchFor(int location, int heightFrom, int heightTo) {
		QueryParams q = MyProfile.getQueryParams(context);
		q.location = location;
		q.heightFrom = heightFrom;
		q.heightTo = heightTo;
		// The changed params are written back whole, and only the three fields set here differ.
		MyProfile.setQueryParams(context, q);
	}

	/** The main screen after tapping the tabs with these ids. */
	protected static MainActivity mainOn(int... tabs) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clicks run in the given order, each on the screen the earlier ones left.
		for (int tab : tabs) {
			main.findViewById(tab).performClick();
		}
		return main;
	}

	protected static String text(Activity a, int id) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if the
		// id is not on the screen.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
