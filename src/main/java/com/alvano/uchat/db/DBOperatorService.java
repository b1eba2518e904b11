package com.alvano.uchat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvano.uchat.R;
import com.alvano.uchat.bean.ContactBean;
import com.alvano.uchat.bean.MessageBean;
import com.alvano.uchat.bean.NumberBean;
import com.alvano.uchat.db.AttributionDbOpenHelper.AttributionTableColumns;
import com.alvano.uchat.db.AttributionDbOpenHelper.AttributionTableNames;
import com.alvano.uchat.db.UchatDbOpenHelper.UchatTableColumns;
import com.alvano.uchat.db.UchatDbOpenHelper.UchatTableNames;
import com.alvano.uchat.uitl.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All reads and writes of the app's own tables (uchat.db), or of the number attribution table
 * (location.db3) when opened with DATABASE_TYPE_ATTR.
 */
public class DBOperatorService {

	public static final int DATABASE_TYPE_ATTR = 1;

	/**
	 * Messages a conversation shows before the first pull.
	 */
	private static final int PAGE = 15;

	private static final String MESSAGE_COLUMNS = "_count, number, contact_time, content, type, readed, show";

	private SQLiteOpenHelper helper;

	public DBOperatorService(Context ctx) {
		helper = new UchatDbOpenHelper(ctx);
	}

	/**
	 * Opens location.db3, first copying the shipped copy (res/raw/location.db3) into the
	 * databases folder when it is not there yet: its helper creates no table.
	 */
	public DBOperatorService(Context ctx, int type) {
		File file = new File(Tools.getDatabasePath(ctx), AttributionDbOpenHelper.DATABASE_NAME);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			InputStream in = ctx.getResources().openRawResource(R.raw.location);
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		helper = new AttributionDbOpenHelper(ctx);
	}

	public void close() {
		helper.close();
	}

	/**
	 * Where a number is from: a mobile number by its first seven digits, a fixed one by its area
	 * code (four digits tried before three). "" when unknown.
	 */
	public String getLocation(String number) {
		int type = Tools.getPhoneNumberType(number);
		if (type == Tools.NumberType.NUMBER_TYPE_MOBILE) {
			return firstString("select " + AttributionTableColumns.LOCATION + " from " + AttributionTableNames.TABLE_NAME_MOB
					+ " where " + AttributionTableColumns.NUMBER + " = ?", number.substring(0, 7), "");
		}
		if (type != Tools.NumberType.NUMBER_TYPE_NORMAL) {
			String sql = "select " + AttributionTableColumns.CITY + " from " + AttributionTableNames.TABLE_NAME_MOB + " where "
					+ AttributionTableColumns.AREA + " = ?";
			return firstString(sql, number.substring(0, 4), firstString(sql, number.substring(0, 3), ""));
		}
		return "";
	}

	public String getUserfromSip() {
		return firstString("select " + UchatTableColumns.SIP_ADDR + " from " + UchatTableNames.TABLE_NAME_SIP, null, "");
	}

	/**
	 * The user's own number, "" before one is bound.
	 */
	public String getUserfromPhone() {
		return firstString("select " + UchatTableColumns.NUMBER + " from " + UchatTableNames.USER_NUMBER, null, "");
	}

