/*
 * Supplies real image files and a small media store provider to the photo tests. write draws a red
 * bitmap and compresses it to a file. upload posts that file through the app's SocketHttpHelper.
 * galleryUri points the MediaStore provider at a file and returns a fixed content Uri, whose query
 * then yields that file's path.
 */
package com.lorsanor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.lorsanor.net.SocketHttpHelper;
import com.lorsanor.utils.FormFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.robolectric.Robolectric;

/** Small real pictures for the gallery and camera results the photo screens read, and uploads. */
public final class TestImages {

	/** Writes a w x h picture in the format. */
	public static File write(File file, int w, int h, Bitmap.CompressFormat format) throws IOException {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		// Parent directories are created first so that a path in a new cache subdirectory works.
		// The quality of 90 only affects lossy formats such as JPEG.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(format, 90, out);
		out.close();
		return file;
	}

	/** Uploads the file for the user as the screens do (URL_UPLOAD_AVATAR or URL_UPLOAD_PHOTO). */
	public static void upload(String url, int userId, File file) throws Exception {
		// The user id goes as a form field beside the file part named data. The content type is
		// always image/jpeg, whatever format the file has.
		SocketHttpHelper.post(url, Collections.singletonMap("user_id", String.valueOf(userId)),
				new FormFile(file, "data", "image/jpeg"));
	}

	/**
	 * Installs the system's media store. A camera request with a file in EXTRA_OUTPUT (the app
	 * targets SDK 19) has the file scanned by it first; the scan leaves the file's Uri as it is.
	 */
	public static void mediaStore() {
		Robolectric.setupContentProvider(MediaStore.class, "media");
	}

	/** The content Uri a gallery returns for the file: its _data column names the file. */
	public static Uri galleryUri(File file) {
		// path is static and only read by query, so it must be set before the provider answers.
		// Every Uri gets the same row, so the id 1 in the returned Uri is never checked.
		MediaStore.path = file.getPath();
		mediaStore();
		return Uri.parse("content://media/external/images/media/1");
	}

	/** The media store: the one picture picked in the gallery, and the scan of a file. */
	public static class MediaStore extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Whatever the method, the answer is a file Uri of arg under EXTRA_STREAM, so a
			// scanned file keeps its own file Uri.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The single row holds path as its only value, so the projection is expected to name
			// one column, such as _data.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/*";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
