/*
 * Contact detail screen for the "name" and "number" intent extras. onCreate runs printContacts,
 * which loads the phone numbers stored under that display name, and printCallLog, which loads the
 * call history. Each method stores its list in UchatApp, and the adapters then read the lists back
 * from there. Tapping a number or a history row starts Callphone for a result, and an OK result
 * logs an outgoing call and rebuilds the history. The menu opens the system contact editor, and
 * the static insertCallLog is shared with Answerphone.
 */
package com.alvano.uchat.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alvano.uchat.R;
import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.bean.PersonalBean;
import com.alvano.uchat.bean.PersonalLogBean;
import com.alvano.uchat.db.DBOperatorService;
import com.alvano.uchat.service.TelServices;
import com.alvano.uchat.uitl.Tools;
import com.alvano.uchat.view.adapter.CallLogAdapter;
import com.alvano.uchat.view.adapter.ContactAdapter;
import com.alvano.uchat.view.ui.ListViewForScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Contactinfo extends Activity {
	protected static final String TAG = "Contactinfo";
	/**
	 * Built by printContacts and mirrored in the application, which the adapter reads from.
	 */
	private List<PersonalBean> list = null;// 数据源
	/**
	 * Built by printCallLog; setAdapter2 and onActivityResult read the application's copy.
	 */
	private List<PersonalLogBean> list2 = null;// 数据源
	private ContactAdapter adapter;// 适配器
	private CallLogAdapter logAdapter;// 适配器
	private ListViewForScrollView mListView;// LisView 适配器
	private ListViewForScrollView mListView2;// LisView 适配器
	private ImageView qcb;
	/**
	 * The number tapped last. onActivityResult logs the outgoing call under it.
	 */
	private String tel = null;
	/**
	 * Contact name from the intent. It is used as the display-name filter for contacts and as the
	 * cached-name filter for the call log.
	 */
	private String na;
	private String id;
	private String number;
	private UchatApp application;
	
	private LinearLayout jl,jl2;
	private ScrollView scontact;
	/**
	 * db does the location lookups; dbo only serves getNumberBeanLocation in printCallLog.
	 */
	private DBOperatorService db , dbo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_contact);
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.logo);
		db = new DBOperatorService(this, DBOperatorService.DATABASE_TYPE_ATTR);
		dbo = new DBOperatorService(this);
		application = (UchatApp) getApplication();
		
		na = getIntent().getStringExtra("name");
		number = getIntent().getStringExtra("number");
		actionBar.setTitle(na);
		actionBar.setDisplayHomeAsUpEnabled(true);
		id = getIntent().getStringExtra("id");
		scontact = (ScrollView) findViewById(R.id.main_contact);
		scontact.smoothScrollTo(0, 0);
		
		mListView = (ListViewForScrollView) findViewById(R.id.myListView);
		//打开本地通讯录
		printContacts();
		list = application.getPersonalBeanList();
		if (list != null && list.size() > 0) {
			setAdapter(list);
		}
		
		mListView2 = (ListViewForScrollView) findViewById(R.id.myListView2);
		// Same order rule as printContacts: it fills the application's log list read on the next
		// line.
		printCallLog();
		list2 = application.getPersonalLogBeanList();
		if (list2 != null && list2.size() > 0) {
			setAdapter2(list2);
		}
		
		qcb = (ImageView) findViewById(R.id.qcb);
		Bitmap image = Tools.getBitmapByName(this, na);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The height equals the screen width, so the picture is a full-width square.
		ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dm.widthPixels);
		qcb.setLayoutParams(params);
		if (image != null) {
			Drawable drawable = new BitmapDrawable(image);
			qcb.setBackgroundDrawable(drawable);
		}else{
			qcb.setBackgroundResource(R.drawable.touxiang);
		}
	}
	
	// 把联系人的通话记录打印出来
	public void printCallLog() {
		ContentResolver resolver = this.getContentResolver();
		Cursor logCursor = null;
		try {
			//判断是否是陌生号码
			if(number.equals(na)){
				number = dbo.getNumberBeanLocation(number);
				logCursor = resolver.query(CallLog.Calls.CONTENT_URI, null,
						"number=?", new String[] { number }, "_id desc");
			}else{
				logCursor = resolver.query(CallLog.Calls.CONTENT_URI, null,
						"name=?", new String[] { na }, "_id desc");
			}
			// Hides the history section when there are no rows or no cursor.
			if(logCursor == null || logCursor.getCount() == 0){
				jl = (LinearLayout) findViewById(R.id.jl);
				jl.setVisibility(View.GONE);
			}
			if (logCursor != null && logCursor.getCount() > 0) {
				findViewById(R.id.jl).setVisibility(View.VISIBLE);
				mListView2.setVisibility(View.VISIBLE);
				list2 = new ArrayList<PersonalLogBean>();
				// Harmless, because each loop step positions the cursor with moveToPosition(i);
				// rows arrive newest first from "_id desc".
				logCursor.moveToPrevious();
				for (int i = 0; i < logCursor.getCount(); i++) {
					logCursor.moveToPosition(i);
					// CallLog dates are epoch milliseconds, formatted by Tools.getDate.
					Date date = new Date(logCursor.getLong(logCursor.getColumnIndex(CallLog.Calls.DATE)));
					long time = date.getTime();
					String sj = Tools.getDate(this, time);
					PersonalLogBean pb = new PersonalLogBean();
					pb.setType(logCursor.getString(logCursor.getColumnIndex(CallLog.Calls.TYPE)));
					pb.setDate(sj);
					// Spaces and dashes are stripped before the lookup, e.g. "138-0013 8000"
					// becomes "13800138000".
					String number = logCursor.getString(logCursor.getColumnIndex(CallLog.Calls.NUMBER)).replace(" ", "").replace("-", "");
					pb.setNumber(number);
					pb.setAttribution(db.getLocation(number));
					list2.add(pb);
				}
			application.setPersonalLogBeanList(list2);
			} else {
				mListView2.setVisibility(View.INVISIBLE);
			}
		} finally {
			// The cursor is closed even when a lookup throws mid-loop.
			if (logCursor != null) {
				logCursor.close();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.set_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.edit:
			// 编辑联系人
			if (na != null) {
				// The contact id is resolved again from the name rather than taken from the "id"
				// extra; Integer.parseInt throws on a non-integer id.
				String id = Tools.getIdByName(this, na);
				if (id != null) {
					Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Integer.parseInt(id));
					Intent intent2 = new Intent();
					intent2.setAction(Intent.ACTION_EDIT);// 设置意图为编辑
					intent2.setData(personUri);// Data赋值
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 设置活动启动模式为NEW_TASK
					startActivity(intent2);// 开始活动
				}
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}


	// 为listview 设置适配器
	private void setAdapter(List<PersonalBean> list) {
		// The adapter is filled from the application's list, which printContacts has just set.
		adapter = new ContactAdapter(this);
		adapter.assignment(application.getPersonalBeanList());
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PersonalBean pb = (PersonalBean) parent.getAdapter().getItem(position);
				tel = pb.getPhoneNum();
				Intent intent = new Intent();
				intent.setClass(Contactinfo.this, Callphone.class);
				intent.putExtra("number", tel);
				intent.putExtra("call", "2");
				// Request codes 3 and 2 are handled the same in onActivityResult.
				startActivityForResult(intent, 3);
			}
		});
	}

	// 为listview 设置适配器
	private void setAdapter2(List<PersonalLogBean> list2) {
		// Like setAdapter, it fills the adapter from the application's log list.
		logAdapter = new CallLogAdapter(this);
		logAdapter.assignment(application.getPersonalLogBeanList());
		mListView2.setAdapter(logAdapter);
		mListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PersonalLogBean pb = (PersonalLogBean) parent.getAdapter().getItem(position);
				tel = pb.getNumber();
				Intent intent = new Intent();
				intent.setClass(Contactinfo.this, Callphone.class);
				intent.putExtra("number", tel);
				intent.putExtra("call", "2");
				startActivityForResult(intent, 2);
			}
		});
	}

	//Activity之间传递参数
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Codes 3 and 2 share one branch: both come from rows starting Callphone.
		switch (requestCode) {
		case 3:
		case 2:
			if (resultCode == RESULT_OK) {
				// Logged as outgoing with the millisecond duration from the result URI cut to
				// seconds. The history is then re-queried and the adapter rebuilt so
				// the new entry shows.
				insertCallLog(this, tel, na, Long.parseLong(i.getData().toString())/1000, CallLog.Calls.OUTGOING_TYPE, "0");
				TelServices.initCallLogQurey();
				// Re-running printCallLog refreshes the application's list before the new adapter
				// reads it.
				printCallLog();
				logAdapter = new CallLogAdapter(this);
				logAdapter.assignment(application.getPersonalLogBeanList());
				mListView2.setAdapter(logAdapter);
			}
			break;
		default:
		}
	}
	
	/**
	 * Writes one system call log row dated now, in milliseconds. The duration is in seconds. Type
	 * is one of the CallLog.Calls type constants. Every caller passes "0" for the NEW column.
	 */
	public static void insertCallLog(Context context, String number, String name, long duration, int type, String read) {// 插入系统通话记录
		ContentValues values = new ContentValues();
		Date date = new Date();
		long dateLong = date.getTime(); // 获取当前时间
		String dateString = String.valueOf(dateLong);
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.CACHED_NAME, name);
		values.put(CallLog.Calls.DATE, dateString);
		values.put(CallLog.Calls.DURATION, duration);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.NEW, read);
		// Inserting into the system call log requires the platform call-log write permission.
		context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}
	
	// 前往联系资料 打印出联系人
	public void printContacts() {
		Cursor phones = null;
		String[] projection = { Phone.DISPLAY_NAME, Phone.NUMBER };// 要输出的项目。
		try {
			// String.valueOf turns a null name into the text "null", so only a contact literally
			// named that would match.
			phones = this.getContentResolver().query(Phone.CONTENT_URI, projection, Phone.DISPLAY_NAME + " = ?", new String[] { String.valueOf(na) }, null);
			if (phones == null) {
				Log.v("tag", "getPeople null");
			}

			if(phones == null || phones.getCount() == 0){
				jl2 = (LinearLayout) findViewById(R.id.jl2);
				jl2.setVisibility(View.GONE);
			}
			
			Log.d("tag", "getPeople cursor.getCount() = " + (phones == null ? 0 : phones.getCount()));
			if (phones != null && phones.getCount() > 0) {
				list = new ArrayList<PersonalBean>();
				for (int i = 0; i < phones.getCount(); i++) {
					// The cursor starts before the first row, so each moveToNext lands on row i.
					phones.moveToNext();
					String number = phones.getString(phones.getColumnIndex(Phone.NUMBER));
					PersonalBean pb = new PersonalBean();
					// Normalized the same way as the call log numbers before the location lookup.
					number = number.replace(" ", "").replace("-", "");
					pb.setPhoneNum(number);
					pb.setAttribution(db.getLocation(number));
					list.add(pb);
					Log.v("TAG ", "Number is : " + number);
				}
			// Stored only when rows were found; otherwise the application keeps whatever list it
			// held.
			application.setPersonalBeanList(list);
			}
		} finally {
			if (phones != null) {
				phones.close();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page timing, ended in onPause.
		MobclickAgent.onPageStart("Contactinfo");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Contactinfo");
		MobclickAgent.onPause(this);
	}
}
