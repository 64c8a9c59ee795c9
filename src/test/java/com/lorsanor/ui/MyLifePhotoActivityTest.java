/*
 * Tests the life-photo screen's add paths for album photos and the avatar. open prepares the media
 * store and waits for the grid, choose selects a source in a spinner and returns the request it
 * starts, shoot answers a camera request with a written JPEG, and pickNoPath answers a gallery
 * request with an item that has no path. The screen and grid fields set by open are shared by
 * these helpers. Uploaded images are then fetched back from the server to check their format and
 * size, and the avatar is followed through the crop screen and the upload.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lorsanor.AppTest;
import com.lorsanor.MyProfile;
import com.lorsanor.TestImages;
import com.lorsanor.domain.Photo;
import com.lorsanor.service.PhotoService;
import com.lorsanor.service.ProfileService;
import com.telbevel.yuanyuan.R;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class MyLifePhotoActivityTest extends AppTest {

	private MyLifePhotoActivity screen;
	private GridView grid;

	/**
	 * The grid holds one cell more than there are photos, and that last cell is the add button:
	 * position 0 when empty, position 1 after one photo.
	 */
	private void open(int photos) throws Exception {
		TestImages.mediaStore();
		screen = Robolectric.buildActivity(MyLifePhotoActivity.class).setup().get();
		grid = (GridView) screen.findViewById(R.id.my_life_photo_gv_album);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == photos + 1);
	}

	/** Picks the source (0 gallery, 1 camera) in the spinner; returns the request it makes. */
	private IntentForResult choose(int spinner, int source) {
		((Spinner) screen.findViewById(spinner)).setSelection(source, true);
		// Idling the main looper runs the spinner's selection listener, which starts the chosen
		// request.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** Takes a w x h photo with the camera the request asks for and returns it to the screen. */
	private void shoot(IntentForResult camera, int w, int h) throws Exception {
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is expected to write to the EXTRA_OUTPUT file, so the test writes the JPEG
		// there itself before answering RESULT_OK.
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		TestImages.write(new File(out.getPath()), w, h, Bitmap.CompressFormat.JPEG);
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	/** Answers the gallery request with an item that has no file path: nothing follows. */
	private void pickNoPath(IntentForResult gallery) {
		// An empty cursor gives no path for the item, yet the screen must still close it and start
		// nothing.
		RoboCursor none = new RoboCursor();
		shadowOf(screen.getContentResolver()).setCursor(Uri.parse("content://gallery/1"), none);
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		assertTrue(none.isClosed());
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
	}

	@Test
	public void addFromGalleryAndCameraThenOpenAPhoto() throws Exception {
		int uid = signUp(1, 30, true);
		open(0);
		grid.performItemClick(null, 0, 0);
		IntentForResult gallery = choose(R.id.live_photo_sp_album, 0);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		pickNoPath(gallery);
		// A 1500x1000 PNG is used so that the upload must both convert the format and shrink the
		// image.
		File png = TestImages.write(new File(context.getCacheDir(), "p.png"), 1500, 1000, Bitmap.CompressFormat.PNG);
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(TestImages.galleryUri(png)));
		waitFor(() -> grid.getAdapter().getCount() == 2);
		grid.performItemClick(null, 1, 1);
		shoot(choose(R.id.live_photo_sp_album, 1), 300, 200);
		waitFor(() -> grid.getAdapter().getCount() == 3);

		// both went up as JPEG, the big one sampled down
		List<Photo> album = new PhotoService(context).getAlbum(uid, 1);
		for (int i = 0; i < 2; i++) {
			byte[] jpeg = new URL(album.get(i).getUrl()).openStream().readAllBytes();
			// The gallery image goes from 1500 to 750 wide, half its width, while the 300-wide
			// camera shot keeps its size, and every JPEG starts with bytes ff d8.
			assertEquals((i == 0 ? 750 : 300) + " ffd8", String.format("%d %02x%02x",
					BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth(), jpeg[0], jpeg[1]));
		}
		grid.performItemClick(null, 1, 1);
		Intent viewer = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(AlbumActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(Photo.getUrls(album), viewer.getStringArrayListExtra("data"));
		// index 1 is the clicked cell, and self 1 marks the album as the user's own.
		assertEquals("1 1", viewer.getIntExtra("index", -1) + " " + viewer.getIntExtra("self", 0));
	}

	@Test
	public void avatarFromCameraIsCroppedUploadedAndShown() throws Exception {
		int uid = signUp(0, 24, true);
		open(0);
		screen.findViewById(R.id.live_photo_iv_avatar).performClick();
		pickNoPath(choose(R.id.live_photo_sp_avatar, 0));
		shoot(choose(R.id.live_photo_sp_avatar, 1), 60, 90);
		// After the avatar shot the screen starts the cropper with no picturePath extra.
		IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		assertNull(crop.intent.getStringExtra("picturePath"));
		CropAvatarActivity cropper = Robolectric.buildActivity(CropAvatarActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.crop_avatar_btn_ok).performClick();
		// The cropper's result code and intent are fed back by hand, since the two activities are
		// not linked in the test.
		shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		ImageView avatar = (ImageView) screen.findViewById(R.id.live_photo_iv_avatar);
		// For a 60x90 shot a height of 60 shows that the cropped image is displayed, not the
		// 90-high original.
		assertEquals(60, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());

		// The upload runs after the image is shown, so the test waits for an avatar URL and then
		// compares it with the server's copy.
		waitFor(() -> !TextUtils.isEmpty(MyProfile.getProfile(context).getAvatar()));
		assertEquals(MyProfile.getProfile(context).getAvatar(),
				new ProfileService(context).getProfiles(Collections.singletonList(uid)).get(0).getAvatar());
	}
}
