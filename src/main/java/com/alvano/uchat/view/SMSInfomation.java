/*
 * One SMS conversation backed by the system SMS provider. onCreate fills whichever of thread id
 * and address is missing from the other, then loads the messages through setAdapter. setAdapter
 * also runs on handler message what 1, on a UchatService.action1 broadcast for this number, and
 * after a send. A send goes through SmsManager with sent and delivered PendingIntents aimed at
 * MyServiceReceiver, stores the message as sent, and asks MessageFragment's handler to rebuild the
 * thread list. getSMSThreadId and insertSMS are public and static, so they need no open
 * conversation.
 */
package com.alvano.uchat.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alvano.uchat.R;
import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.bean.MessageBean;
import com.alvano.uchat.service.MyServiceReceiver;
import com.alvano.uchat.service.UchatService;
import com.alvano.uchat.uitl.Tools;
import com.alvano.uchat.view.adapter.MessageBoxListAdapter;
import com.alvano.uchat.view.ui.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation screen for one SMS thread of the system SMS provider, taken from the "threadId"
 * and/or "phoneNumber" extras. active and address are static: the receivers read them.
 */
public class SMSInfomation extends Activity {

	protected static final String TAG = "SMSInfomation";
	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN";
	private static final String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";

	/**
	 * True only between onStart and onStop of the most recent conversation.
	 */
	public static boolean active = false;

	/**
	 * Set again by each onCreate, so with two conversations open it holds the number of the last
	 * one created.
	 */
	public static String address = null;

	private String threadId;
	private List<MessageBean> list = null;
	private MessageBoxListAdapter listAdapter;
	private EditText sendContent;
	private MyListView talkView;
	private Button btn_send;
	private UchatApp application;
	private MySMSHandler handler = null;

