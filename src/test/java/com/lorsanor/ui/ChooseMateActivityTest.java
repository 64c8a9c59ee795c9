/*
 * Tests the partner-criteria screen: loading stored criteria, editing each row through its dialog
 * or spinner, saving to the server, the profile and preferences, and showing the saved criteria on
 * the account's public profile to another user. It also covers how ranges are ordered or cleared
 * and that a refused save keeps what was stored. The helpers tap a row, set the spinner positions
 * and run the main looper so the label updates before it is read.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.domain.ChooseMate;
import com.lorsanor.service.ChooseMateService;
import com.lorsanor.utils.FileUtils;
import com.telbevel.yuanyuan.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChooseMateActivityTest extends AppTest {

	private static String of(ChooseMate c) {
		// Joins the stored fields into one string, age range, location code, height range,
		// education and income, so a whole record is compared in one assertion.
		return c.getAgeFrom() + "-" + c.getAgeTo() + " " + c.getLocation() + " " + c.getHeightFrom() + "-"
				+ c.getHeightTo() + " " + c.getEducation() + " " + c.getIncome();
	}

	private static String texts(Activity a, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			s.append(((TextView) a.findViewById(id)).getText()).append("|");
		}
		return s.toString();
	}

	private static String texts(ChooseMateActivity a) {
		return texts(a, R.id.choose_mate_tv_age, R.id.choose_mate_tv_location, R.id.choose_mate_tv_height,
				R.id.choose_mate_tv_education, R.id.choose_mate_tv_month_income);
	}

	private ChooseMateActivity open() throws Exception {
		ChooseMateActivity a = Robolectric.buildActivity(ChooseMateActivity.class).setup().get();
		// The height label is filled only once the stored criteria have loaded, so its text marks
		// the screen as ready.
		waitFor(() -> ((TextView) a.findViewById(R.id.choose_mate_tv_height)).length() > 0);
		return a;
	}

	/** Picks positions in the from and to spinners of the row's range dialog and confirms. */
	private static void range(ChooseMateActivity a, int row, int from, int to) {
		a.findViewById(row).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Age and height share this helper; the row id chooses which pair of spinners in the
		// dialog is set.
		boolean age = row == R.id.choose_mate_rlyt_age;
		((Spinner) d.findViewById(age ? R.id.choose_mate_sp_age_from : R.id.choose_mate_sp_height_from)).setSelection(from);
		((Spinner) d.findViewById(age ? R.id.choose_mate_sp_age_to : R.id.choose_mate_sp_height_to)).setSelection(to);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming posts the label update to the main thread, so the looper is run before any
		// label is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pick(ChooseMateActivity a, int row, int spinner, int position) {
		a.findViewById(row).performClick();
		((Spinner) a.findViewById(spinner)).setSelection(position, true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadedEditedSavedAndShownToOthers() throws Exception {
		int uid = signUp(0, 27, true);
		ChooseMate stored = new ChooseMate();
		stored.setAgeFrom(20);
		stored.setAgeTo(30);
		stored.setLocation(330000);
		stored.setHeightFrom(150);
		stored.setHeightTo(170);
		stored.setEducation(6);
		stored.setIncome(4);
		assertTrue(new ChooseMateService(context).set(stored));
		ChooseMateActivity a = open();
		// The stored numeric codes are shown as the labels expected here, one per row, each
		// followed by the separator.
		assertEquals("20 - 30|浙江|150 - 170|本科|2000-5000元|", texts(a));

		// Positions map to values, so age positions 10 and 20 give 25 and 35, and height positions
		// 21 and 41 give 160 and 180.
		range(a, R.id.choose_mate_rlyt_age, 10, 20);
		range(a, R.id.choose_mate_rlyt_height, 21, 41);
		pick(a, R.id.choose_mate_rlyt_location, R.id.choose_mate_sp_location, 19);
		pick(a, R.id.choose_mate_rlyt_education, R.id.choose_mate_sp_education, 7);
		pick(a, R.id.choose_mate_rlyt_month_income, R.id.choose_mate_sp_income, 5);
		assertEquals("25 - 35|广东|160 - 180|硕士|5000-10000元|", texts(a));
		a.findViewById(R.id.choose_mate_btn_save).performClick();
		assertTrue(a.isFinishing());
		// The saved record keeps the codes, not the labels: location position 19 is saved as
		// 440000, education position 7 as 7 and income position 5 as 5.
		String saved = "25-35 440000 160-180 7 5";
		waitFor(() -> saved.equals(of(MyProfile.getChooseMate(context))));
		assertEquals(saved, of(new ChooseMateService(context).get(uid)));
		// The lower age bound also lands in the app's preferences under its own key.
		assertEquals(25, context.getSharedPreferences("prefs_lorsanor", Context.MODE_PRIVATE)
				.getInt("choose_mate_age_from", 0));

		// A second account signs up and views the first one's profile; its criteria rows show the
		// saved values, with ranges joined without spaces.
		signUp(1, 30, true);
		Intent intent = new Intent(context, ProfileInfoActivity.class).putExtra("userId", uid).putExtra("src", 2)
				.putExtra("sendMsgShow", false);
		ProfileInfoActivity info = Robolectric.buildActivity(ProfileInfoActivity.class, intent).setup().get();
		waitFor(() -> "25-35".equals(((TextView) info.findViewById(R.id.profile_info_choose_mate_tv_age)).getText().toString()));
		assertEquals("广东|160-180|硕士|5000-10000元|", texts(info, R.id.profile_info_choose_mate_tv_place,
				R.id.profile_info_choose_mate_tv_height, R.id.profile_info_choose_mate_tv_education,
				R.id.profile_info_choose_mate_tv_income));
	}

	@Test
	public void rangeRulesAndARefusedSaveKeepsTheStoredCriteria() throws Exception {
		int uid = signUp(1, 30, true);
		ChooseMateActivity a = open();
		// A range picked backwards is put in order, so from 35 to 25 shows as 25 - 35.
		range(a, R.id.choose_mate_rlyt_age, 20, 10); // turned round
		// Height position 0 on the upper side leaves the range open above: 160 - no limit.
		range(a, R.id.choose_mate_rlyt_height, 21, 0); // no upper limit
		assertEquals("25 - 35|160 - 不限|", texts(a, R.id.choose_mate_tv_age, R.id.choose_mate_tv_height));
		// Position 0 as the lower age bound clears the whole age range, not just its lower end.
		range(a, R.id.choose_mate_rlyt_age, 0, 10); // no lower limit: no limit at all
		assertTrue(texts(a).startsWith("不限|"));

		// Storing a wrong password makes the server refuse the save; a failure toast follows and
		// both the local and the server criteria remain all zero.
		FileUtils.writeAccount(context, FileUtils.readAccount(context)[0], "wrong");
		a.findViewById(R.id.choose_mate_btn_save).performClick();
		waitFor(() -> context.getString(R.string.update_choose_mate_fail).equals(lastToast()));
		assertEquals("0-0 0 0-0 0 0", of(MyProfile.getChooseMate(context)));
		assertEquals("0-0 0 0-0 0 0", of(new ChooseMateService(context).get(uid)));
	}
}
