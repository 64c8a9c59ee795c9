package com.lorsanor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.TestImages;
import com.lorsanor.domain.ApkInfo;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.ui.BuyServiceActivity;
import com.lorsanor.ui.ChooseMateActivity;
import com.lorsanor.ui.CropAvatarActivity;
import com.lorsanor.ui.FeelingActivity;
import com.lorsanor.ui.HelpingActivity;
import com.lorsanor.ui.LoginActivity;
import com.lorsanor.ui.LoginInfoActivity;
import com.lorsanor.ui.MainActivity;
import com.lorsanor.ui.MyLifePhotoActivity;
import com.lorsanor.ui.ProfileUpdateActivity;
import com.lorsanor.ui.PushSetActivity;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.telbevel.yuanyuan.R;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubserver.StubServer;

public class MoreFragmentTest extends AppTest {

	private MainActivity main;

	private View openMore() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.menu_tv_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentByTag(MainActivity.PAGE_MORE).getView();
	}

	private static Bitmap shown(View v, int id) {
		return ((BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable()).getBitmap();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Checks the cropper shows a 40 x 80 picture and returns where its turn took the x axis: y 1 for
	 * a quarter turn right, -1 left (Robolectric's legacy graphics keep no pixels of a turned bitmap).
	 */
	private static float turn(CropAvatarActivity cropper) {
		Bitmap bm = shown(cropper.getWindow().getDecorView(), R.id.crop_avatar_img_view);
		assertEquals("40x80", bm.getWidth() + "x" + bm.getHeight());
		float[] axis = { 1, 0 };
		shadowOf(bm).getCreatedFromMatrix().mapVectors(axis);
		return axis[1];
	}

	@Test
	public void avatarFromGalleryIsCroppedTurnedUploadedAndShown() throws Exception {
		signUp(1, 30, true);
		View v = openMore();
		v.findViewById(R.id.more_iv_avatar).performClick();
		((Spinner) v.findViewById(R.id.more_sp_avatar)).setSelection(0, true);
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// a gallery whose item has no file path: nothing to crop
		RoboCursor none = new RoboCursor();
		shadowOf(main.getContentResolver()).setCursor(Uri.parse("content://gallery/1"), none);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		assertTrue(none.isClosed());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		File picture = TestImages.write(new File(context.getCacheDir(), "g.png"), 80, 40, Bitmap.CompressFormat.PNG);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(TestImages.galleryUri(picture)));
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(picture.getPath(), crop.intent.getStringExtra("picturePath"));

		CropAvatarActivity cropper = Robolectric.buildActivity(CropAvatarActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.crop_avatar_btn_left_rotate).performClick();
		assertEquals(-1, turn(cropper), 0.01);
		cropper.findViewById(R.id.crop_avatar_btn_right_rotate).performClick();
		cropper.findViewById(R.id.crop_avatar_btn_right_rotate).performClick();
		assertEquals(1, turn(cropper), 0.01);
		cropper.findViewById(R.id.crop_avatar_btn_ok).performClick();
		assertTrue(cropper.isFinishing());
		shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

		// the crop square goes up, the profile takes its url, the tab shows it
		waitFor(() -> !TextUtils.isEmpty(MyProfile.getProfile(context).getAvatar()));
		Bitmap uploaded = BitmapFactory.decodeStream(new URL(MyProfile.getProfile(context).getAvatar()).openStream());
		assertEquals("40x40", uploaded.getWidth() + "x" + uploaded.getHeight());
		assertEquals(40, shown(v, R.id.more_iv_avatar).getHeight());

		// a picture that does not decode leaves nothing to turn or crop
		File broken = new File(context.getCacheDir(), "broken.jpg");
		Files.write(broken.toPath(), "not a picture".getBytes());
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		cropper = Robolectric.buildActivity(CropAvatarActivity.class,
				new Intent(crop.intent).putExtra("picturePath", broken.getPath())).setup().get();
		cropper.findViewById(R.id.crop_avatar_btn_right_rotate).performClick();
		cropper.findViewById(R.id.crop_avatar_btn_ok).performClick();
	}

	@Test
	public void profileWithNoSexYetShowsTheMaleAvatar() throws Exception {
		int uid = signUp(1, 30, true);
		UserInfo p = new UserInfo();
		p.setUserId(uid);
		MyProfile.setProfile(p);
		assertEquals(R.drawable.av_male, shadowOf(((ImageView) openMore().findViewById(R.id.more_iv_avatar))
				.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void showsTheProfileAndEachRowOpensItsScreen() throws Exception {
		int uid = signUp(0, 28, true);
		TestImages.upload(Constant.URL_UPLOAD_AVATAR, uid,
				TestImages.write(new File(context.getCacheDir(), "a.jpg"), 30, 30, Bitmap.CompressFormat.JPEG));
		server.setIdentity(uid, 20);
		UserInfo named = new UserInfo();
		named.setUserId(uid);
		named.setNickname("晓月");
		ProfileNet.uptProfile(context, named);
		ProfileNet.refreshProfile(context);
		View v = openMore();

		assertEquals("晓月", text(v, R.id.more_tv_nickname));
		assertEquals(main.getString(R.string.label_id) + "： " + uid, text(v, R.id.more_tv_uid));
		assertEquals(main.getString(R.string.label_profile_complete) + " "
				+ CommonUtils.calcComplete(MyProfile.getProfile(context)) + "%", text(v, R.id.more_tv_complete));
		assertEquals(R.drawable.member,
				shadowOf(((ImageView) v.findViewById(R.id.more_iv_member)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, v.findViewById(R.id.more_tv_light_icon).getVisibility());
		waitFor(() -> ((ImageView) v.findViewById(R.id.more_iv_avatar)).getDrawable() instanceof BitmapDrawable
				&& shown(v, R.id.more_iv_avatar).getWidth() == 30);

		int[] rows = { R.id.more_rlyt_login_info, R.id.more_rlyt_buy_service, R.id.more_rlyt_clearfix,
				R.id.more_rlyt_helping, R.id.more_rlyt_my_life_photo, R.id.more_rlyt_my_life_profile,
				R.id.more_rlyt_my_life_introduce, R.id.more_rlyt_pushset, R.id.more_btn_change_account };
		Class<?>[] screens = { LoginInfoActivity.class, BuyServiceActivity.class, ChooseMateActivity.class,
				HelpingActivity.class, MyLifePhotoActivity.class, ProfileUpdateActivity.class,
				FeelingActivity.class, PushSetActivity.class, LoginActivity.class };
		Intent next = null;
		for (int i = 0; i < rows.length; i++) {
			v.findViewById(rows[i]).performClick();
			next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		login.onBackPressed();
		assertTrue(login.isFinishing());
	}

	@Test
	public void upgradeCheckFindsNothingOrHandsTheDownloadOn() throws Exception {
		signUp(1, 30, true);
		View v = openMore();
		v.findViewById(R.id.more_rlyt_upgrade).performClick();
		waitFor(() -> main.getString(R.string.not_found_new_version).equals(lastToast()));

		String url = Constant.URL_SERVER + "/files/yuanyuan-2.0.apk";
		StubServer.setUpgrade(url, "2.0");
		try {
			v.findViewById(R.id.more_rlyt_upgrade).performClick();
			waitFor(() -> main.getString(R.string.found_new_version_downloading).equals(lastToast()));
		} finally {
			StubServer.setUpgrade(null, null);
		}
		ApkInfo apk = MyProfile.getApkInfo(context);
		assertEquals("yuanyuan-2.0.apk", apk.getName());
		assertEquals(apk.getDownId(), context.getSharedPreferences("prefs_lorsanor", Context.MODE_PRIVATE)
				.getLong("upgrade_down_id", -1));
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(url, shadowOf(shadowOf(dm).getRequest(apk.getDownId())).getUri().toString());
	}
}