	/**
	 * what 1 reloads the conversation from the provider.
	 */
	public final class MySMSHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				setAdapter();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_messageboxlist);
		ActionBar bar = getActionBar();
		bar.setIcon(R.drawable.logo);

		application = (UchatApp) getApplication();
		handler = new MySMSHandler();
		// Lets other components post what 1 here to reload this conversation.
		application.setSMSHandler(handler);
		btn_send = (Button) findViewById(R.id.send);
		sendContent = (EditText) findViewById(R.id.sendcontent);
		talkView = (MyListView) findViewById(R.id.list);

		threadId = getIntent().getStringExtra("threadId");
		address = getIntent().getStringExtra("phoneNumber");
		// The address is filled from the thread first, so a launch with only a number can then
		// look up its thread by address. A thread with no rows leaves address null.
		if (address == null) {
			address = getThreadAddress(threadId);
		}
		if (threadId == null) {
			// Returns "" when the number has no rows yet, which getMessages reads as "no thread
			// yet".
			threadId = getSMSThreadId(this, address);
		}
		bar.setTitle(Tools.getPersonNameByNumber(this, address));
		bar.setDisplayHomeAsUpEnabled(true);

		btn_send.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String sendcontent = sendContent.getText().toString();
				// An empty field shows a toast and sends nothing.
				if ("".equals(sendcontent)) {
					Toast.makeText(SMSInfomation.this, "请输入信息", Toast.LENGTH_SHORT).show();
				} else {
					Intent sentIntent = new Intent(SMS_SEND_ACTIOIN);
					sentIntent.setClass(SMSInfomation.this, MyServiceReceiver.class);
					sentIntent.putExtra("destinationAddress", address);
					// Request codes 0 and 1 keep the sent and delivered intents distinct.
					// FLAG_UPDATE_CURRENT makes each send put its own address in the extras.
					PendingIntent sentPI = PendingIntent.getBroadcast(SMSInfomation.this, 0, sentIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					Intent deliveredIntent = new Intent(SMS_DELIVERED_ACTION);
					deliveredIntent.setClass(SMSInfomation.this, MyServiceReceiver.class);
					deliveredIntent.putExtra("destinationAddress", address);
					PendingIntent deliveredPI = PendingIntent.getBroadcast(SMSInfomation.this, 1, deliveredIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					// A null service centre address makes SmsManager use the default one.
					SmsManager.getDefault().sendTextMessage(address, null, sendcontent, sentPI, deliveredPI);

					// Stored as sent ("2") and read, with the current time, as soon as the message
					// is handed to SmsManager, before any sent or delivered report comes back.
					insertSMS(SMSInfomation.this, address, "2", 1, sendcontent, System.currentTimeMillis());
					setAdapter();
					sendContent.setText("");
					// what 1 makes MessageFragment's handler rebuild the thread list.
					MessageFragment.MyMessageHandler mhandler = application.getMessageHandler();
					if (mhandler != null) {
						Message m = new Message();
						m.what = 1;
						mhandler.sendMessage(m);
					}
				}
			}
		});
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		registerReceiver(broadcastReceiver, new IntentFilter(UchatService.action1));
		setAdapter();
	}

	/**
	 * A SIP message the service stored for this number: reload.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An exact string match: a broadcast for any other number is ignored.
			if (address.equals(intent.getStringExtra("tel"))) {
				setAdapter();
			}
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	/**
	 * Reloads the conversation and scrolls to the end.
	 */
	private void setAdapter() {
		list = getMessages();
		// A new adapter is built on each reload rather than updating the old one.
		listAdapter = new MessageBoxListAdapter(SMSInfomation.this, list);
		talkView.setAdapter(listAdapter);
		// MyListView adds one header row, so row positions run from 1. With 5 messages the header
		// is at 0 and the last message is at position 5 = list.size().
		talkView.setSelection(list.size());
	}

	/**
	 * The thread's messages, oldest first: by thread id, or by address while the number has no
	 * thread yet. show is "1" for the first message and for one 50000 ms or more after the
	 * previous one.
	 */
	private List<MessageBean> getMessages() {
		List<MessageBean> messages = new ArrayList<MessageBean>();
		// While the number has no thread, the lookup runs again on each reload, so the thread
		// created by a first message is found later.
		if ("".equals(threadId)) {
			threadId = getSMSThreadId(this, address);
		}
		String selection;
		String[] args;
		if ("".equals(threadId)) {
			selection = "address = ?";
			args = new String[] { address };
		} else {
			selection = "thread_id = ?";
			args = new String[] { threadId };
		}
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(SMS_URI,
					new String[] { "_id", "address", "date", "body", "type", "read" }, selection, args, "date asc");
			if (cursor == null) {
				return messages;
			}
			long previous = 0;
			while (cursor.moveToNext()) {
				long date = cursor.getLong(2);
				// The gap is measured from the message just before, not from the last one shown.
				// Example: dates 0, 30000, 90000 give "1", "0", "1", since 90000 - 30000 = 60000 ≥
				// 50000.
				String show = (messages.isEmpty() || date - previous >= 50000) ? "1" : "0";
				previous = date;
				String type = cursor.getString(4);
				// Type "2" uses the "me" layout; every other type uses the other side's layout.
				int layout = "2".equals(type) ? R.layout.list_say_me_item : R.layout.list_say_he_item;
				messages.add(new MessageBean(cursor.getString(0), cursor.getString(1), String.valueOf(date),
						cursor.getString(3), type, cursor.getString(5), show, layout));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}

	/**
	 * The address of the thread's rows, or null when the thread has none.
	 */
	private String getThreadAddress(String threadId) {
		String number = null;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(SMS_URI, new String[] { "address" }, "thread_id = ?",
					new String[] { threadId }, null);
			// Only the first row is read; an empty result leaves null.
			if (cursor != null && cursor.moveToFirst()) {
				number = cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return number;
	}

	/**
	 * The thread id of the SMS rows of that address, or "" when it has none.
	 */
	public static String getSMSThreadId(Context context, String number) {
		String threadId = "";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(SMS_URI, new String[] { "thread_id" }, "address = ?",
					new String[] { number }, null);
			if (cursor != null && cursor.moveToFirst()) {
				threadId = cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return threadId;
	}

	/**
	 * Stores one message in the system SMS provider; type "1" received, "2" sent.
	 */
	public static void insertSMS(Context context, String address, String type, int read, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("read", read);
		// Marked as seen whatever read is.
		values.put("seen", 1);
		// type must hold digits; any other text makes parseInt throw NumberFormatException before
		// the insert.
		values.put("type", Integer.parseInt(type));
		context.getContentResolver().insert(SMS_URI, values);
	}
}
