// Stands in for Android's call log provider (authority call_log): insert and query of
// content://call_log/calls over one in-memory SQLite database.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CallLogProvider extends ContentProvider {
	public static final String AUTHORITY = "call_log";
	private static final Uri CALLS = Uri.parse("content://call_log/calls");

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, date INTEGER,"
				+ " duration INTEGER, type INTEGER, new INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		check(uri);
		return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Unknown URI " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Unknown URI " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, unlike Android's provider, which gives the calls MIME type.
		return null;
	}

	private static void check(Uri uri) {
		if (!CALLS.equals(uri)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * For runs and tests: one call (type 1 incoming, 2 outgoing, 3 missed; date in ms, duration in
	 * seconds), as the app logs it.
	 */
	public static void addCall(Context ctx, String number, String name, long date, long duration, int type) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("name", name);
		values.put("date", date);
		values.put("duration", duration);
		values.put("type", type);
		values.put("new", 0);
		ctx.getContentResolver().insert(CALLS, values);
	}
}
