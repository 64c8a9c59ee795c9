/*
 * Tests logging in through the login screen: an account other than the current one goes through
 * the welcome screen to the main screen and becomes the stored account, profile and user id. Empty
 * fields and a wrong password are refused with a toast and open nothing.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.utils.FileUtils;
import com.telbevel.yuanyuan.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

	@Test
	public void otherAccountLogsInThroughWelcomeToMain() throws Exception {
		int other = signUp(1, 28, true);
		String[] pair = FileUtils.readAccount(context);
		signUp(0, 25, true);

		// The first account's credentials are read before the second sign-up, which replaces the
		// stored account, so the login really switches accounts.
		LoginActivity login = logIn(pair);
		Intent next = nextStarted(login);
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
		assertEquals(MainActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());

		// After login the user id, the account file, the held account and the stored profile all
		// belong to the account logged into.
		assertEquals(other, MyProfile.userId);
		assertArrayEquals(pair, FileUtils.readAccount(context));
		assertArrayEquals(pair, MyProfile.getAccount(context));
		assertEquals(other, (int) new ProfileMapper(context).select().getUserId());
	}

	@Test
	public void emptyFieldsAndWrongPasswordToast() throws Exception {
		signUp(1, 28, true);
		String[] pair = FileUtils.readAccount(context);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText username = (EditText) login.findViewById(R.id.login_username);
		EditText password = (EditText) login.findViewById(R.id.login_passwrod);

		// Empty fields are rejected one at a time, username first; each shows its own toast.
		username.setText("");
		login.findViewById(R.id.login_btn_login).performClick();
		assertEquals(context.getString(R.string.username_can_not_empty), lastToast());
		username.setText(pair[0]);
		password.setText("");
		login.findViewById(R.id.login_btn_login).performClick();
		assertEquals(context.getString(R.string.password_can_not_empty), lastToast());

		// A password with a character added is refused by the server: the failure toast arrives
		// later and no screen is started.
		password.setText(pair[1] + "x");
		login.findViewById(R.id.login_btn_login).performClick();
		waitFor(() -> context.getString(R.string.login_fail).equals(lastToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
