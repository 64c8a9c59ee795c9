/*
 * Covers the start screen's routing. With no stored account it goes to sign-up. An account the
 * server accepts leads to main after the profile is reloaded, while one it refuses leads to login.
 * With no network it shows a toast and starts nothing.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.utils.DateFormatUtils;
import com.lorsanor.utils.FileUtils;
import com.telbevel.yuanyuan.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends AppTest {

	@Test
	public void withoutAccountStartGoesToSignup() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(SignupActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
	}

	@Test
	public void storedAccountLogsInSavesProfileAndGoesToMain() throws Exception {
		// me is compared with the user id that the login restores.
		int me = signUp(0, 30, true);
		// a fresh process on a device that holds only the account
		MyProfile.clear();
		new ProfileMapper(context).del();

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
		assertEquals(me, MyProfile.userId);
		assertEquals(0, (int) MyProfile.getProfile(context).getSex());
		// Logging in also writes the query_location search pref.
		assertEquals(440000, MyProfile.getSp(context).getInt("query_location", 0));
		UserInfo row = new ProfileMapper(context).select();
		assertEquals(me, (int) row.getUserId());
		// The stored row is rebuilt from the server, birthday included.
		assertEquals(30, (int) DateFormatUtils.getAge(DateFormatUtils.convertDate(row.getBirthday())));
	}

	@Test
	public void refusedAccountInFileOrPrefsGoesToLogin() throws Exception {
		// A refused account read from the account file leads to login.
		FileUtils.writeAccount(context, "nobody", "wrong");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());

		// With the file gone, the account kept in prefs is tried and refused the same way.
		context.deleteFile("account");
		MyProfile.setAccount(context, new String[] { "nobody", "wrong" });
		welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
	}

	@Test
	public void withoutNetworkStartToastsAndStays() throws Exception {
		// A null active network makes the device report being offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(context.getString(R.string.network_connection_exception), lastToast());
		// Nothing was started, so the start screen stays.
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}
}
