/*
 * Drives AlbumActivity over real photos uploaded to the server. It pages through them, deletes the
 * shown one after confirming the dialog, and checks that the viewer closes when none is left.
 * Results are read from the pager text, the latest toast and the server's album, which
 * PhotoService fetches fresh each time.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.lorsanor.AppTest;
import com.lorsanor.TestImages;
import com.lorsanor.domain.Photo;
import com.lorsanor.service.PhotoService;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FileUtils;
import com.telbevel.yuanyuan.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AlbumActivityTest extends AppTest {

	private ArrayList<String> album(int uid) {
		// This is page 1 of the user's album on the server, as a list of urls.
		return Photo.getUrls(new PhotoService(context).getAlbum(uid, 1));
	}

	private ArrayList<String> photos(int uid, int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Each photo is a 40x40 JPEG named by its index in the cache directory. A later call
			// reuses the same file names.
			TestImages.upload(Constant.URL_UPLOAD_PHOTO, uid, TestImages.write(
					new File(context.getCacheDir(), i + ".jpg"), 40, 40, Bitmap.CompressFormat.JPEG));
		}
		return album(uid);
	}

	/**
	 * self 1 opens the album as the user's own. self 0 opens it as another's, which hides delete.
	 * index 0 opens on the first photo.
	 */
	private AlbumActivity open(ArrayList<String> urls, int self) {
		Intent intent = new Intent(context, AlbumActivity.class).putStringArrayListExtra("data", urls)
				.putExtra("index", 0).putExtra("self", self);
		return Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
	}

	private static String pager(AlbumActivity a) {
		return ((TextView) a.findViewById(R.id.album_tv_pager)).getText().toString();
	}

	/**
	 * Swipes to photo i: the selection a fling ends in (Gallery's fling animation reposts itself
	 * without delay, so it never ends on Robolectric's paused looper).
	 */
	private static void swipeTo(AlbumActivity a, int i) {
		((Gallery) a.findViewById(R.id.album_ga_display)).setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void delete(AlbumActivity a) throws Exception {
		// The toast is cleared first so that waitFor ends on this delete's reply and not on an
		// earlier toast.
		ShadowToast.reset();
		a.findViewById(R.id.album_ib_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> lastToast() != null);
	}

	@Test
	public void swipeAndDeleteOwnPhotosUntilTheLastClosesTheViewer() throws Exception {
		int uid = signUp(1, 30, true);
		ArrayList<String> urls = photos(uid, 3);
		// A copy is passed, so urls stays the list as uploaded for the later comparisons with the
		// server.
		AlbumActivity a = open(new ArrayList<String>(urls), 1);
		assertEquals("1 / 3", pager(a));
		swipeTo(a, 2);
		assertEquals("3 / 3", pager(a));
		delete(a);
		assertEquals(context.getString(R.string.del_photo_success), lastToast());
		assertEquals("1 / 2", pager(a));
		// urls.subList(0, 2) is the first two uploads, which is what must remain after the third
		// is deleted.
		assertEquals(urls.subList(0, 2), album(uid));
		delete(a);
		// With one photo left the viewer stays open, and deleting that last one finishes it.
		assertFalse(a.isFinishing());
		delete(a);
		assertTrue(a.isFinishing());
		assertTrue(album(uid).isEmpty());
	}

	@Test
	public void swipeBeforeTheReplyKeepsTheShownPhoto() throws Exception {
		int uid = signUp(1, 30, true);
		ArrayList<String> urls = photos(uid, 2);
		AlbumActivity a = open(new ArrayList<String>(urls), 1);
		a.findViewById(R.id.album_ib_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The swipe comes after the confirm and before the reply's toast. The first photo is still
		// the one deleted, and the gallery then shows the second at position 0.
		swipeTo(a, 1);
		waitFor(() -> lastToast() != null);
		assertEquals(urls.subList(1, 2), album(uid));
		assertEquals(urls.get(1), ((Gallery) a.findViewById(R.id.album_ga_display)).getItemAtPosition(0));
	}

	@Test
	public void othersAlbumHasNoDeleteAndARefusedDeleteKeepsThePhoto() throws Exception {
		int uid = signUp(1, 30, true);
		ArrayList<String> urls = photos(uid, 2);
		assertEquals(View.GONE, open(urls, 0).findViewById(R.id.album_ib_del).getVisibility());

		// Replacing the stored password with "wrong" keeps the username but makes the delete
		// request fail.
		FileUtils.writeAccount(context, FileUtils.readAccount(context)[0], "wrong");
		AlbumActivity a = open(new ArrayList<String>(urls), 1);
		delete(a);
		assertEquals(context.getString(R.string.del_photo_fail), lastToast());
		assertEquals("1 / 2", pager(a));
		assertEquals(urls, album(uid));
	}
}
