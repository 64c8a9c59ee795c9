/*
 * Defines the app's SQLite schema: a profile table for the signed-in user and a msg table for chat
 * messages, both created on first open. getInstance hands out one helper built on the application
 * context, so every mapper shares the same underlying database. onUpgrade drops both tables and
 * recreates them, so raising DB_VERSION discards all stored data.
 */
package com.lorsanor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: the own profile (one row) and the stored messages. One helper is
 * shared by every mapper of an application, so all threads use the same connection.
 */
public class DBHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "lorsanor.db";
	/**
	 * Raising this runs onUpgrade, which wipes the profile and every stored message.
	 */
	private static final int DB_VERSION = 1;

	public static final String TABLE_PROFILE = "profile";
	public static final String TABLE_MSG = "msg";

	private static DBHelper instance;

	private DBHelper(Context appContext) {
		super(appContext, DB_NAME, null, DB_VERSION);
	}

	/**
	 * The helper of the given context's application, made on first use.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			// Built on the application context rather than the caller's, so the static helper does
			// not keep a screen alive.
			instance = new DBHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The profile table has no key; ProfileMapper treats it as holding one row. The inte_*
		// columns default to 0, so a row inserted without them reads 0.
		db.execSQL("CREATE TABLE " + TABLE_PROFILE + " ("
				+ "user_id INTEGER, "
				+ "username TEXT, "
				+ "password TEXT, "
				+ "nickname TEXT, "
				+ "nickname_new TEXT, "
				+ "sex INTEGER, "
				+ "avatar TEXT, "
				+ "avatar_new INTEGER, "
				+ "feeling TEXT, "
				+ "birthday TEXT, "
				+ "nation INTEGER, "
				+ "province INTEGER, "
				+ "city INTEGER, "
				+ "native_place INTEGER, "
				+ "identity INTEGER, "
				+ "height INTEGER, "
				+ "weight INTEGER, "
				+ "education INTEGER, "
				+ "job INTEGER, "
				+ "income INTEGER, "
				+ "blood_type INTEGER, "
				+ "marriage INTEGER, "
				+ "faith INTEGER, "
				+ "smoke INTEGER, "
				+ "drink INTEGER, "
				+ "house INTEGER, "
				+ "children INTEGER, "
				+ "remote_love INTEGER, "
				+ "with_parent INTEGER, "
				+ "mobile TEXT, "
				+ "qq TEXT, "
				+ "deadline TEXT, "
				+ "mobile_publish INTEGER, "
				+ "qq_publish INTEGER, "
				+ "hobby TEXT, "
				+ "personality TEXT, "
				+ "inte_identity INTEGER DEFAULT 0, "
				+ "inte_mobile INTEGER DEFAULT 0, "
				+ "inte_photo INTEGER DEFAULT 0, "
				+ "inte_profile INTEGER DEFAULT 0)");

		// id is the server's message id used as primary key, so inserting an id already stored
		// conflicts, and MsgMapper's CONFLICT_IGNORE then skips it.
		db.execSQL("CREATE TABLE " + TABLE_MSG + " ("
				+ "id INTEGER PRIMARY KEY, "
				+ "from_uid INTEGER, "
				+ "to_uid INTEGER, "
				+ "content TEXT, "
				+ "type INTEGER, "
				+ "read INTEGER DEFAULT 0, "
				+ "send_time TEXT)");
		// Serves the chat queries, which match on pairs of from_uid and to_uid.
		db.execSQL("CREATE INDEX idx_msg_from_to ON " + TABLE_MSG + " (from_uid, to_uid)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROFILE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MSG);
		onCreate(db);
	}

}
