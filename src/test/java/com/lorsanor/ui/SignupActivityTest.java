/*
 * Covers sign-up. The sex buttons are enabled only while the terms box is checked, and pressing
 * one asks for confirmation. Confirming shows a progress view and registers the account. A
 * successful run ends on the main screen with the same account in the account file and in the
 * profile, a stored profile row, and a server profile of the chosen sex and age.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.utils.DateFormatUtils;
import com.lorsanor.utils.FileUtils;
import com.telbevel.yuanyuan.R;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignupActivityTest extends AppTest {

	@Test
	public void femaleOfThirtySignsUpOnFreshInstallAndLandsOnMain() throws Exception {
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		// The progress view is looked up by this id as it stands, and it starts hidden.
		View progress = signup.findViewById(android.R.attr.theme);
		assertEquals(View.GONE, progress.getVisibility());
		((Spinner) signup.findViewById(R.id.signup_sp_age)).setSelection(14, true);
		signup.findViewById(R.id.signup_cb_clause).performClick();
		// Age position 14, set above, later reads as age 30 from the server birthday, and the
		// female button is stored as sex 0.
		signup.findViewById(R.id.signup_btn_female).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Progress shows as soon as the dialog is confirmed, before any result.
		assertEquals(View.VISIBLE, progress.getVisibility());

		// The start of the main screen marks the end of sign-up; the checks below read what
		// sign-up wrote.
		assertEquals(MainActivity.class.getName(), nextStarted(signup).getComponent().getClassName());
		String[] account = FileUtils.readAccount(context);
		assertArrayEquals(account, MyProfile.getAccount(context));
		UserInfo row = new ProfileMapper(context).select();
		assertEquals(MyProfile.userId, (int) row.getUserId());
		assertEquals(account[0], row.getUsername());
		assertEquals(0, (int) row.getSex());
		UserInfo onServer = ProfileNet.getProfiles(context, Collections.singletonList(MyProfile.userId)).get(0);
		assertEquals(0, (int) onServer.getSex());
		assertEquals(30, (int) DateFormatUtils.getAge(DateFormatUtils.convertDate(onServer.getBirthday())));
	}

	@Test
	public void sexButtonsFollowClauseAndDialogCanBeDeclined() throws Exception {
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		View male = signup.findViewById(R.id.signup_btn_male);
		View clause = signup.findViewById(R.id.signup_cb_clause);
		// The buttons start disabled and follow each toggle of the terms box.
		assertFalse(male.isEnabled());
		clause.performClick();
		assertTrue(male.isEnabled());
		clause.performClick();
		assertFalse(male.isEnabled());

		clause.performClick();
		male.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining starts nothing: progress stays hidden and the button stays usable.
		assertEquals(View.GONE, signup.findViewById(android.R.attr.theme).getVisibility());
		assertTrue(male.isEnabled());
	}
}
