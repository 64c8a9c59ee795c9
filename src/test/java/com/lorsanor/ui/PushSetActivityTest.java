/*
 * Exercises the push settings screen: a time range picked in a dialog with two hour spinners,
 * sound and vibrate checkboxes, and a main switch that must be confirmed before it turns off.
 * Every change is expected to reach the stored prefs. reopen() proves this by dropping the
 * in-memory profile and rebuilding the screen.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.domain.PushSet;
import com.telbevel.yuanyuan.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushSetActivityTest extends AppTest {

	/** Opens the screen as after a restart: the settings are read from the stored prefs. */
	private PushSetActivity reopen() {
		MyProfile.clear();
		return Robolectric.buildActivity(PushSetActivity.class).setup().get();
	}

	/**
	 * Reads the range label, formatted as "HH:00 - HH:00".
	 */
	private static String time(PushSetActivity a) {
		return ((TextView) a.findViewById(R.id.push_set_tv_time)).getText().toString();
	}

	private static CheckBox box(PushSetActivity a, int id) {
		return (CheckBox) a.findViewById(id);
	}

	/** The check states and enabled states of switch, sound and vibrate, e.g. "on sound -vibrate". */
	private static String boxes(PushSetActivity a) {
		// A "!" before a name marks that box as disabled.
		CheckBox sound = box(a, R.id.push_set_cb_sound), vibrate = box(a, R.id.push_set_cb_vibrate);
		return (box(a, R.id.push_set_cb_switch).isChecked() ? "on" : "off") + (sound.isEnabled() ? " " : " !")
				+ (sound.isChecked() ? "sound" : "-sound") + (vibrate.isEnabled() ? " " : " !")
				+ (vibrate.isChecked() ? "vibrate" : "-vibrate");
	}

	/**
	 * Spinner positions are hours, so position 9 reads 09:00. The positive button applies both
	 * spinners together.
	 */
	private static void hours(PushSetActivity a, int from, int to) {
		a.findViewById(R.id.push_set_rlyt_time).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) d.findViewById(R.id.push_set_sp_time_from)).setSelection(from);
		((Spinner) d.findViewById(R.id.push_set_sp_time_to)).setSelection(to);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicking the switch while it is on opens a confirm dialog; the button passed in decides
	 * whether it turns off.
	 */
	private static void turnOff(PushSetActivity a, int button) {
		box(a, R.id.push_set_cb_switch).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void hoursSoundAndVibrateAreKeptAfterTheScreenReopens() {
		PushSetActivity a = reopen();
		assertEquals("07:00 - 23:00", time(a));
		assertEquals("on sound -vibrate", boxes(a));
		// Equal hours do not stay an empty range: 9 to 9 becomes 09:00 - 10:00.
		hours(a, 9, 9);
		assertEquals("09:00 - 10:00", time(a));
		// A reversed range is swapped: 22 to 8 becomes 08:00 - 22:00.
		hours(a, 22, 8);
		assertEquals("08:00 - 22:00", time(a));
		// Each click toggles one box; the new states are only checked after reopening, so they
		// must have been stored.
		box(a, R.id.push_set_cb_sound).performClick();
		box(a, R.id.push_set_cb_vibrate).performClick();

		a = reopen();
		assertEquals("08:00 - 22:00", time(a));
		assertEquals("on -sound vibrate", boxes(a));
	}

	@Test
	public void switchingOffAsksFirstAndIsStoredForNotifyService() {
		PushSetActivity a = reopen();
		// Declining keeps the switch on and the boxes unchanged, both on screen and in the stored
		// PushSet.
		turnOff(a, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("on sound -vibrate", boxes(a));
		assertTrue(MyProfile.getPushSet(context).isOpen());

		// Accepting unchecks and disables sound and vibrate along with the switch.
		turnOff(a, DialogInterface.BUTTON_POSITIVE);
		assertEquals("off !-sound !-vibrate", boxes(a));
		a = reopen();
		assertEquals("off !-sound !-vibrate", boxes(a));
		PushSet stored = MyProfile.getPushSet(context);
		assertFalse(stored.isOpen() || stored.isSound() || stored.isVibrate());

		// Turning the switch back on needs no dialog. Sound and vibrate become enabled again but
		// stay unchecked.
		box(a, R.id.push_set_cb_switch).performClick();
		assertEquals("on -sound -vibrate", boxes(a));
		reopen();
		assertTrue(MyProfile.getPushSet(context).isOpen());
	}
}
