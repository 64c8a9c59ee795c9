/*
 * Drives the profile edit screen under Robolectric the way a user would. Each row is clicked, its
 * dialog or spinner is set, and the dialog's positive button is pressed. The main looper is
 * drained after every step so posted callbacks have run before the next view is read. A save is
 * started with the save button and awaited through the activity finishing, which happens on both
 * success and failure, so the toast text is what tells the two apart. The tests then compare the
 * server copy, the stored row and the in-memory profile field by field.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.ProfileService;
import com.lorsanor.utils.FileUtils;
import com.telbevel.yuanyuan.R;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ProfileUpdateActivityTest extends AppTest {

	/**
	 * Runs every task queued on the main looper. Dialog buttons and spinner selections post their
	 * work there, so without this the screen would still show the old values.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses the positive button and then drains the looper, so the dialog's listener has updated
	 * its row before the caller reads anything.
	 */
	private static void confirm(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(ProfileUpdateActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Edits only the nickname on a fresh screen and saves. The wait ends when the screen finishes,
	 * which the failing-save test relies on too, so this helper itself does not check whether the
	 * save succeeded.
	 */
	private void saveNickname(String nickname) throws Exception {
		ProfileUpdateActivity a = Robolectric.buildActivity(ProfileUpdateActivity.class).setup().get();
		a.findViewById(R.id.profile_update_rlyt_nickname).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.profile_update_ev_nickname)).setText(nickname);
		confirm(d);
		a.findViewById(R.id.profile_update_btn_save).performClick();
		waitFor(a::isFinishing);
	}

	@Test
	public void editEveryRowAndSave() throws Exception {
		// The uid is kept to fetch this user's server copy at the end.
		int uid = signUp(0, 25, true);
		ProfileUpdateActivity a = Robolectric.buildActivity(ProfileUpdateActivity.class).setup().get();
		// Read before any edit, so the rate reflects only the starting profile.
		assertEquals("25%", text(a, R.id.profile_tv_complete_rate));

		a.findViewById(R.id.profile_update_rlyt_nickname).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.profile_update_ev_nickname)).setText("小雨");
		confirm(d);
		a.findViewById(R.id.profile_update_rlyt_birthday).performClick();
		// The birthday row opens a date picker rather than an alert dialog, so it is fetched as
		// the latest dialog of any kind.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 1990, 4, 20 is expected back as 1990-05-20.
		date.updateDate(1990, 4, 20);
		confirm(date);
		a.findViewById(R.id.profile_update_rlyt_place).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) d.findViewById(R.id.profile_update_sp_province)).setSelection(11, true); // 浙江
		// Drained before the city pick, so whatever the province selection posted has already run
		// when the city is chosen.
		idle();
		((Spinner) d.findViewById(R.id.profile_update_sp_city)).setSelection(1, true); // 宁波
		idle();
		confirm(d);
		// row, its spinner, the position picked
		int[][] rows = { { R.id.profile_update_rlyt_nation, R.id.profile_update_sp_nation, 1 },
				{ R.id.profile_update_rlyt_height, R.id.profile_update_sp_height, 21 },
				{ R.id.profile_update_rlyt_weight, R.id.profile_update_sp_weight, 6 },
				{ R.id.profile_update_rlyt_blood_type, R.id.profile_update_sp_blood_type, 2 },
				{ R.id.profile_update_rlyt_edu, R.id.profile_update_sp_education, 6 },
				{ R.id.profile_update_rlyt_job, R.id.profile_update_sp_job, 3 },
				{ R.id.profile_update_rlyt_income, R.id.profile_update_sp_income, 4 },
				{ R.id.profile_update_rlyt_marriage, R.id.profile_update_sp_marriage, 1 },
				{ R.id.profile_update_rlyt_house, R.id.profile_update_sp_house, 2 },
				{ R.id.profile_update_rlyt_smoke, R.id.profile_update_sp_smoke, 1 },
				{ R.id.profile_update_rlyt_drink, R.id.profile_update_sp_drink, 2 },
				{ R.id.profile_update_rlyt_remote_love, R.id.profile_update_sp_remote_love, 1 },
				{ R.id.profile_update_rlyt_want_child, R.id.profile_update_sp_child, 2 },
				{ R.id.profile_update_rlyt_with_parent, R.id.profile_update_sp_with_parent, 1 } };
		// These spinners are found in the activity's own layout, not in a dialog; each row is
		// clicked before its spinner is set, and idle() applies the posted selection.
		for (int[] row : rows) {
			a.findViewById(row[0]).performClick();
			((Spinner) a.findViewById(row[1])).setSelection(row[2], true);
			idle();
		}
		a.findViewById(R.id.profile_update_rlyt_hobby).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		// Hobby takes several items: checking 0 and 2 is expected to be saved as "0,2".
		shadowOf(d).clickOnItem(0);
		shadowOf(d).clickOnItem(2);
		confirm(d);
		a.findViewById(R.id.profile_update_rlyt_personality).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		// Personality with item 1 checked is expected to be saved as "1".
		shadowOf(d).clickOnItem(1);
		confirm(d);
		assertEquals("浙江 宁波", text(a, R.id.profile_update_tv_place_value));
		// With every row filled, the rate reaches 100%.
		assertEquals("100%", text(a, R.id.profile_tv_complete_rate));

		a.findViewById(R.id.profile_update_btn_save).performClick();
		// The save is awaited through the screen finishing rather than checked at once.
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.profile_update_success), lastToast());
		// the server, the stored row and the profile in memory
		for (UserInfo u : new UserInfo[] { new ProfileService(context).getProfiles(Collections.singletonList(uid)).get(0),
				new ProfileMapper(context).select(), MyProfile.getProfile(context) }) {
			// Fields are joined in a fixed order, so a mismatch shows the whole record. Apart from
			// hobby and personality, each spinner row is expected to store the position picked,
			// except height and weight, where positions 21 and 6 come out as 160 and 60.
			assertEquals("小雨 1990-05-20 330000 330200 0,2 1 1 160 60 2 6 3 4 1 2 1 2 1 2 1", u.getNickname() + " "
					+ u.getBirthday() + " " + u.getProvince() + " " + u.getCity() + " " + u.getHobby() + " "
					+ u.getPersonality() + " " + u.getNation() + " " + u.getHeight() + " " + u.getWeight() + " "
					+ u.getBloodType() + " " + u.getEducation() + " " + u.getJob() + " " + u.getIncome() + " "
					+ u.getMarriage() + " " + u.getHouse() + " " + u.getSmoke() + " " + u.getDrink() + " "
					+ u.getRemoteLove() + " " + u.getChildren() + " " + u.getWithParent());
		}
	}

	@Test
	public void refusedOrFailingSaveShowsFailureAndKeepsTheLocalProfile() throws Exception {
		signUp(1, 30, true);
		String[] account = FileUtils.readAccount(context);
		// Only the password is replaced, so the server refuses the save for this known account.
		FileUtils.writeAccount(context, account[0], "wrong");
		saveNickname("阿强");
		assertEquals(context.getString(R.string.profile_update_fail), lastToast());
		// The refused save leaves the stored row's nickname at its empty starting value.
		assertEquals("", new ProfileMapper(context).select().getNickname());

		// The real password is restored, so the second failure comes only from the null birthday.
		FileUtils.writeAccount(context, account[0], account[1]);
		MyProfile.getProfile(context).setBirthday(null); // the save thread throws on it
		saveNickname("阿强");
		assertEquals(context.getString(R.string.profile_update_fail), lastToast());
		// A failure inside the save thread also writes nothing to the stored row.
		assertEquals("", new ProfileMapper(context).select().getNickname());
	}

	@Test
	public void unsetAndClearedChoicesAndAPlaceConfirmedTwiceAreSavedAsLeft() throws Exception {
		signUp(0, 25, true);
		MyProfile.getProfile(context).setHobby(null); // unset, filled in for the first time below
		MyProfile.getProfile(context).setPersonality("99"); // an id past the end of the list
		ProfileUpdateActivity a = Robolectric.buildActivity(ProfileUpdateActivity.class).setup().get();
		// An out-of-range personality id shows as empty text, and the screen still opens.
		assertEquals("", text(a, R.id.profile_update_tv_personality_value));
		a.findViewById(R.id.profile_update_rlyt_place).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) d.findViewById(R.id.profile_update_sp_province)).setSelection(11, true);
		idle();
		((Spinner) d.findViewById(R.id.profile_update_sp_city)).setSelection(1, true);
		idle();
		confirm(d);
		// Reopening the place dialog and confirming it without touching the spinners must keep the
		// place picked before.
		a.findViewById(R.id.profile_update_rlyt_place).performClick();
		// Drains what the reopened dialog posted before it is confirmed.
		idle();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("浙江 宁波", text(a, R.id.profile_update_tv_place_value));
		a.findViewById(R.id.profile_update_rlyt_hobby).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		// A hobby that was null gets its first value, "0".
		shadowOf(d).clickOnItem(0);
		confirm(d);
		a.findViewById(R.id.profile_update_rlyt_personality).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog()); // nothing checked

		a.findViewById(R.id.profile_update_btn_save).performClick();
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.profile_update_success), lastToast());
		UserInfo row = new ProfileMapper(context).select();
		// The expected "0 " is hobby "0" and an empty personality. Confirming with nothing checked
		// replaced the stored "99".
		assertEquals("0 ", row.getHobby() + " " + row.getPersonality());
	}
}
