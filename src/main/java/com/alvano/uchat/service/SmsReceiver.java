/*
 * Handles incoming SMS on every Android version. It joins the PDUs into one message, maps the
 * sender through DBOperatorService.getNumberBeanLocation, and writes the result to the system SMS
 * inbox. If the conversation screen for that number is active, the row is stored as read and the
 * screen reloads. Otherwise it is stored unread, and a popup is shown when "isNotice" is on. The
 * message list handler is then signalled and the broadcast aborted.
 */
package com.alvano.uchat.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Log;

import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.db.DBOperatorService;
import com.alvano.uchat.view.MessageFragment;
import com.alvano.uchat.view.SMSInfomation;
import com.alvano.uchat.view.ui.Switchno;

public class SmsReceiver extends BroadcastReceiver {
	private static final String TAG = "SmsReceiver";
	private static final String FILE_NAME = "tmp";

	private UchatApp application;
	private MessageFragment.MyMessageHandler mhandler = null;
	private SMSInfomation.MySMSHandler shandler = null;
	private String number = null;
	private String body = null;
	private long time = 0;

	private SharedPreferences spf = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		DBOperatorService dbo = new DBOperatorService(context);
		spf =context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		Bundle bundle = intent.getExtras();
		application = ((UchatApp) context.getApplicationContext());
		mhandler = application.getMessageHandler();
		shandler = application.getSMSHandler();
		// Nothing is stored or signalled when the intent carries no extras or no PDUs.
		if (bundle == null) {
			return;
		}
		Object[] myOBJpdus = (Object[]) bundle.get("pdus");
		if (myOBJpdus == null || myOBJpdus.length == 0) {
			return;
		}
		Log.i(TAG, "number---" + number + myOBJpdus.length);
		ContentResolver cr = context.getContentResolver();
		for (Object obj : myOBJpdus) {
			try {
				byte[] pdu = (byte[]) obj;
				SmsMessage sms = SmsMessage.createFromPdu(pdu);
				number = sms.getOriginatingAddress();
				// Same rule as in MessageReceiver: the first three characters are removed whenever
				// "+86" appears.
				if (number.contains("+86")) {
					number = number.substring(3, number.length());
				}
				if (body != null) {
					body += sms.getMessageBody();
				} else {
					body = sms.getMessageBody();
				}
				time = sms.getTimestampMillis();
				// The looked-up value replaces number, so both the inbox row and the comparison
				// with SMSInfomation.address use it; a lookup that throws leaves the stripped
				// address in place.
				number = dbo.getNumberBeanLocation(number);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// read = 1 only in this branch; both branches set seen = 1 and type = 1.
		if (SMSInfomation.active && number.equals(SMSInfomation.address)) {
			ContentValues values = new ContentValues();
			values.put("address", number);
			values.put("body", body);
			values.put("date", time);
			values.put("read", 1);
			values.put("seen", 1);
			values.put("type", 1);
			cr.insert(Uri.parse("content://sms"), values);
			if (shandler != null) {
				Message msg = new Message();
				msg.what = 1;
				shandler.sendMessage(msg);
			}
		} else {
			ContentValues values = new ContentValues();
			values.put("address", number);
			values.put("body", body);
			values.put("date", time);
			values.put("read", 0);
			values.put("seen", 1);
			values.put("type", 1);
			cr.insert(Uri.parse("content://sms"), values);
			boolean strisremember = spf.getBoolean("isNotice", false);
			if(strisremember){
				Switchno.show(context, number, body);
			}
		}
		if (mhandler != null) {
			Message msg = new Message();
			msg.what = 1;
			mhandler.sendMessage(msg);
		}
		// Stops lower-priority receivers of an ordered broadcast from also handling this SMS.
		this.abortBroadcast();
	}
}
