/*
 * Handles incoming SMS broadcasts. Below KitKat it joins the PDUs into one message and writes it
 * to the system SMS inbox. It then either refreshes the open conversation or, when the "isNotice"
 * preference is on, shows a popup. On every version it then signals the message list handler and
 * aborts the broadcast.
 */
package com.alvano.uchat.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Log;

import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.view.MessageFragment;
import com.alvano.uchat.view.SMSInfomation;
import com.alvano.uchat.view.ui.Switchno;

public class MessageReceiver extends BroadcastReceiver {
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
		spf = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		Bundle bundle = intent.getExtras();
		application = ((UchatApp) context.getApplicationContext());
		mhandler = application.getMessageHandler();
		shandler = application.getSMSHandler();
		// Only pre-KitKat devices parse and store the message here; from KitKat on, only the list
		// refresh and the abort below run.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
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
					// Drops the first three characters whenever "+86" occurs, e.g.
					// "+8613800000000" becomes "13800000000".
					if (number.contains("+86")) {
						number = number.substring(3, number.length());
					}
					// Multipart messages arrive as several PDUs, so each body is appended in
					// order; number and time end up taken from the last PDU.
					if (body != null) {
						body += sms.getMessageBody();
					} else {
						body = sms.getMessageBody();
					}
					time = sms.getTimestampMillis();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// When the conversation screen is active for this sender, the row is stored as read
			// and that screen is told to reload with what = 1.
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
				// The popup stays off unless the preference was saved as true.
				boolean strisremember = spf.getBoolean("isNotice", false);
				if (strisremember) {
					Switchno.show(context, number, body);
				}
			}
		}
		if (mhandler != null) {
			Message msg = new Message();
			msg.what = 1;
			mhandler.sendMessage(msg);
		}
		// For an ordered broadcast, this stops lower-priority receivers from getting the same SMS.
		this.abortBroadcast();
	}
}