	/**
	 * Replaces numberall with one row per phone number of the contacts: the digits alone, and the
	 * number as the contacts app stores it.
	 */
	public void saveNumberAll(List<ContactBean> numbers) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(UchatTableNames.TABLE_NUMBER_ALL, null, null);
			for (ContactBean cb : numbers) {
				ContentValues values = new ContentValues();
				values.put(UchatTableColumns.NUMBER, cb.getPhoneNum().replaceAll("[^0-9]", ""));
				values.put(UchatTableColumns.LOCATION, cb.getPhoneNum());
				db.insert(UchatTableNames.TABLE_NUMBER_ALL, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The number as the contacts app stores it, or the number itself when no contact has it.
	 */
	public String getNumberBeanLocation(String number) {
		return firstString("select " + UchatTableColumns.LOCATION + " from " + UchatTableNames.TABLE_NUMBER_ALL + " where "
				+ UchatTableColumns.NUMBER + " = ?", number, number);
	}

	public ArrayList<String> getNumberBeanList() {
		return strings("select " + UchatTableColumns.NUMBER + " from " + UchatTableNames.TABLE_NUMBER_ALL);
	}

	public void saveNumberjson(String number) {
		ContentValues values = new ContentValues();
		values.put(UchatTableColumns.NUMBER, number);
		helper.getWritableDatabase().insert(UchatTableNames.TABLE_NUMBER, null, values);
	}

	public List<String> getStringList() {
		return strings("select " + UchatTableColumns.NUMBER + " from " + UchatTableNames.TABLE_NUMBER);
	}

	public List<NumberBean> getUchatList() {
		List<NumberBean> list = new ArrayList<NumberBean>();
		for (String number : getStringList()) {
			NumberBean nb = new NumberBean();
			nb.setNumber(number);
			list.add(nb);
		}
		return list;
	}

	public void saveMessage(MessageBean mb) {
		ContentValues values = new ContentValues();
		values.put(UchatTableColumns._COUNT, mb.getCount());
		values.put(UchatTableColumns.NUMBER, mb.getNumber());
		values.put(UchatTableColumns.CONTACT_TIME, mb.getDate());
		values.put(UchatTableColumns.CONTENT, mb.getText());
		values.put(UchatTableColumns.TYPE, mb.getType());
		values.put(UchatTableColumns.READED, mb.getReaded());
		values.put(UchatTableColumns.SHOW, mb.getShow());
		helper.getWritableDatabase().insert(UchatTableNames.TABLE_NAME_MESSAGE, null, values);
	}

	public long getMessageCount(String number) {
		Cursor c = helper.getReadableDatabase().rawQuery(
				"select count(*) from " + UchatTableNames.TABLE_NAME_MESSAGE + " where number = ?", new String[] { number });
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	public List<MessageBean> getMessageList(String number) {
		return messages(number, -1);
	}

	/**
	 * The newest page of messages, oldest first.
	 */
	public List<MessageBean> getMessageListm(String number) {
		return messages(number, PAGE);
	}

	/**
	 * The newest page plus x older messages, oldest first.
	 */
	public List<MessageBean> getMessageListx(String number, int x) {
		return messages(number, PAGE + x);
	}

	public void updateMessageReadedState(String readed, String number, String type) {
		ContentValues values = new ContentValues();
		values.put(UchatTableColumns.READED, readed);
		helper.getWritableDatabase().update(UchatTableNames.TABLE_NAME_MESSAGE, values, "number = ? and type = ?",
				new String[] { number, type });
	}

	/**
	 * Keeps one recentcontact row per number, holding its latest message.
	 */
	public void saveRecentContact(MessageBean mb) {
		ContentValues values = new ContentValues();
		values.put(UchatTableColumns._COUNT, mb.getCount());
		values.put(UchatTableColumns.NUMBER, mb.getNumber());
		values.put(UchatTableColumns.CONTACT_TIME, mb.getDate());
		values.put(UchatTableColumns.CONTENT, mb.getText());
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.update(UchatTableNames.TABLE_NAME_RECENT, values, "number = ?", new String[] { mb.getNumber() }) == 0) {
			db.insert(UchatTableNames.TABLE_NAME_RECENT, null, values);
		}
	}

	/**
	 * The newest limit messages of a number (all when limit is negative), oldest first.
	 */
	private List<MessageBean> messages(String number, int limit) {
		List<MessageBean> list = new ArrayList<MessageBean>();
		Cursor c = helper.getReadableDatabase().rawQuery("select " + MESSAGE_COLUMNS + " from "
				+ UchatTableNames.TABLE_NAME_MESSAGE + " where number = ? order by _id desc limit " + limit,
				new String[] { number });
		try {
			while (c.moveToNext()) {
				String type = c.getString(4);
				int layout = UchatDbOpenHelper.UchatMsgType.MSG_TYPE_SEND.equals(type) ? R.layout.list_say_me_item
						: R.layout.list_say_he_item;
				list.add(new MessageBean(c.getString(0), c.getString(1), c.getString(2), c.getString(3), type,
						c.getString(5), c.getString(6), layout));
			}
		} finally {
			c.close();
		}
		Collections.reverse(list);
		return list;
	}

	private String firstString(String sql, String arg, String otherwise) {
		Cursor c = helper.getReadableDatabase().rawQuery(sql, arg == null ? null : new String[] { arg });
		try {
			return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : otherwise;
		} finally {
			c.close();
		}
	}

	private ArrayList<String> strings(String sql) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
		try {
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return list;
	}
}
