/*
 * Shows one conversation with the number passed in the "number" extra and sends new messages from
 * it. onCreate loads the stored messages and their total count through DBOperatorService, and
 * setAdapter shows them scrolled to the end, adding pull-to-load paging while fewer rows than that
 * count are loaded. A send hands the text to the service handler as what 999, stores a
 * MessageBean, appends it to the list and posts what 1 to MessageFragment's handler so that screen
 * rebuilds. A broadcast for the same number reloads the list, and the public static fields expose
 * the open number, whether the screen is started and the last send time.
 */
package com.alvano.uchat.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alvano.uchat.R;
import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.bean.MessageBean;
import com.alvano.uchat.db.DBOperatorService;
import com.alvano.uchat.service.UchatService;
import com.alvano.uchat.uitl.Tools;
import com.alvano.uchat.view.adapter.MessageBoxListAdapter;
import com.alvano.uchat.view.ui.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MessageBoxList extends Activity {

	protected static final String TAG = "MessageBoxList";
	private List<MessageBean> list = null;

	/**
	 * Number of the open conversation, taken from the "number" extra; every database call and the
	 * receiver use it, and onCreate needs it non-null when no "name" extra is given.
	 */
	public static String address = null;

	/**
	 * True between onStart and onStop.
	 */
	public static boolean active = false;

	private MessageBoxListAdapter listAdapter;
	private EditText sendContent;
	private MyListView talkView;

	private Button btn_send;
	private DBOperatorService dbo;
	/**
	 * Total stored messages for address; setAdapter keeps paging on only while fewer rows than
	 * this are loaded, and a send uses count + 1 as the new message id.
	 */
	private long count;
	/**
	 * Time in ms of the last send from this screen, 0 until the first send and again after each
	 * onStop.
	 */
	public static long date = 0;
	/**
	 * 1 when the last sent message should show its time, 0 when it followed the previous send
	 * within 50 seconds; it is stored on the MessageBean as a string.
	 */
	public static int show = 0;
	private UchatService.MyServiceHandler mHandler = null;
	private UchatApp application;
	private MessageFragment.MyMessageHandler mhandler = null;
	/**
	 * Offset passed to getMessageListx; each pull-to-refresh adds 10 and nothing resets it while
	 * the activity lives.
	 */
	private int x = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_messageboxlist);
		ActionBar bar = getActionBar();
		bar.setIcon(R.drawable.logo);

		application = (UchatApp) getApplication();
		mHandler = application.getServiceHandler();
		// MessageFragment's handler, which reruns that fragment's init() on what 1.
		mhandler = application.getMessageHandler();
		btn_send = (Button) findViewById(R.id.send);
		sendContent = (EditText) findViewById(R.id.sendcontent);

		address = getIntent().getStringExtra("number");
		if (getIntent().getStringExtra("name") != null) {
			bar.setTitle(getIntent().getStringExtra("name"));
		} else {
			bar.setTitle(Tools.getPersonNameByNumber(this, address.replaceAll(" ", "")));
		}
		bar.setDisplayHomeAsUpEnabled(true);
		talkView = (MyListView) findViewById(R.id.list);
		// 数据库操作
		dbo = new DBOperatorService(MessageBoxList.this);

		list = dbo.getMessageListm(address);
		count = dbo.getMessageCount(address);
		IntentFilter filter = new IntentFilter("jason.broadcast.action1");
		registerReceiver(broadcastReceiver, filter);

		btn_send.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String sendcontent = sendContent.getText().toString();
				// Recounted on each send so the new id is count + 1 even when messages were stored
				// after onCreate.
				count = dbo.getMessageCount(address);

				if ((sendcontent == null || "".equals(sendcontent))) {
					Toast.makeText(MessageBoxList.this, "请输入信息", Toast.LENGTH_SHORT).show();
				} else {
					Message msge = new Message();
					Bundle b = new Bundle();
					b.putString("number", address);
					b.putString("sendcontent", sendcontent);
					msge.setData(b);
					msge.what = 999;
					mHandler.sendMessage(msge);

					// First send after onCreate or onStop gives show 1; a send 30000 ms after the
					// previous one gives show 0; one 60000 ms after gives show 1. Every branch
					// moves date to now.
					if (date == 0) {
						show = 1;
						date = System.currentTimeMillis();
					} else if ((System.currentTimeMillis() - date) < 50000) {
						show = 0;
						date = System.currentTimeMillis();
					} else {
						show = 1;
						date = System.currentTimeMillis();
					}

					// Arguments in order: id, number, send time, text, the fixed "2" and "1", the
					// show flag and the row layout id.
					MessageBean msg = new MessageBean("" + (count + 1), address, String.valueOf(date), sendcontent, "2",
							"1", String.valueOf(show), R.layout.list_say_me_item);

					dbo.saveMessage(msg);
					dbo.saveRecentContact(msg);
					// With an empty list the earlier setAdapter only showed the no-record toast
					// and created no adapter, so it must run now before notifyDataSetChanged
					// below.
					if (list.size() <= 0) {
						list.add(msg);
						setAdapter();
					} else {
						list.add(msg);
					}
					sendContent.setText("");
					listAdapter.notifyDataSetChanged();
					Message m = new Message();
					m.what = 1;
					// what 1 makes MessageFragment rerun init(), reloading its thread list.
					mhandler.sendMessage(m);
				}
			}
		});
		setAdapter();
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both numbers are compared as longs; the spaces a contact's number may hold are dropped
			// first, as for the title.
			if (Long.parseLong(address.replaceAll(" ", "")) == Long.parseLong(intent.getExtras().getString("tel"))) {
				list = dbo.getMessageListm(address);
				setAdapter();
			}

		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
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
		// Resetting date makes the first send after the user returns show its time.
		date = 0;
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

	@Override
	protected void onDestroy() {
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		if (dbo != null) {
			dbo.close();
		}
		super.onDestroy();
	}

	/**
	 * Builds a new adapter from list on every call and scrolls to the last row; with an empty list
	 * it only toasts no_record and leaves listAdapter unchanged.
	 */
	private void setAdapter() {

		if (list.size() > 0 && sendContent.getText().toString() != null) {

			listAdapter = new MessageBoxListAdapter(MessageBoxList.this, list);
			talkView.setAdapter(listAdapter);
			talkView.setSelection(list.size());
			// Every setAdapter call re-checks this, so the refresh listener is installed again
			// after each load while rows remain unloaded.
			if (list.size() < count) {
				talkView.setonRefreshListener(new MyListView.OnRefreshListener() {
					public void onRefresh() {
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								try {
									Thread.sleep(1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Each pull waits 1000 ms, raises x by 10 and reloads the list for
								// that offset.
								x = x + 10;
								list = dbo.getMessageListx(address, x);
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								listAdapter.notifyDataSetInvalidated();
								talkView.onRefreshComplete();
								setAdapter();
								// With x at 10 and 20 rows loaded, 25 > 20 so the top row is
								// shown; with 30 rows loaded the view jumps to row 10.
								if ((x + 15) > list.size()) {
									talkView.setSelection(0);
								} else {
									talkView.setSelection(10);
								}

							}

						}.execute();
					}
				});
			}
		} else {
			Toast.makeText(MessageBoxList.this, getString(R.string.no_record), Toast.LENGTH_SHORT).show();
		}

	}

}
