// Stands in for Android's contacts provider (authority com.android.contacts): the phones, data,
// raw_contacts and contacts URIs the app queries, over one in-memory SQLite database.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.icu.text.Transliterator;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.contacts";
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String PHOTO = "vnd.android.cursor.item/photo";
	private static final String GROUP = "vnd.android.cursor.item/group_membership";
	private static final int PHONES = 1, PHONES_FILTER = 2, DATA = 3, RAW_CONTACTS = 4, CONTACTS = 5, CONTACT = 6;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
		MATCHER.addURI(AUTHORITY, "data", DATA);
		MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// The database exists only in memory, so every contact goes with this provider object,
		// whereas Android's contacts provider keeps its rows on disk.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, sort_key TEXT,"
				+ " phonebook_label TEXT, lookup TEXT, photo_id INTEGER)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data15 BLOB)");
		// Data.CONTENT_URI: data rows with their contact id.
		db.execSQL("CREATE VIEW data_v AS SELECT data.*, contact_id FROM data"
				+ " JOIN raw_contacts ON raw_contact_id = raw_contacts._id");
		// Phone.CONTENT_URI: phone rows joined with their contact.
		db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contacts.display_name AS display_name, data1,"
				+ " sort_key, phonebook_label, contact_id, photo_id, lookup FROM data"
				+ " JOIN raw_contacts ON raw_contact_id = raw_contacts._id JOIN contacts ON contact_id = contacts._id"
				+ " WHERE mimetype = '" + PHONE + "'");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		switch (MATCHER.match(uri)) {
		case PHONES:
			table = "phones";
			break;
		case PHONES_FILTER:
			table = "phones";
			String like = "%" + uri.getLastPathSegment() + "%";
			selection = DatabaseUtils.concatenateWhere(selection, "display_name LIKE ? OR data1 LIKE ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { like, like });
			break;
		case DATA:
			table = "data_v";
			break;
		case RAW_CONTACTS:
			table = "raw_contacts";
			break;
		case CONTACTS:
			table = "contacts";
			break;
		case CONTACT:
			table = "contacts";
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** Only contacts/ID: removes the contact with its raw contact and data rows. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Any URI but contacts/ID throws in this stub, while Android's contacts provider also
		// deletes through other URIs such as raw_contacts and data.
		if (MATCHER.match(uri) != CONTACT) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String[] id = { uri.getLastPathSegment() };
		db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", id);
		db.delete("raw_contacts", "contact_id = ?", id);
		return db.delete("contacts", "_id = ?", id);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Every insert throws in this stub, unlike Android's contacts provider, which accepts new
		// raw contacts and data rows; rows come only from addContact, addToGroup and setPhoto
		// here.
		throw new UnsupportedOperationException("Unknown URI " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update throws in this stub, where Android's contacts provider updates rows.
		throw new UnsupportedOperationException("Unknown URI " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// This stub gives null for every URI, where Android's contacts provider reports a MIME
		// type for the URIs it serves.
		return null;
	}

	private static Transliterator pinyin;

	/**
	 * For runs and tests: a contact with one raw contact and a phone row per number. Its sort key
	 * is the name with Chinese characters in pinyin ("张三" -> "zhang san"), its phonebook label
	 * the key's first letter upper-cased, or "#". Returns the contact id.
	 */
	public static long addContact(Context ctx, String name, String... numbers) {
		SQLiteDatabase db = of(ctx).db;
		if (pinyin == null) {
			pinyin = Transliterator.getInstance("Han-Latin/Names; Latin-Ascii");
		}
		String sortKey = pinyin.transliterate(name);
		String label = sortKey.isEmpty() ? "#" : sortKey.substring(0, 1).toUpperCase();
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		values.put("sort_key", sortKey);
		values.put("phonebook_label", label.matches("[A-Z]") ? label : "#");
		long contactId = db.insert("contacts", null, values);
		values.clear();
		values.put("contact_id", contactId);
		values.put("display_name", name);
		long rawId = db.insert("raw_contacts", null, values);
		values.clear();
		values.put("lookup", "0r" + rawId);
		db.update("contacts", values, "_id = ?", new String[] { String.valueOf(contactId) });
		for (String number : numbers) {
			insertData(db, rawId, PHONE, number, null);
		}
		return contactId;
	}

	/** For runs and tests: makes the contact a member of the group (a group_membership row). */
	public static void addToGroup(Context ctx, long contactId, long groupId) {
		SQLiteDatabase db = of(ctx).db;
		insertData(db, rawContactId(db, contactId), GROUP, String.valueOf(groupId), null);
	}

	/** For runs and tests: gives the contact a photo (encoded image bytes, e.g. PNG). */
	public static void setPhoto(Context ctx, long contactId, byte[] image) {
		SQLiteDatabase db = of(ctx).db;
		ContentValues values = new ContentValues();
		values.put("photo_id", insertData(db, rawContactId(db, contactId), PHOTO, null, image));
		db.update("contacts", values, "_id = ?", new String[] { String.valueOf(contactId) });
	}

	private static ContactsProvider of(Context ctx) {
		return (ContactsProvider) AndroidHost.provider(ctx, AUTHORITY);
	}

	private static long rawContactId(SQLiteDatabase db, long contactId) {
		return DatabaseUtils.longForQuery(db, "SELECT _id FROM raw_contacts WHERE contact_id = ?",
				new String[] { String.valueOf(contactId) });
	}

	private static long insertData(SQLiteDatabase db, long rawId, String mimetype, String data1, byte[] data15) {
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", rawId);
		values.put("mimetype", mimetype);
		values.put("data1", data1);
		values.put("data15", data15);
		return db.insert("data", null, values);
	}
}
