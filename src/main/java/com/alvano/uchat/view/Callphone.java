/*
 * Runs the in-call screen: onCreate registers MyCallHandler with UchatApp, fetches the service's
 * handler, fills name, number and location, then sends the service 333 with a SIP address to dial
 * or 12345 to answer. The service drives the screen afterwards, through what 1 on MyCallHandler
 * (start the timer, or close) and the action2 broadcast (close). The hang-up button sends 54321
 * and returns the connected time.
 */
package com.alvano.uchat.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.alvano.uchat.R;
import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.db.DBOperatorService;
import com.alvano.uchat.service.UchatService;
import com.alvano.uchat.uitl.Tools;
import com.umeng.analytics.MobclickAgent;

/**
 * In-call screen. Extra call "2" dials the number over SIP, "1" answers the ringing call. Hang-up
 * returns RESULT_OK whose data Uri text is the connected time in milliseconds.
 */
public class Callphone extends Activity {

	/**
	 * Static so the service can finish the screen that is currently showing.
	 */
	public static Callphone instance = null;

	private TextView name, tel, Attribution;
	private Chronometer chronometer;
	private Button call_over;
	private DBOperatorService db;// 数据库实例
	private UchatApp application;
	private UchatService.MyServiceHandler mHandler = null;
	/**
	 * SystemClock.elapsedRealtime() when the call connected; 0 while it never did.
	 */
	private long connectTime = 0l;

	/**
	 * what 1: the service saw the call connect (the call runs) or end (the screen closes).
	 */
	public final class MyCallHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// A call counts as connected only while a session exists and isTrue is set; any
				// other what 1 means the call ended and the screen closes.
				if (UchatService.mAVSession != null && UchatService.isTrue) {
					// Base and connectTime share one reading, so the timer starts at 00:00 and the
					// returned time matches what it showed.
					connectTime = SystemClock.elapsedRealtime();
					chronometer.setBase(connectTime);
					chronometer.start();
				} else {
					finish();
				}
			}
		}
	}

	// 对方未接听（UchatService.action2）
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets an incoming call show over the lock screen and wake the display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.phone_call);
		instance = this;
		application = (UchatApp) getApplication();
		mHandler = application.getServiceHandler();
		application.setCallHandler(new MyCallHandler());
		db = new DBOperatorService(this, DBOperatorService.DATABASE_TYPE_ATTR);

		// Precondition: the intent carries number. Spaces are removed only for the location lookup
		// and SIP address, e.g. 138 1234 5678 becomes 13812345678, looked up by 1381234 when Tools
		// classes it as mobile; the shown text keeps the spaces.
		String number = getIntent().getStringExtra("number").replaceAll(" ", "");
		name = (TextView) findViewById(R.id.name);
		if (getIntent().getStringExtra("name") != null) {
			name.setText(getIntent().getStringExtra("name"));
		} else {
			name.setText(Tools.getPersonNameByNumber(this, getIntent().getStringExtra("number")));
		}
		tel = (TextView) findViewById(R.id.tel);
		tel.setText(getIntent().getStringExtra("number"));
		Attribution = (TextView) findViewById(R.id.Attribution);
		Attribution.setText(db.getLocation(number));
		chronometer = (Chronometer) findViewById(R.id.chronometer);

		//挂断电话事件
		call_over = (Button) findViewById(R.id.call_over);
		call_over.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service's handler dereferences the session, so 54321 goes only while one exists.
				if (UchatService.mAVSession != null) {
					Message msg = new Message();
					msg.what = 54321;
					mHandler.sendMessage(msg);
				}
				// Example: connected at elapsedRealtime 100000 and hung up at 165000 gives 65000,
				// returned as the Uri text 65000; a call that never connected returns 0.
				long ms = connectTime == 0 ? 0 : SystemClock.elapsedRealtime() - connectTime;
				setResult(RESULT_OK, new Intent().setData(Uri.parse(String.valueOf(ms))));
				finish();
			}
		});

		registerReceiver(receiver, new IntentFilter(UchatService.action2));

		// "2" from the contact screens and the dial pad, "1" from Answerphone.
		String call = getIntent().getStringExtra("call");
		if ("2".equals(call)) {
			// Cleared before dialing so a what 1 counts as connected only after isTrue is set
			// again.
			UchatService.isTrue = false;
			Message msg = new Message();
			msg.what = 333;
			// Example: number 13812345678 with stored SIP address host gives sip:13812345678@host.
			msg.obj = "sip:" + number + "@" + new DBOperatorService(this).getUserfromSip();
			mHandler.sendMessage(msg);
		} else if ("1".equals(call)) {
			Message msg = new Message();
			msg.what = 12345;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Callphone");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Callphone");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cleared so the static no longer points at a destroyed screen.
		instance = null;
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
