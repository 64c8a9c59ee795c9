/*
 * Tests the identity-upload screen: choosing a photo from the gallery or the camera, showing it in
 * the preview and submitting it, after which the profile's identity flag is 2 locally, in the
 * store and on the server. It also covers a submit without a photo, a gallery result with no path,
 * and the conditions screen that lists only unmet requirements. Picking goes through the preview's
 * spinner, which starts an activity for a result that the test then answers.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.TestImages;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.Global;
import com.telbevel.yuanyuan.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class IdentityActivityTest extends AppTest {

	@Before
	public void installMediaStore() {
		// Installs the test media store before each test so gallery URIs resolve to files.
		TestImages.mediaStore();
	}

	/** Taps the preview and picks item (0 gallery, 1 camera) from the spinner it opens. */
	private static IntentForResult pick(IdentityActivity a, int item) throws Exception {
		a.findViewById(R.id.identity_iv_preview).performClick();
		((Spinner) a.findViewById(R.id.identity_sp_upload)).setSelection(item, true);
		// The pick request is started after the spinner's selection is handled, so the test waits
		// for it before taking it.
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private static int previewWidth(IdentityActivity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.identity_iv_preview)).getDrawable())
				.getBitmap().getWidth();
	}

	private static String submit(IdentityActivity a) throws Exception {
		// Toasts are reset first so the wait stops on this submit's toast; either outcome closes
		// the screen with RESULT_OK.
		ShadowToast.reset();
		a.findViewById(R.id.identity_btn_submit).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return lastToast();
	}

	@Test
	public void galleryPhotoUploadedMakesIdentityPending() throws Exception {
		int uid = signUp(1, 29, true);
		IdentityActivity a = Robolectric.buildActivity(IdentityActivity.class).setup().get();
		IntentForResult req = pick(a, 0);
		assertEquals(Intent.ACTION_PICK, req.intent.getAction());

		// A 60 by 40 image is used, so a preview width of 60 shows the picked file was loaded.
		File picked = TestImages.write(new File(context.getCacheDir(), "id.jpg"), 60, 40, Bitmap.CompressFormat.JPEG);
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(TestImages.galleryUri(picked)));
		assertEquals(60, previewWidth(a));

		assertEquals("身份证提交成功", submit(a));
		// A successful upload sets the identity flag to 2, and the integrity screen then shows
		// identity as under review.
		assertEquals(2, (int) MyProfile.getProfile(context).getInteIdentity());
		assertEquals(2, (int) new ProfileMapper(context).select().getInteIdentity());
		assertEquals(2, serverProfile(uid).getInt("inte_identity"));

		IntegrityActivity integrity = IntegrityActivityTest.open();
		assertEquals("您的身份认证正在审核中...", IntegrityActivityTest.click(integrity, R.id.integrity_rlyt_identity));
	}

	@Test
	public void cameraPhotoShowsAndNoPhotoFailsTheUpload() throws Exception {
		int uid = signUp(0, 33, true);
		IdentityActivity a = Robolectric.buildActivity(IdentityActivity.class).setup().get();
		// Submitting without any photo fails and leaves the identity flag at 0 both locally and on
		// the server.
		assertEquals("身份证提交失败", submit(a));
		assertEquals(0, (int) MyProfile.getProfile(context).getInteIdentity());
		assertEquals(0, serverProfile(uid).getInt("inte_identity"));

		a = Robolectric.buildActivity(IdentityActivity.class).setup().get();
		IntentForResult req = pick(a, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
		// the camera writes to the output file the app named
		Uri out = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		TestImages.write(new File(out.getPath()), 60, 40, Bitmap.CompressFormat.JPEG);
		// Unlike the gallery, the camera result carries no data; the screen loads the photo from
		// the file it asked the camera to write.
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, null);
		assertEquals(60, previewWidth(a));
		// that file is the one the upload sends
		assertEquals(new File(Global.getInstance(context).getTmpDir() + Constant.TMP_PHOTO_NAME).getPath(),
				out.getPath());
	}

	@Test
	public void pickWithNoPathAndUploadWithNoStoredProfile() throws Exception {
		// The user id is set directly and signUp is called with false, yet the upload still
		// succeeds.
		MyProfile.userId = signUp(1, 29, false);
		IdentityActivity a = Robolectric.buildActivity(IdentityActivity.class).setup().get();
		RoboCursor none = new RoboCursor();
		shadowOf(a.getContentResolver()).setCursor(Uri.parse("content://gallery/1"), none);
		// A gallery result whose query returns no rows gives no path; the cursor must still be
		// closed.
		shadowOf(a).receiveResult(pick(a, 0).intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		assertTrue(none.isClosed());

		// Writing the temporary photo file directly is enough for the submit to succeed.
		TestImages.write(new File(Global.getInstance(context).getTmpDir() + Constant.TMP_PHOTO_NAME), 60, 40,
				Bitmap.CompressFormat.JPEG);
		assertEquals("身份证提交成功", submit(a));
	}

	@Test
	public void conditionsListOnlyTheUnmetOnesAndOpenTheirScreens() throws Exception {
		signUp(1, 35, true);
		int[] rows = { R.id.identity_rlyt_mobile, R.id.identity_rlyt_photo, R.id.identity_rlyt_profile };
		Class<?>[] screens = { MobileAuthActivity.class, MyLifePhotoActivity.class, ProfileUpdateActivity.class };
		for (int i = 0; i < 3; i++) {
			// A fresh conditions screen for each row: every row opens its own screen and closes
			// the conditions screen.
			IdentityConditionActivity c = Robolectric.buildActivity(IdentityConditionActivity.class).setup().get();
			c.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
			assertTrue(c.isFinishing());
		}

		// With the mobile and profile flags set, only the photo row stays visible.
		UserInfo p = MyProfile.getProfile(context);
		p.setInteMobile(1);
		p.setInteProfile(1);
		MyProfile.setProfile(context, p);
		IdentityConditionActivity c = Robolectric.buildActivity(IdentityConditionActivity.class).setup().get();
		assertEquals(View.GONE, c.findViewById(R.id.identity_rlyt_mobile).getVisibility());
		assertEquals(View.VISIBLE, c.findViewById(R.id.identity_rlyt_photo).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.identity_rlyt_profile).getVisibility());
	}
}
