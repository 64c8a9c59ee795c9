/*
 * Reads and writes the msg table through the shared DBHelper. Chat queries match both directions
 * between the current user and a contact via the CHAT clause, whose four placeholders chatArgs
 * fills from MyProfile.userId, so that id must be loaded before any chat call. Messages are keyed
 * by the server's id, so ordering by id gives their order and saving a repeat is ignored. The
 * trimming methods keep the table small by dropping the lowest ids.
 */
package com.lorsanor.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * The locally stored messages, keyed by the server's message id. A chat is every message between
 * the current user (MyProfile.userId) and one contact.
 */
public class MsgMapper {

	private static final String COLUMNS = "id, from_uid, to_uid, content, type, read, send_time";
	/**
	 * Four placeholders, me to other or other to me, filled in that order by chatArgs.
	 */
	private static final String CHAT = "((from_uid = ? AND to_uid = ?) OR (from_uid = ? AND to_uid = ?))";

	/** Messages kept per chat by deleteChatExpire. */
	public static final int CHAT_KEEP = 260;

	private DBHelper helper;

	public MsgMapper(Context context) {
		helper = DBHelper.getInstance(context);
	}

	private static String[] chatArgs(int contactId) {
		String me = String.valueOf(MyProfile.userId);
		String other = String.valueOf(contactId);
		// Order matches CHAT: for user 5 and contact 9 the args are 5, 9, 9, 5, matching 5 to 9 or
		// 9 to 5.
		return new String[] { me, other, other, me };
	}

	/**
	 * The chat with the contact, oldest first. Never null.
	 */
	public List<Msg> getChat(int contactId) {
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT " + COLUMNS + " FROM " + DBHelper.TABLE_MSG + " WHERE " + CHAT
						+ " ORDER BY id ASC", chatArgs(contactId));
		return readAll(c);
	}

	/**
	 * Deletes all but the newest 260 messages of the chat with the contact.
	 */
	public void deleteChatExpire(int contactId) {
		String[] args = chatArgs(contactId);
		// CHAT appears twice, once for the rows to delete and once in the subquery that picks the
		// newest ids to keep, so the four args are repeated and the limit is bound last. Example:
		// a chat of 300 messages loses its 40 lowest ids; a chat of 100 loses nothing.
		helper.getWritableDatabase().execSQL(
				"DELETE FROM " + DBHelper.TABLE_MSG + " WHERE " + CHAT + " AND id NOT IN (SELECT id FROM "
						+ DBHelper.TABLE_MSG + " WHERE " + CHAT + " ORDER BY id DESC LIMIT ?)",
				new Object[] { args[0], args[1], args[2], args[3], args[0], args[1], args[2], args[3],
						CHAT_KEEP });
	}

	/**
	 * Marks the messages the contact sent to the current user as read.
	 */
	public void updateRead(int contactId) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// from_uid must be the contact, so messages the user sent are left unchanged; read = 0
		// limits the write to unread rows.
		helper.getWritableDatabase().update(DBHelper.TABLE_MSG, values,
				"from_uid = ? AND to_uid = ? AND read = 0",
				new String[] { String.valueOf(contactId), String.valueOf(MyProfile.userId) });
	}

	/**
	 * The highest stored message id, 0 when there are none.
	 */
	public long selectMaxId() {
		long ret = 0;
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT MAX(id) FROM " + DBHelper.TABLE_MSG, null);
		try {
			// MAX over an empty table still returns one row, holding null, so the isNull check
			// keeps the result 0.
			if (c.moveToFirst() && !c.isNull(0)) {
				ret = c.getLong(0);
			}
		} finally {
			c.close();
		}
		return ret;
	}

	/**
	 * Stores the messages in one transaction. Ids already stored are skipped, and so is a message
	 * without a server id (0, one still being sent): the server's copy arrives with the next
	 * fetch.
	 */
	public void save(List<Msg> msgs) {
		if (msgs == null || msgs.size() == 0) {
			return;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		// One transaction makes the batch all or nothing: an exception skips
		// setTransactionSuccessful and endTransaction rolls back every insert.
		db.beginTransaction();
		try {
			for (Msg msg : msgs) {
				if (msg == null || msg.getId() <= 0) {
					continue;
				}
				ContentValues values = new ContentValues();
				values.put("id", msg.getId());
				values.put("from_uid", msg.getFromUid());
				values.put("to_uid", msg.getToUid());
				values.put("content", msg.getContent());
				values.put("type", msg.getType());
				values.put("read", msg.getRead());
				values.put("send_time", msg.getSendTime());
				// On a duplicate id the row is dropped rather than overwritten, so a stored
				// message keeps its read flag.
				db.insertWithOnConflict(DBHelper.TABLE_MSG, null, values,
						SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Every message the user sent or received, newest first.
	 */
	public List<Msg> selectAll(int uid) {
		String id = String.valueOf(uid);
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT " + COLUMNS + " FROM " + DBHelper.TABLE_MSG
						+ " WHERE from_uid = ? OR to_uid = ? ORDER BY id DESC", new String[] { id, id });
		return readAll(c);
	}

	public int selectCount() {
		int ret = 0;
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT COUNT(*) FROM " + DBHelper.TABLE_MSG, null);
		try {
			// COUNT always yields one row; the check only guards the read.
			if (c.moveToFirst()) {
				ret = c.getInt(0);
			}
		} finally {
			c.close();
		}
		return ret;
	}

	/**
	 * Deletes the n oldest messages.
	 */
	public void deleteExpire(int n) {
		// The lowest ids are the oldest messages, and n is bound to LIMIT. Example: n = 50 removes
		// the 50 lowest ids; n = 0 removes nothing.
		helper.getWritableDatabase().execSQL(
				"DELETE FROM " + DBHelper.TABLE_MSG + " WHERE id IN (SELECT id FROM "
						+ DBHelper.TABLE_MSG + " ORDER BY id ASC LIMIT ?)", new Object[] { n });
	}

	public void deleteAll() {
		helper.getWritableDatabase().delete(DBHelper.TABLE_MSG, null, null);
	}

	/**
	 * Deletes the chat with the contact.
	 */
	public void delete(int contactId) {
		// Same four args as getChat, so both directions of the chat are removed.
		helper.getWritableDatabase().delete(DBHelper.TABLE_MSG, CHAT, chatArgs(contactId));
	}

	/**
	 * The number of unread messages the current user received.
	 */
	public int selectUnreadCount() {
		int ret = 0;
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT COUNT(*) FROM " + DBHelper.TABLE_MSG + " WHERE to_uid = ? AND read = 0",
				new String[] { String.valueOf(MyProfile.userId) });
		try {
			if (c.moveToFirst()) {
				ret = c.getInt(0);
			}
		} finally {
			c.close();
		}
		return ret;
	}

	/**
	 * Columns are read by position, so COLUMNS must keep the order id, from_uid, to_uid, content,
	 * type, read, send_time; the cursor is closed even when a read throws.
	 */
	private static List<Msg> readAll(Cursor c) {
		List<Msg> list = new ArrayList<Msg>();
		try {
			while (c.moveToNext()) {
				list.add(new Msg(c.getLong(0), c.getInt(1), c.getInt(2), c.getString(3),
						c.getInt(4), c.getInt(5), c.getString(6)));
			}
		} finally {
			c.close();
		}
		return list;
	}

}
