package com.alvano.uchat.uitl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alvano.uchat.bean.RecentContactBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the SMS threads from the system SMS provider (content://sms).
 */
public class ReadSMS {

	private static final Uri SMS_URI = Uri.parse("content://sms");
	private Context ctx;

	public ReadSMS(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * One entry per thread, newest first, with the thread's latest message. max caps the number
	 * of threads; 0 means no cap. read is left 0: getThreadsNum fills it.
	 */
	public List<RecentContactBean> getThreads(int max) {
		List<RecentContactBean> list = new ArrayList<RecentContactBean>();
		Set<String> threads = new HashSet<String>();
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(SMS_URI,
					new String[] { "thread_id", "address", "body", "date" }, null, null, "date desc");
			if (cursor == null) {
				return list;
			}
			while (cursor.moveToNext()) {
				if (max > 0 && list.size() >= max) {
					break;
				}
				String threadId = cursor.getString(0);
				if (!threads.add(threadId)) {
					continue;
				}
				RecentContactBean rcb = new RecentContactBean();
				rcb.setThread_id(threadId);
				rcb.setNumber(cursor.getString(1));
				rcb.setContent(cursor.getString(2));
				rcb.setDate(cursor.getLong(3));
				list.add(rcb);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Sets read on each entry to the thread's count of unread received messages.
	 */
	public List<RecentContactBean> getThreadsNum(List<RecentContactBean> threads) {
		for (RecentContactBean rcb : threads) {
			Cursor cursor = null;
			try {
				cursor = ctx.getContentResolver().query(SMS_URI, new String[] { "_id" },
						"thread_id = ? and read = ? and type = ?",
						new String[] { rcb.getThread_id(), "0", "1" }, null);
				rcb.setRead(cursor == null ? 0 : cursor.getCount());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return threads;
	}

	/**
	 * Marks every unread message of the thread as read.
	 */
	public static void updateRead(Context ctx, String threadId) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		ctx.getContentResolver().update(SMS_URI, values, "thread_id = ? and read = ?",
				new String[] { threadId, "0" });
	}
}
