// Stands in for Android's SMS provider (authority sms): content://sms with a thread id per address,
// and deleting a conversation, over one in-memory SQLite database.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

public class SmsProvider extends ContentProvider {
	public static final String AUTHORITY = "sms";
	private static final int SMS = 1, CONVERSATION = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, null, SMS);
		MATCHER.addURI(AUTHORITY, "conversations/#", CONVERSATION);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT,"
				+ " date INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, type INTEGER)");
		// One thread per address; a deleted conversation's id is not given out again.
		db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		check(uri, SMS);
		return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** content://sms: the row gets the thread id of its address. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri, SMS);
		ContentValues row = new ContentValues(values);
		row.put("thread_id", threadId(row.getAsString("address")));
		return ContentUris.withAppendedId(uri, db.insert("sms", null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		check(uri, SMS);
		return db.update("sms", values, selection, selectionArgs);
	}

	/**
	 * content://sms/conversations/ID: deletes that thread's messages. As on Android 4.4 and later,
	 * a delete from the app while another app is the default SMS app is ignored and deletes none.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		check(uri, CONVERSATION);
		String sms = Telephony.Sms.getDefaultSmsPackage(getContext());
		if (sms != null && !sms.equals(getContext().getPackageName())) {
			return 0;
		}
		String[] id = { uri.getLastPathSegment() };
		db.delete("threads", "_id = ?", id);
		return db.delete("sms", "thread_id = ?", id);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static void check(Uri uri, int match) {
		if (MATCHER.match(uri) != match) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private long threadId(String address) {
		String[] args = { address };
		if (DatabaseUtils.queryNumEntries(db, "threads", "address = ?", args) == 0) {
			ContentValues values = new ContentValues();
			values.put("address", address);
			db.insert("threads", null, values);
		}
		return DatabaseUtils.longForQuery(db, "SELECT _id FROM threads WHERE address = ?", args);
	}

	/**
	 * For runs and tests: stores one message as the app does (type 1 received, 2 sent; read 0 or
	 * 1). Returns its thread id.
	 */
	public static long addSms(Context ctx, String address, String body, long date, int type, int read) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("read", read);
		values.put("seen", 1);
		values.put("type", type);
		SmsProvider provider = (SmsProvider) AndroidHost.provider(ctx, AUTHORITY);
		provider.insert(Uri.parse("content://sms"), values);
		return provider.threadId(address);
	}
}
