/*
 * Tests the integrity screen, which turns the profile's verification flags and reviewed-photo
 * count into lit stars and opens the right screen or toast for each row. Helpers read which
 * drawable each star was made from, count the five top stars lit, and report a row click as either
 * its toast or the class it started. Flags are set on the local profile and the screen is reopened
 * and allowed to settle for each case.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.TestImages;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.service.MobileService;
import com.lorsanor.utils.Constant;
import com.telbevel.yuanyuan.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class IntegrityActivityTest extends AppTest {

	static int star(View screen, int id) {
		// Compares the resource each star was created from, which is how lit and unlit stars are
		// told apart.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** How many of the five top stars are lit. */
	static int lit(IntegrityActivity a) {
		int n = 0;
		for (int id : new int[] { R.id.integrity_img_1, R.id.integrity_img_2, R.id.integrity_img_3,
				R.id.integrity_img_4, R.id.integrity_img_5 }) {
			// Only the star_light drawable counts; any other drawable adds nothing.
			n += star(a.getWindow().getDecorView(), id) == R.drawable.star_light ? 1 : 0;
		}
		return n;
	}

	/** Clicks a row; the toast it shows, else the class of the screen it opens. */
	static String click(IntegrityActivity a, int row) throws Exception {
		ShadowToast.reset();
		a.findViewById(row).performClick();
		// Toasts are reset first, so a count above zero means this click showed one; otherwise the
		// click started a screen.
		return ShadowToast.shownToastCount() > 0 ? lastToast() : nextStarted(a).getComponent().getClassName();
	}

	/** The screen once its album has loaded. */
	static IntegrityActivity open() throws Exception {
		IntegrityActivity a = Robolectric.buildActivity(IntegrityActivity.class).setup().get();
		// Waits for the screen's asynchronous album load before it is read.
		settle();
		return a;
	}

	private static String photoText(IntegrityActivity a) {
		return ((TextView) a.findViewById(R.id.integrity_tv_photo_number)).getText().toString();
	}

	private void uploadPhotos(int uid, int n) throws Exception {
		File f = TestImages.write(new File(context.getCacheDir(), "p.jpg"), 8, 8, Bitmap.CompressFormat.JPEG);
		for (int i = 0; i < n; i++) {
			TestImages.upload(Constant.URL_UPLOAD_PHOTO, uid, f);
		}
	}

	/**
	 * Writes the four flags into the local profile, which the screen reads when next opened.
	 */
	private void setFlags(int identity, int mobile, int photo, int profile) {
		UserInfo p = MyProfile.getProfile(context);
		p.setInteIdentity(identity);
		p.setInteMobile(mobile);
		p.setIntePhoto(photo);
		p.setInteProfile(profile);
		MyProfile.setProfile(context, p);
	}

	@Test
	public void starsFromFlagsAndPhotosAndRowsOpenTheirScreens() throws Exception {
		int uid = signUp(1, 26, true);
		MobileService mobile = new MobileService(context);
		// Verifying the mobile with the server's last code and uploading three photos makes two
		// top stars lit: mobile and photo.
		assertEquals(0, mobile.getAuthCode("13800000031"));
		assertEquals(0, mobile.submit("13800000031", server.lastAuthCode("13800000031")));
		uploadPhotos(uid, 3);
		ProfileNet.refreshProfile(context);

		IntegrityActivity a = open();
		assertEquals("有3张已审核生活照", photoText(a));
		assertEquals(2, lit(a));
		View v = a.getWindow().getDecorView();
		assertEquals(R.drawable.star_light, star(v, R.id.integrity_img_mobile));
		assertEquals(R.drawable.star_light, star(v, R.id.integrity_img_photo));
		assertEquals(R.drawable.star, star(v, R.id.integrity_img_profile));
		assertEquals(R.drawable.star, star(v, R.id.integrity_img_identity_1));

		assertEquals("您的手机号认证已成功，无须重复认证。", click(a, R.id.integrity_rlyt_mobile));
		assertEquals(MyLifePhotoActivity.class.getName(), click(a, R.id.integrity_rlyt_photo));
		assertEquals(ProfileUpdateActivity.class.getName(), click(a, R.id.integrity_rlyt_profile));
		// the profile is not complete, so identity shows its conditions first
		assertEquals(IdentityConditionActivity.class.getName(), click(a, R.id.integrity_rlyt_identity));
	}

	@Test
	public void identityRowFollowsItsStateAndTheConditions() throws Exception {
		// right after a sign-up through its screen
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		// Signing up through the screen, accepting the clause and confirming the dialog, leaves no
		// flags set and no photos, so no star is lit.
		signup.findViewById(R.id.signup_cb_clause).performClick();
		signup.findViewById(R.id.signup_btn_female).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		nextStarted(signup);
		IntegrityActivity a = open();
		assertEquals("暂无已审核生活照", photoText(a));
		assertEquals(0, lit(a));
		assertEquals(MobileAuthActivity.class.getName(), click(a, R.id.integrity_rlyt_mobile));
		assertEquals(IdentityConditionActivity.class.getName(), click(a, R.id.integrity_rlyt_identity));

		// Identity is worth two stars: with mobile, photo and profile set, identity 0 gives 3 lit,
		// identity 1 gives 5.
		setFlags(0, 1, 1, 1);
		a = open();
		assertEquals(3, lit(a));
		assertEquals(IdentityActivity.class.getName(), click(a, R.id.integrity_rlyt_identity));

		// Identity 2 is under review: it adds no stars, so with only mobile and profile set 2 are
		// lit, the review label shows, and the row answers with a toast.
		setFlags(2, 1, 0, 1);
		a = open();
		assertEquals(2, lit(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.integrity_tv_auth).getVisibility());
		assertEquals("您的身份认证正在审核中...", click(a, R.id.integrity_rlyt_identity));

		setFlags(1, 1, 1, 1);
		a = open();
		assertEquals(5, lit(a));
		assertEquals(R.drawable.star_light, star(a.getWindow().getDecorView(), R.id.integrity_img_identity_2));
		assertEquals("您的身份认证已成功，无须重复认证。", click(a, R.id.integrity_rlyt_identity));

		// a flag not yet known counts as unmet
		setFlags(0, 1, 1, 1);
		// Clearing the mobile flag to null on the held profile is enough for identity to open the
		// conditions screen again.
		MyProfile.getProfile(context).setInteMobile(null);
		assertEquals(IdentityConditionActivity.class.getName(), click(open(), R.id.integrity_rlyt_identity));
	}

	@Test
	public void fewerThanThreeReviewedPhotosClearThePhotoFlag() throws Exception {
		int uid = signUp(1, 40, true);
		// Two photos are fewer than three, so the screen clears the photo flag both in the held
		// profile and in the local store.
		uploadPhotos(uid, 2);
		setFlags(0, 1, 1, 1);
		IntegrityActivity a = open();
		assertEquals("有2张已审核生活照", photoText(a));
		assertEquals(R.drawable.star, star(a.getWindow().getDecorView(), R.id.integrity_img_photo));
		assertEquals(0, (int) MyProfile.getProfile(context).getIntePhoto());
		assertEquals(0, (int) new ProfileMapper(context).select().getIntePhoto());
		// with the photo flag cleared, identity asks for its conditions instead of the upload
		assertEquals(IdentityConditionActivity.class.getName(), click(a, R.id.integrity_rlyt_identity));
		// The conditions screen is started for a result and is told through the photo extra that
		// photos are what is missing.
		assertTrue(shadowOf(a).getNextStartedActivityForResult().intent.getBooleanExtra("photo", false));
	}
}
