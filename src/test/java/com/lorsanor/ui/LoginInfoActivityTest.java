/*
 * Drives the login-info screen through Robolectric, building a fresh screen for every attempt with
 * save, which reveals the edit fields, fills them and saves. The first test follows a successful
 * change into the account file, the local profile row and a later auto-login from the welcome
 * screen. The second runs the refusal branches in a set order, rewriting the stored account
 * between steps so that each attempt reaches a different check.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.utils.FileUtils;
import com.telbevel.yuanyuan.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginInfoActivityTest extends AppTest {

	/** Opens the screen, taps Update, types the pair and taps Save. */
	private LoginInfoActivity save(String username, String password) {
		// setup() drives the lifecycle through resume, so the click handlers exist before the
		// buttons are pressed.
		LoginInfoActivity info = Robolectric.buildActivity(LoginInfoActivity.class).setup().get();
		info.findViewById(R.id.login_info_btn_update).performClick();
		((EditText) info.findViewById(R.id.login_info_et_username)).setText(username);
		((EditText) info.findViewById(R.id.login_info_et_passwd)).setText(password);
		info.findViewById(R.id.login_info_btn_save).performClick();
		return info;
	}

	@Test
	public void newPairIsSavedAndLogsInAfterwards() throws Exception {
		int me = signUp(1, 30, true);
		String[] pair = { "name" + me, "pw" + me };
		LoginInfoActivity info = save(pair[0], pair[1]);
		// waitFor polls because the result toast comes after the save work finishes, not inside
		// performClick.
		waitFor(() -> "账号更新成功".equals(lastToast()));
		assertEquals(View.GONE, info.findViewById(R.id.login_info_llyt_save).getVisibility());
		assertArrayEquals(pair, FileUtils.readAccount(context));
		UserInfo row = new ProfileMapper(context).select();
		assertArrayEquals(pair, new String[] { row.getUsername(), row.getPassword() });

		// Clearing the in-memory profile makes WelcomeActivity log in from the stored pair, so
		// reaching MainActivity with the same userId proves the new pair is usable.
		MyProfile.clear();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
		assertEquals(me, MyProfile.userId);
	}

	@Test
	public void emptyFieldsTakenNameAndWrongOldPairAreRefused() throws Exception {
		signUp(0, 25, true);
		// The first user's name is read before the second sign-up overwrites the account file with
		// its own pair.
		String taken = FileUtils.readAccount(context)[0];
		signUp(1, 30, true);
		String[] mine = FileUtils.readAccount(context);

		// The empty-field check answers at once, so lastToast is read without waiting.
		save("", "pw");
		assertEquals(context.getString(R.string.username_and_password_can_not_empty), lastToast());

		save(taken, "pw");
		waitFor(() -> "用户名已存在,请更换一个试试".equals(lastToast()));
		assertArrayEquals(mine, FileUtils.readAccount(context));

		// A wrong stored password makes the old-pair check fail, and the file must still hold it
		// afterwards, showing that nothing was written.
		FileUtils.writeAccount(context, mine[0], "wrong");
		save(mine[0] + "x", "pw");
		waitFor(() -> "旧的用户名密码错误，请联系客服修改".equals(lastToast()));
		assertArrayEquals(new String[] { mine[0], "wrong" }, FileUtils.readAccount(context));

		// Putting the right pair back lets the old-pair check pass, so the failure toast that
		// follows can only come from storing the new pair.
		FileUtils.writeAccount(context, mine[0], mine[1]);
		MyProfile.getProfile(context).setUserId(null);
		new ProfileMapper(context).del(); // no local profile: storing the new pair throws
		save(mine[0] + "y", "pw");
		waitFor(() -> "修改失败，请联系客服修改".equals(lastToast()));
	}
}
