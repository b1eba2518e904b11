/*
 * Shows an incoming-call screen, even over the lock screen, for the caller in the "name" and
 * "number" intent extras, with the caller's picture and location and a running chronometer. It
 * closes on one of three paths: the answer button opens Callphone, the reject button sets pass, or
 * the chronometer tick listener times out after 30 s. On each path the vibrator is cancelled
 * before finish(). onDestroy uses pass and sj to choose the call log entry it writes through
 * Contactinfo.insertCallLog, and writes none while UchatService.mAVSession is non-null. Both
 * handlers come from UchatApp and must be set before the buttons or timer fire.
 */
package com.alvano.uchat.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.alvano.uchat.R;
import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.db.DBOperatorService;
import com.alvano.uchat.service.UchatService;
import com.alvano.uchat.uitl.Tools;
import com.alvano.uchat.view.ui.RoundAngleImageView;
import com.umeng.analytics.MobclickAgent;

/**
 * Incoming-call screen. It vibrates until the call is answered, rejected, left ringing for more
 * than 30 s or the screen closes, and on close writes the outcome to the system call log.
 */
public class Answerphone extends Activity {
	
	private static final String TAG = null;
	private TextView tel, Attribution;
	private DBOperatorService db;// 数据库实例

	/**
	 * Static and assigned in onCreate, so other code can reach the live screen, for example to
	 * finish it.
	 */
	public static Answerphone instance = null;// 页面实例 以finish方法
	
	private RoundAngleImageView qcb;
	private Button answer_phone,pass_call;
	private TextView topbar_title;
	/**
	 * Static and assigned in onCreate; both buttons, the timeout and onDestroy cancel it.
	 */
	public static Vibrator vibrator;//打开震动
	private Chronometer chronometer;
	/**
	 * Set to System.currentTimeMillis() in onDestroy only when UchatService.mAVSession is still
	 * non-null; this file never writes it otherwise.
	 */
	public static long time = 0l;

