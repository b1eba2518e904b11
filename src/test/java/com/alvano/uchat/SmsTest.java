package com.alvano.uchat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms.Intents;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.uitl.Tools;
import com.alvano.uchat.view.SMSInfomation;
import com.alvano.uchat.view.ui.Switchno;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.AndroidHost;
import standin.ContactsProvider;
import standin.SmsProvider;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	/**
	 * A saved contact's number, added in setUp, so its threads should show the contact's name; the
	 * tests also expect a message from +8613800138000 to be stored under this same address.
	 */
	private static final String ZS = "138 0013 8000";
	private UchatApp app;
	/**
	 * Milliseconds are dropped, e.g. 1234567 becomes 1234000, because the SMS-DELIVER timestamp
	 * built in pdus() holds whole seconds; only then can the stored date equal now - 60000
	 * exactly.
	 */
	private long now = System.currentTimeMillis() / 1000 * 1000;
	private View page;
	private ListView list;

	/**
	 * The fields reset here are static, so they can keep their values between tests; clearing them
	 * keeps one test's open thread from affecting the next.
	 */
	@Before
	public void setUp() throws Exception {
		app = (UchatApp) RuntimeEnvironment.getApplication();
		AndroidHost.install(app);
		SMSInfomation.active = false;
		SMSInfomation.address = null;
		Switchno.number = null;
		ContactsProvider.addContact(app, "张三", ZS);
	}

	/**
	 * With no messages, the placeholder shows and the list is hidden. After four messages, the
	 * list holds one row per address, newest first: 10010 at now-600000, then the contact at
	 * now-3600000 with its latest body, marked new because that message is unread, then 10086 at
	 * now-90000000, 25 hours back. addSms takes address, body, date, type and read, as the sms()
	 * checks in the send test show.
	 */
	@Test
	public void threadListNewestFirstOrPlaceholder() throws Exception {
		launch();
		assertEquals(View.VISIBLE, page.findViewById(R.id.kong).getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());
		SmsProvider.addSms(app, ZS, "早", now - 7200000, 1, 0);
		SmsProvider.addSms(app, ZS, "晚上一起吃饭吗？", now - 3600000, 1, 0);
		SmsProvider.addSms(app, "10086", "话费余额", now - 90000000, 1, 1);
		SmsProvider.addSms(app, "10010", "好的", now - 600000, 2, 1);
		// A fresh main activity loads the list again from the provider.
		launch();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.kong).getVisibility());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("10010|好的|" + Tools.getsmsTime(app, now - 600000) + "|", row(0));
		assertEquals("张三|晚上一起吃饭吗？|" + Tools.getsmsTime(app, now - 3600000) + "|new", row(1));
		assertEquals("10086|话费余额|" + Tools.getsmsTime(app, now - 90000000) + "|", row(2));
	}

	/**
	 * As the default SMS app, opening a thread marks its messages read, removes the row's new mark
	 * and clears the notification posted for the delivered message.
	 */
	@Test
	public void tapOpensThreadMarksReadClearsNotification() throws Exception {
		ShadowSms.setDefaultSmsPackage(app.getPackageName());
		notice();
		SmsProvider.addSms(app, ZS, "在", now - 3600000, 2, 1);
		launch();
		deliver("+8613800138000", "在吗");
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		SMSInfomation screen = tap(0);
		// Bubbles run oldest first: the sent message from an hour ago, then the one just
		// delivered.
		assertEquals("me:在 he:在吗", bubbles(screen));
		assertEquals("1;1;", sms("read", "address = ?", ZS));
		assertTrue(row(0).endsWith("|"));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertNull(Switchno.number);
	}

	/**
	 * Position 1 is 10086, whose message is older than the contact's. Menu item 0 opens the
	 * thread, item 1 starts a contact insert with the number in the phone extra, and item 2
	 * deletes the thread after the dialog's positive button. The delete only takes effect once
	 * this app is the default SMS package.
	 */
	@Test
	public void longPressOpensSavesContactOrDeletesThatThread() throws Exception {
		SmsProvider.addSms(app, ZS, "在吗", now - 3600000, 1, 0);
		SmsProvider.addSms(app, "10086", "话费余额", now - 7200000, 1, 1);
		launch();
		longPress(1, 0);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(SMSInfomation.class.getName(), open.getComponent().getClassName());
		assertEquals("10086", open.getStringExtra("phoneNumber"));
		longPress(1, 1);
		Intent insert = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("10086", insert.getStringExtra("phone"));
		ShadowSms.setDefaultSmsPackage("com.android.mms"); // the provider ignores the delete
		longPress(1, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		ShadowSms.setDefaultSmsPackage(app.getPackageName());
		longPress(1, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Only the contact's message is left, so the delete removed that one thread alone.
		assertEquals(ZS + ";", sms("address", null));
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(row(0).startsWith("张三|在吗|"));
	}

	/**
	 * An empty input raises a toast and sends nothing. A real send goes to the thread's address,
	 * is stored as type 2 and read, shows as the newest bubble, empties the input and moves the
	 * thread to the top of the list. The sent and delivery results are then fired to check what
	 * the app logs for each.
	 */
	@Test
	public void sendRefusesEmptyTextStoresAndLogsSent() throws Exception {
		SmsProvider.addSms(app, ZS, "在吗", now - 3600000, 1, 1);
		launch();
		SMSInfomation screen = tap(0);
		screen.findViewById(R.id.send).performClick();
		assertEquals("请输入信息", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		((EditText) screen.findViewById(R.id.sendcontent)).setText("马上到");
		screen.findViewById(R.id.send).performClick();
		idle();
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault())
				.getLastSentTextMessageParams();
		assertEquals(ZS + "|马上到", sent.getDestinationAddress() + "|" + sent.getText());
		// The projection is an SQL concatenation, so each row comes back as one body|type|read
		// string, in _id order.
		assertEquals("在吗|1|1;马上到|2|1;", sms("body||'|'||type||'|'||read", "address = ?", ZS));
		assertEquals("he:在吗 me:马上到", bubbles(screen));
		assertEquals("", ((TextView) screen.findViewById(R.id.sendcontent)).getText().toString());
		assertTrue(row(0).startsWith("张三|马上到|"));
		// result() checks that each pending intent carries the expected action and address, then
		// sends it with the given result code, as the radio would report it.
		result(sent.getSentIntent(), "SMS_SEND_ACTIOIN", Activity.RESULT_OK);
		result(sent.getDeliveryIntent(), "SMS_DELIVERED_ACTION", SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		List<String> logs = new ArrayList<String>();
		// Any '-' is removed from the logged messages before comparing.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lmn")) {
			logs.add(item.msg.replace("-", ""));
		}
		assertEquals("[" + ZS + "发送短信成功, " + ZS + "对方接受失败]", logs.toString());
	}

	/**
	 * SMS_DELIVER and SMS_RECEIVED both arrive for the same two-part message, yet exactly one row
	 * is stored. In that row the parts are joined, the +86 prefix is dropped, and the message is
	 * unread, of type 1 and dated by the PDU's timestamp.
	 */
	@Test
	public void incomingMultipartStoredOnceUnreadAndNotified() throws Exception {
		ShadowSms.setDefaultSmsPackage(app.getPackageName());
		notice();
		// In an ordered broadcast, a receiver at priority -1 runs after default-priority ones, so
		// it receives nothing only if an earlier receiver aborts SMS_RECEIVED.
		final List<Intent> lower = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter(Intents.SMS_RECEIVED_ACTION);
		filter.setPriority(-1);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				lower.add(intent);
			}
		}, filter);
		launch();
		Object[] pdus = pdus("+8618605711111", "第一段，", "第二段");
		broadcast(Intents.SMS_DELIVER_ACTION, pdus);
		broadcast(Intents.SMS_RECEIVED_ACTION, pdus);
		assertEquals("18605711111|第一段，第二段|0|1|" + (now - 60000) + ";",
				sms("address||'|'||body||'|'||read||'|'||type||'|'||date", null));
		assertTrue(row(0).startsWith("18605711111|第一段，第二段|"));
		assertTrue(row(0).endsWith("|new"));
		android.app.Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("18605711111|第一段，第二段", shadowOf(n).getContentTitle() + "|" + shadowOf(n).getContentText());
		assertTrue(lower.isEmpty());
		// with another default app, which stores the SMS, MessageReceiver refreshes the list
		ShadowSms.setDefaultSmsPackage("com.android.mms");
		SmsProvider.addSms(app, "10086", "话费余额", now, 1, 0);
		broadcast(Intents.SMS_RECEIVED_ACTION, pdus("10086", "话费余额"));
		// split drops the trailing empty piece, e.g. "1;2;" gives 2, so the broadcast added no row
		// of its own.
		assertEquals(2, sms("_id", null).split(";").length);
		assertTrue(row(0).startsWith("10086|话费余额|"));
	}

	/**
	 * Clicking the notification opens the sender's thread, marks the message read and shows it as
	 * a received bubble.
	 */
	@Test
	public void notificationClickOpensThreadAndMarksRead() throws Exception {
		notice();
		launch();
		deliver("+8613800138000", "在吗");
		// Firing the content intent acts as a tap on the notification; the activity it starts is
		// only recorded, so it is built by hand below.
		shadowOf(notifications()).getAllNotifications().get(0).contentIntent.send();
		idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(SMSInfomation.class.getName(), open.getComponent().getClassName());
		assertEquals(ZS, open.getStringExtra("phoneNumber"));
		assertEquals("1;", sms("read", "address = ?", ZS));
		assertTrue(row(0).endsWith("|"));
		assertEquals("he:在吗", bubbles(Robolectric.buildActivity(SMSInfomation.class, open).setup().get()));
	}

	@Test
	public void bannerNamesOtherDefaultAppUntilThisBecomesDefault() throws Exception {
		PackageInfo mms = new PackageInfo();
		mms.packageName = "com.android.mms";
		mms.applicationInfo = new ApplicationInfo();
		mms.applicationInfo.packageName = mms.packageName;
		mms.applicationInfo.nonLocalizedLabel = "信息";
		shadowOf(app.getPackageManager()).installPackage(mms);
		ShadowSms.setDefaultSmsPackage(mms.packageName);
		Activity main = launch();
		View banner = page.findViewById(R.id.sms_down);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("“信息”是您的短信应用", ((TextView) page.findViewById(R.id.smspackage)).getText().toString());
		banner.performClick();
		Intent change = shadowOf(app).getNextStartedActivity();
		assertEquals(Intents.ACTION_CHANGE_DEFAULT, change.getAction());
		assertEquals(app.getPackageName(), change.getStringExtra(Intents.EXTRA_PACKAGE_NAME));
		ShadowSms.setDefaultSmsPackage(app.getPackageName());
		// Pausing and resuming through Instrumentation runs the activity's lifecycle callbacks;
		// once this app is the default, the banner is expected to be gone after onResume.
		Instrumentation back = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		back.callActivityOnPause(main);
		back.callActivityOnResume(main);
		idle();
		assertEquals(View.GONE, page.findViewById(R.id.sms_down).getVisibility());

		// left before this app became the default: the check stops with the screen
		ShadowSms.setDefaultSmsPackage(mms.packageName);
		main = launch();
		app.getMessageHandler().sendEmptyMessage(1); // the reload after a chat message, whose banner polls
		idle();
		page.findViewById(R.id.sms_down).performClick();
		back.callActivityOnDestroy(main);
		ShadowSms.setDefaultSmsPackage(app.getPackageName());
		// idleFor advances the main looper's clock by three seconds, running delayed tasks posted
		// before the screen was destroyed; this part has no assertion, so it fails only if such a
		// task throws.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/**
	 * With another app as default, opening a thread leaves its message unread and the row marked
	 * new. A message delivered while that thread is open is stored read and shown at once.
	 */
	@Test
	public void readOnlyWhereTheAppMayWriteOrTheThreadIsOpen() throws Exception {
		ShadowSms.setDefaultSmsPackage("com.android.mms");
		SmsProvider.addSms(app, ZS, "在吗", now - 3600000, 1, 0);
		launch();
		SMSInfomation screen = tap(0);
		assertEquals("0;", sms("read", "address = ?", ZS));
		assertTrue(row(0).endsWith("|new"));
		deliver("+8613800138000", "快来");
		assertEquals("0;1;", sms("read", "address = ?", ZS));
		assertEquals("he:在吗 he:快来", bubbles(screen));
	}

	/**
	 * Builds the main activity through Start.launch, then points page at the view of pager item 1,
	 * the messages page, and list at its ListView; tests call it again after seeding so that a
	 * fresh list is loaded.
	 */
	private Activity launch() throws Exception {
		Activity main = Start.launch(app);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
		list = (ListView) page.findViewById(R.id.list);
		return main;
	}

	/**
	 * Stores isNotice = true in the app's tmp preferences; the tests that expect a notification
	 * call it before any message arrives.
	 */
	private void notice() {
		app.getSharedPreferences("tmp", Context.MODE_PRIVATE).edit().putBoolean("isNotice", true).commit();
	}

	private void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Robolectric only records the started activity, so the thread screen is built from that
	 * intent and taken through setup to the resumed state.
	 */
	private SMSInfomation tap(int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(SMSInfomation.class, open).setup().get();
	}

	/**
	 * Calls the long-click listener directly, which is expected to show an item dialog, then
	 * clicks entry item of the latest dialog.
	 */
	private void longPress(int position, int item) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
				position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private void deliver(String from, String... parts) {
		broadcast(Intents.SMS_DELIVER_ACTION, pdus(from, parts));
	}

	/** One SMS-DELIVER PDU per part, sent a minute ago, after an empty service centre address. */
	private Object[] pdus(String from, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, from, parts[i],
					now - 60000).encodedMessage;
			pdus[i] = new byte[tpdu.length + 1];
			// The new array is zero-filled, so byte 0 is the zero length octet ahead of the copied
			// TPDU.
			System.arraycopy(tpdu, 0, pdus[i], 1, tpdu.length);
		}
		return pdus;
	}

	/** Ordered, as Android sends it. */
	private void broadcast(String action, Object[] pdus) {
		// The pdus extra uses format 3gpp, the GSM encoding getDeliverPdu produces; idling lets
		// every receiver run before the test goes on.
		app.sendOrderedBroadcast(new Intent(action).putExtra("pdus", pdus).putExtra("format", "3gpp"), null);
		idle();
	}

	private void result(PendingIntent pi, String action, int code) throws Exception {
		assertEquals(action, shadowOf(pi).getSavedIntent().getAction());
		assertEquals(ZS, shadowOf(pi).getSavedIntent().getStringExtra("destinationAddress"));
		pi.send(app, code, null);
		idle();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String sms(String column, String where, String... args) {
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] { column }, where, args,
				"_id");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(0)).append(';');
		}
		c.close();
		return sb.toString();
	}

	/** Thread row: name|content|time|new (the unread mark shown). */
	private String row(int i) {
		View v = list.getAdapter().getView(i, null, list);
		return text(v, R.id.name) + "|" + text(v, R.id.content) + "|" + text(v, R.id.time) + "|"
				+ (v.findViewById(R.id.read_bo).getVisibility() == View.VISIBLE ? "new" : "");
	}

	/** The conversation's bubbles: he:TEXT for received, me:TEXT for sent. */
	private String bubbles(Activity screen) {
		ListView lv = (ListView) screen.findViewById(R.id.list);
		// The conversation list is wrapped with header or footer views, so the inner adapter is
		// read to get only the message rows.
		Adapter adapter = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, lv);
			// A row counts as sent when its layout_mbj part is visible.
			boolean me = v.findViewById(R.id.layout_mbj).getVisibility() == View.VISIBLE;
			sb.append(i > 0 ? " " : "").append(me ? "me:" + text(v, R.id.me_text) : "he:" + text(v, R.id.messagedetail_row_text));
		}
		return sb.toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
