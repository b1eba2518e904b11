package com.alvano.uchat.service;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.bean.PhoneLogBean;
import com.alvano.uchat.uitl.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the system call log into the app-wide list the dial tab shows.
 */
public class TelServices {

	/**
	 * Replaces UchatApp's phone log list with every call, newest first.
	 */
	public static void initCallLogQurey() {
		Context ctx = UchatApp.getContext();
		List<PhoneLogBean> list = new ArrayList<PhoneLogBean>();
		String[] projection = { CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE };
		Cursor cursor = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, "date desc");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					PhoneLogBean pb = new PhoneLogBean();
					pb.setDate(Tools.getDate(ctx, cursor.getLong(0)));
					pb.setDuration(String.valueOf(cursor.getLong(1)));
					pb.setType(String.valueOf(cursor.getInt(2)));
					list.add(pb);
				}
			} finally {
				cursor.close();
			}
		}
		((UchatApp) ctx).setPhoneLogBeanList(list);
	}
}