	/**
	 * Receives 54321 on timeout or reject, and 555 after a call result comes back in
	 * onActivityResult.
	 */
	private UchatService.MyServiceHandler mHandler = null;// Handler
	/**
	 * Receives 54321 from onDestroy on every close, whatever the outcome.
	 */
	private DialFragment.MyChatHandler handler = null;// Handler
	private UchatApp application;
	/**
	 * Elapsed milliseconds recorded at timeout. A non-zero value tells onDestroy that the screen
	 * closed unanswered after 30 s, and onDestroy resets it to 0.
	 */
	private long sj = 0l;
	/**
	 * True only after the reject button; onDestroy then logs it as incoming instead of missed.
	 */
	private boolean pass = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); // 锁屏状态下显示该Activity并解除键盘锁
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 点亮屏幕并保持常亮
		
		setContentView(R.layout.answer_phone);
		instance = this;// 赋值实例
		application = (UchatApp) getApplication();
		// Both handlers come from the application object; a null one would throw on the first
		// sendMessage.
		mHandler = application.getServiceHandler();// 获取MyServiceHandler实例
		handler = application.getChatHandler();// 获取MyChatHandler实例
		
		db = new DBOperatorService(this, DBOperatorService.DATABASE_TYPE_ATTR);// 初始化BD实例
		
		qcb = (RoundAngleImageView) findViewById(R.id.qcb);
		Bitmap image = Tools.getBitmapByName(this, getIntent().getStringExtra("name"));
		if (image != null) {
			qcb.setImageBitmap(image);
		}else{
			qcb.setImageResource(R.drawable.touxiang);
		}

		tel = (TextView) findViewById(R.id.tel);
		tel.setText(getIntent().getStringExtra("number"));
		
		Attribution = (TextView) findViewById(R.id.Attribution);
		// Spaces are removed before the location lookup, e.g. "138 0013 8000" becomes
		// "13800138000". A missing "number" extra gives null here and throws.
		Attribution.setText(db.getLocation(getIntent().getStringExtra("number").replaceAll(" ", "")));

		chronometer = (Chronometer) findViewById(R.id.chronometer);
		chronometer.start();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// In the repeating vibrate pattern the first value is a pause and the rest alternate on
		// and off, so the phone waits 2 s and buzzes 0.8 s. Repeat index 0 loops the whole pattern
		// until cancel() is called.
		long[] pattern = { 2000, 800, 2000, 800, 2000, 800 };
		vibrator.vibrate(pattern, 0);
		//计时器事件
		chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
					public void onChronometerTick(Chronometer chronometer) {
						// Ticks come about once a second, so the first tick past 30000 ms closes
						// the screen. E.g. at 30400 ms sj becomes 30400 and onDestroy logs a
						// missed call of 30 s.
						if (SystemClock.elapsedRealtime()
								- chronometer.getBase() > 30000) {
						sj = SystemClock.elapsedRealtime() - chronometer.getBase();
						vibrator.cancel();
						chronometer.stop();
						// Sends the same code as the reject button.
						mHandler.sendEmptyMessage(54321);
						finish();
					}
				}
			});

		topbar_title = (TextView) findViewById(R.id.bar_title);
		topbar_title.setText(getIntent().getStringExtra("name"));
		
		//接听电话事件
		answer_phone = (Button) findViewById(R.id.answer_phone);
		answer_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrator.cancel();
				Intent intent = new Intent();
				intent.setClass(Answerphone.this, Callphone.class);
				// NEW_TASK allows the start outside an existing task. NO_USER_ACTION keeps this
				// departure from counting as a user leave hint.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("number", getIntent().getStringExtra("number"));
				// "1" marks a call answered from this screen; Contactinfo passes "2" for calls it
				// places.
				intent.putExtra("call", "1");
				startActivity(intent);
				// pass is still false here, so onDestroy logs a missed call unless
				// UchatService.mAVSession is set by then.
				finish();
			}
		});
		
		//挂机电话事件
		pass_call = (Button) findViewById(R.id.pass_call);
		pass_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrator.cancel();
				Message msg = new Message();
				msg.what = 54321;
				mHandler.sendMessage(msg);
				// Must be set before finish() so that onDestroy logs the call as incoming.
				pass = true;
				finish();
			}
		});

	}

	// Activity 之间传递参数
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// The result URI carries the duration in milliseconds as text. Dividing by 1000
				// gives whole seconds, e.g. "65400" becomes 65.
				Contactinfo.insertCallLog(Answerphone.this, getIntent().getStringExtra("number"), getIntent().getStringExtra("name"), Long.parseLong(i.getData().toString()) / 1000, CallLog.Calls.INCOMING_TYPE, "0");// 插入通话记录
				setResult(RESULT_OK);// 这里你可以用setResult来返回数据
				Message msg = new Message();// 主线程更新UI
				msg.what = 555;// 定义接受广播刷新UI
				mHandler.sendMessage(msg);// 发送消息
				finish();
			}
			break;
		default:
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page timing; it is ended in onPause.
		MobclickAgent.onPageStart("Answerphone");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Answerphone");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelled unconditionally, which covers closes by the back key or by the system that
		// skip every button.
		vibrator.cancel();
		// The call log is written only when no session remains: incoming for a reject, missed
		// otherwise. The duration is truncated to seconds.
		if(UchatService.mAVSession == null){
			if(pass){//pass标识是否通过Pass按钮关闭
				// The duration runs from the chronometer base to now, truncated to seconds.
				Contactinfo.insertCallLog(this, getIntent().getStringExtra("number"), getIntent().getStringExtra("name"), (SystemClock.elapsedRealtime() - chronometer.getBase())/1000, CallLog.Calls.INCOMING_TYPE, "0");
			}else{
				if(sj == 0){//sj不为0表示超时未接听而关闭
					Contactinfo.insertCallLog(this, getIntent().getStringExtra("number"), getIntent().getStringExtra("name"), (SystemClock.elapsedRealtime() - chronometer.getBase())/1000, CallLog.Calls.MISSED_TYPE, "0");
				}else{
					Contactinfo.insertCallLog(this, getIntent().getStringExtra("number"), getIntent().getStringExtra("name"), sj/1000, CallLog.Calls.MISSED_TYPE, "0");
					// Reset so a later destroy does not reuse the timeout duration.
					sj = 0l;
				}
			}
		}else{
			// No log entry is written while a session exists; only the close time is stamped.
			time = System.currentTimeMillis();
		}
		Message msg2 = new Message();
		msg2.what = 54321;
		handler.sendMessage(msg2);
		super.onDestroy();
	}

}
