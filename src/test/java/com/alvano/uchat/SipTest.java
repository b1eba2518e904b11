/*
 * Robolectric tests of SIP calls and chat, run through the NgnEngine. NgnNetwork injects the far
 * end's events: incoming calls and messages, ringing, answer, decline, hang-up and timeout. setUp
 * clears static state in UchatService, the call and chat screens and Switchno, and stops the
 * engine. It then seeds the phone and launches the main screen through Start. Tests build screens
 * with Robolectric and run posted work with idle(). later() moves the clock forward so timers
 * fire. Results are checked in the call log, the SMS provider, the app database, the notifications
 * and the tab lists.
 */
package com.alvano.uchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.bean.MessageBean;
import com.alvano.uchat.bean.RecentContactBean;
import com.alvano.uchat.db.DBOperatorService;
import com.alvano.uchat.db.UchatDbOpenHelper;
import com.alvano.uchat.service.UchatService;
import com.alvano.uchat.view.Answerphone;
import com.alvano.uchat.view.Callphone;
import com.alvano.uchat.view.MessageBoxList;
import com.alvano.uchat.view.SMSInfomation;
import com.alvano.uchat.view.ui.Switchno;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.NgnNetwork;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession.InviteState;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class SipTest {
	/**
	 * Start.samplePhone seeds this number as the contact "Bob", whose location shows as 广东深圳 中国移动.
	 */
	private static final String BOB = "13907551234";
	private static final Uri CALLS = Uri.parse("content://call_log/calls");
	private UchatApp app;
	private FragmentActivity main;

	@Before
	public void setUp() throws Exception {
		// These statics live as long as the JVM does. Clearing them stops a session or an "active"
		// flag from one test from leaking into the next.
		UchatService.mAVSession = null;
		UchatService.isTrue = false;
		UchatService.imSession = null;
		SMSInfomation.active = false;
		MessageBoxList.date = 0;
		MessageBoxList.active = false;
		Callphone.instance = null;
		Answerphone.instance = null;
		Switchno.number = null;
		NgnEngine.getInstance().stop();
		app = (UchatApp) RuntimeEnvironment.getApplication();
		AndroidHost.install(app);
		Start.samplePhone(app);
		main = (FragmentActivity) Start.launch(app);
	}

	@Test
	public void serviceStartsFromLauncherBootAndWatchdogAndAgainWhenDestroyed() throws Exception {
		NgnEngine engine = NgnEngine.getInstance();
		// Launching the app is enough to start the engine and register it under the seeded
		// identity.
		assertTrue(engine.isStarted() && engine.getSipService().isRegistered());
		assertEquals("sip:13800000001@sip.voicechat.example:5060",
				engine.getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPU, null));

		// Android delivers it to the receivers the manifest declares for it
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertServiceStarted();

		ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, UchatService.class);
		am.setServices(Collections.singletonList(running));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		// While ActivityManager reports UchatService as running, the tick starts nothing. The next
		// tick, with an empty list, starts it.
		assertNull(shadowOf(app).getNextStartedService());
		am.setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		assertServiceStarted();

		ServiceController<UchatService> service = Robolectric.buildService(UchatService.class).create().startCommand(0, 1);
		// Destroying the service stops the engine and asks for the service to be started again.
		service.destroy();
		assertFalse(engine.isStarted());
		assertServiceStarted();
	}

	@Test
	public void outgoingCallFromTheDialTabIsLogged() {
		View dial = page(0);
		int[] keys = { R.id.dialNum0, R.id.dialNum1, R.id.dialNum2, R.id.dialNum3, R.id.dialNum4, R.id.dialNum5,
				R.id.dialNum6, R.id.dialNum7, R.id.dialNum8, R.id.dialNum9 };
		for (char c : BOB.toCharArray()) {
			// Each digit selects its key by c - '0', so '7' clicks dialNum7.
			dial.findViewById(keys[c - '0']).performClick();
		}
		dial.findViewById(R.id.dialx).performClick();
		dial.findViewById(R.id.dialj).performClick();
		assertEquals(BOB + "*#", ((EditText) dial.findViewById(R.id.num_input)).getText().toString());
		// The two deletes remove "#" and "*", which leaves just BOB to call.
		dial.findViewById(R.id.del).performClick();
		dial.findViewById(R.id.del).performClick();
		dial.findViewById(R.id.phone_call).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("Bob", request.intent.getStringExtra("name"));
		// shown() makes the chronometer tick, so the 65 seconds passed later show as "01:05".
		Callphone call = shown(Robolectric.buildActivity(Callphone.class, request.intent).setup().get());
		idle();
		NgnAVSession session = UchatService.mAVSession;
		assertEquals("sip:" + BOB + "@sip.voicechat.example:5060", session.getToUri());

		NgnNetwork.remoteRinging(session);
		idle();
		assertTrue(NgnEngine.getInstance().getSoundService().isRingBackTonePlaying());
		NgnNetwork.remoteAnswer(session);
		idle();
		assertFalse(NgnEngine.getInstance().getSoundService().isRingBackTonePlaying());
		later(65);
		assertEquals("01:05", ((TextView) call.findViewById(R.id.chronometer)).getText().toString());

		call.findViewById(R.id.call_over).performClick();
		idle();
		assertEquals(InviteState.TERMINATED, session.getState());
		assertTrue(call.isFinishing());
		// Robolectric does not hand the finished screen's result back on its own. Passing it on is
		// what lets the main screen log the call, shown as "呼出65秒".
		shadowOf(main).receiveResult(request.intent, shadowOf(call).getResultCode(), shadowOf(call).getResultIntent());
		idle();
		assertEquals("呼出65秒", logRow(0));
		assertEquals(3, ((ListView) page(0).findViewById(R.id.call_log_list)).getCount());
	}

	@Test
	public void incomingCallAnswered() {
		// The incoming call rings and starts Answerphone, which looks up the caller's name, number
		// and location.
		NgnAVSession session = NgnNetwork.incomingCall(BOB);
		idle();
		assertTrue(NgnEngine.getInstance().getSoundService().isRingTonePlaying());
		Answerphone answer = Robolectric.buildActivity(Answerphone.class, next(Answerphone.class)).setup().get();
		assertEquals("Bob", text(answer, R.id.bar_title));
		assertEquals(BOB, text(answer, R.id.tel));
		assertEquals("广东深圳 中国移动", text(answer, R.id.Attribution));

		answer.findViewById(R.id.answer_phone).performClick();
		Intent callIntent = next(Callphone.class);
		// "1" marks a call being answered, unlike the "2" used when dialing out.
		assertEquals("1", callIntent.getStringExtra("call"));
		Callphone call = Robolectric.buildActivity(Callphone.class, callIntent).setup().get();
		idle();
		assertEquals(InviteState.INCALL, session.getState());
		assertFalse(NgnEngine.getInstance().getSoundService().isRingTonePlaying());
		assertFalse(call.isFinishing());
		assertEquals("Bob", text(call, R.id.name));
	}

	@Test
	public void incomingCallRejectedMissedOrEndedByCaller() {
		NgnNetwork.incomingCall("13312345678");
		idle();
		ActivityController<Answerphone> answer = Robolectric.buildActivity(Answerphone.class, next(Answerphone.class)).setup();
		assertEquals("13312345678", text(answer.get(), R.id.bar_title));
		// Rejecting a caller with no contact logs the number as the name, with type 1 and a
		// duration shown as "呼入0秒".
		answer.get().findViewById(R.id.pass_call).performClick();
		idle();
		answer.pause().stop().destroy();
		idle();
		assertEquals("13312345678|13312345678|1", lastCall());
		assertEquals("呼入0秒", logRow(0));

		NgnNetwork.incomingCall(BOB);
		idle();
		answer = Robolectric.buildActivity(Answerphone.class, next(Answerphone.class)).setup();
		shown(answer.get());
		// Unanswered for 31 seconds, the screen has closed itself and the ringtone has stopped.
		// The call is logged as missed (type 3) and shown as "响铃31秒".
		later(31);
		assertTrue(answer.get().isFinishing());
		assertFalse(NgnEngine.getInstance().getSoundService().isRingTonePlaying());
		answer.pause().stop().destroy();
		idle();
		assertEquals(BOB + "|Bob|3", lastCall());
		assertEquals("响铃31秒", logRow(0));

		NgnAVSession session = NgnNetwork.incomingCall(BOB);
		idle();
		answer = Robolectric.buildActivity(Answerphone.class, next(Answerphone.class)).setup();
		// A hang-up by the caller closes the screen, stops the vibration, logs a missed call and
		// clears the shared session.
		NgnNetwork.remoteHangUp(session);
		idle();
		assertTrue(answer.get().isFinishing());
		assertFalse(shadowOf(Answerphone.vibrator).isVibrating());
		answer.pause().stop().destroy();
		idle();
		assertEquals(BOB + "|Bob|3", lastCall());
		assertNull(UchatService.mAVSession);

		NgnNetwork.incomingCall(BOB);
		idle();
		answer = Robolectric.buildActivity(Answerphone.class, next(Answerphone.class)).setup();
		assertTrue(shadowOf(Answerphone.vibrator).isVibrating());
		// Leaving with the back key while the phone rings has to stop the vibrator once the screen
		// is destroyed.
		answer.get().onBackPressed(); // left by the back key while it rings
		answer.pause().stop().destroy();
		assertFalse(shadowOf(Answerphone.vibrator).isVibrating());
	}

	@Test
	public void outgoingCallEndsAsTheFarEndDoes() {
		// Ending by the far end's hang-up or decline closes the screen and logs an outgoing call
		// (type 2) under the spaced number 138 0013 8000. A request timeout closes the screen too,
		// but logs nothing and clears the session.
		Callphone call = dial("13800138000");
		NgnNetwork.remoteAnswer(UchatService.mAVSession);
		idle();
		NgnNetwork.remoteHangUp(UchatService.mAVSession);
		idle();
		assertTrue(call.isFinishing());
		assertEquals("138 0013 8000|138 0013 8000|2", lastCall());

		call = dial("13800138000");
		NgnNetwork.remoteDecline(UchatService.mAVSession);
		idle();
		assertTrue(call.isFinishing());
		assertEquals("138 0013 8000|张三|2", lastCall());

		int calls = callCount();
		call = dial(BOB);
		NgnNetwork.requestTimeout(UchatService.mAVSession);
		idle();
		assertTrue(call.isFinishing());
		assertEquals(calls, callCount());
		assertNull(UchatService.mAVSession);
	}

	@Test
	public void chatSendsThroughTheService() {
		MessageBoxList chat = chat(BOB);
		chat.findViewById(R.id.send).performClick();
		// An empty message is refused with a toast before any session is opened.
		assertEquals("请输入信息", ShadowToast.getTextOfLatestToast());
		ListView sms = (ListView) page(1).findViewById(R.id.list);
		Adapter before = sms.getAdapter();

		((EditText) chat.findViewById(R.id.sendcontent)).setText("你好");
		chat.findViewById(R.id.send).performClick();
		// Sending opens an IM session to Bob's SIP URI and stores the message as type "2". The
		// message is added to the chat list and to the recent-contact row, and the SMS tab gets a
		// new adapter.
		idle();
		assertEquals("sip:" + BOB + "@sip.voicechat.example:5060", UchatService.imSession.getToUri());
		List<MessageBean> stored = new DBOperatorService(app).getMessageList(BOB);
		assertEquals("2", stored.get(stored.size() - 1).getType());
		assertEquals("你好", stored.get(stored.size() - 1).getText());
		ListView list = (ListView) chat.findViewById(R.id.list);
		assertEquals("你好", ((MessageBean) list.getAdapter().getItem(list.getCount() - 1)).getText());
		assertEquals("你好", recentContent(BOB));
		assertTrue(before != sms.getAdapter());

		list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.layout_mbj).performLongClick();
		// Item 1 of the long-press menu on the message bubble copies its text to the clipboard.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("你好", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void timeLabelShowsOnlyAfterA50sGap() {
		ActivityController<MessageBoxList> chat = Robolectric.buildActivity(MessageBoxList.class,
				new Intent(app, MessageBoxList.class).putExtra("number", BOB)).setup();
		// -1 restarts the screen before the send. Any other value sets the previous send time to
		// that many milliseconds ago. The labels come out as 1, then 0 for 45s, then 1 for 55s,
		// then 1 after the restart, so a label shows only after a gap of more than 50 seconds.
		long[] ago = { -1, 45000, 55000, -1 };
		for (long ms : ago) {
			if (ms < 0) {
				chat.pause().stop().restart().resume();
			} else {
				MessageBoxList.date = System.currentTimeMillis() - ms;
			}
			((EditText) chat.get().findViewById(R.id.sendcontent)).setText("m" + ms);
			chat.get().findViewById(R.id.send).performClick();
			idle();
		}
		ListView list = (ListView) chat.get().findViewById(R.id.list);
		StringBuilder shown = new StringBuilder();
		// Position 0 is a header row, so the messages start at 1.
		for (int i = 1; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.append(row.findViewById(R.id.tv_sendtime).getVisibility() == View.VISIBLE ? "1" : "0");
		}
		assertEquals("1011", shown.toString());
	}

	@Test
	public void pullLoadsTenOlderMessagesEachTime() throws Exception {
		DBOperatorService db = new DBOperatorService(app);
		for (int i = 1; i <= 32; i++) {
			db.saveMessage(new MessageBean("" + i, BOB, "" + i, "m" + i, "1", "1", "0", R.layout.list_say_he_item));
		}
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		final ListView list = (ListView) chat(BOB).findViewById(R.id.list);
		// The chat opens with the newest 15 of the 32 messages, m18 to m32, after a header row.
		assertEquals("m18", ((MessageBean) list.getItemAtPosition(1)).getText());
		String[] pulls = { "25 m8 10", "32 m1 0" };
		for (String expected : pulls) {
			list.setSelection(0);
			idle();
			// A drag from y 10 to 600 while row 0 is selected is a pull, and each pull loads up to
			// 10 older messages. The first pull gives 15 + 10 = 25 messages from m8, and the
			// second gives the remaining 7, 32 from m1.
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 600, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 600, 0));
			final int n = Integer.parseInt(expected.split(" ")[0]);
			assertTrue(AndroidHost.waitFor(() -> list.getCount() == n + 1, 5000));
			assertEquals(expected, n + " " + ((MessageBean) list.getItemAtPosition(1)).getText() + " "
					+ list.getFirstVisiblePosition());
		}
	}

	@Test
	public void incomingMessageIsStoredAsSmsAndReloadsItsOpenThread() throws Exception {
		// a second start of the running service, and a chat open under a contact's spaced number
		app.startService(new Intent(app, UchatService.class));
		AndroidHost.runStartedServices(app);
		// The chat is opened under Bob's spaced number. The first thread on the SMS tab is then
		// opened as an SMSInfomation screen.
		chat("139 0755 1234");
		ListView threads = (ListView) page(1).findViewById(R.id.list);
		shadowOf(threads).performItemClick(0);
		SMSInfomation thread = Robolectric.buildActivity(SMSInfomation.class, next(SMSInfomation.class)).setup().get();
		ListView talk = (ListView) thread.findViewById(R.id.list);
		int rows = talk.getCount();
		// A message from the open thread's number adds one row to it. A message from another
		// number leaves the thread as it is.
		NgnNetwork.incomingMessage(BOB, "在吗");
		idle();
		assertEquals(rows + 1, talk.getCount());
		assertEquals("在吗", ((MessageBean) talk.getItemAtPosition(rows)).getText());
		NgnNetwork.incomingMessage("18605711111", "晚点到");
		idle();
		assertEquals(rows + 1, talk.getCount());
		// Both messages are stored as received SMS (type 1). Only the one for the open thread is
		// marked read. The other raises a notification titled with the sender's name and leads the
		// SMS tab.
		assertEquals("在吗|1,晚点到|0", sms("type = 1 and date > " + (System.currentTimeMillis() - 60000)));
		assertEquals("李四", shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0)).getContentTitle().toString());
		assertEquals("晚点到", ((RecentContactBean) threads.getAdapter().getItem(0)).getContent());

		for (int i = 0; i < threads.getAdapter().getCount(); i++) {
			String id = ((RecentContactBean) threads.getAdapter().getItem(i)).getThread_id();
			app.getContentResolver().delete(Uri.parse("content://sms/conversations/" + id), null, null);
		}
		// After all conversations are deleted and the handler runs message 1, the tab shows its
		// empty view. The next incoming message brings the list back.
		app.getMessageHandler().sendEmptyMessage(1);
		idle();
		View kong = page(1).findViewById(R.id.kong);
		assertEquals(View.VISIBLE, kong.getVisibility());
		NgnNetwork.incomingMessage(BOB, "到了");
		idle();
		assertEquals(View.VISIBLE, threads.getVisibility());
		assertEquals(View.INVISIBLE, kong.getVisibility());
		assertEquals("到了", ((RecentContactBean) threads.getAdapter().getItem(0)).getContent());
	}

	private String sms(String where) {
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] { "body", "read" }, where, null, "_id");
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			// Rows are returned in _id order as "body|read", separated by commas.
			s.append(s.length() > 0 ? "," : "").append(c.getString(0)).append('|').append(c.getInt(1));
		}
		c.close();
		return s.toString();
	}

	private Callphone dial(String number) {
		Intent i = new Intent(app, Callphone.class).putExtra("number", number).putExtra("call", "2");
		Callphone call = Robolectric.buildActivity(Callphone.class, i).setup().get();
		idle();
		return call;
	}

	private MessageBoxList chat(String number) {
		Intent i = new Intent(app, MessageBoxList.class).putExtra("number", number);
		return Robolectric.buildActivity(MessageBoxList.class, i).setup().get();
	}

	private String recentContent(String number) {
		SQLiteDatabase db = new UchatDbOpenHelper(app).getReadableDatabase();
		Cursor c = db.rawQuery("select content from recentcontact where number = ?", new String[] { number });
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	private View page(int i) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
	}

	private String logRow(int i) {
		ListView log = (ListView) page(0).findViewById(R.id.call_log_list);
		return ((TextView) log.getAdapter().getView(i, null, log).findViewById(R.id.duration)).getText().toString();
	}

	private String lastCall() {
		// Only the newest call-log row is returned, as "number|name|type".
		Cursor c = app.getContentResolver().query(CALLS, new String[] { "number", "name", "type" }, null, null, "_id desc");
		c.moveToFirst();
		String s = c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2);
		c.close();
		return s;
	}

	private int callCount() {
		Cursor c = app.getContentResolver().query(CALLS, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private Intent next(Class<? extends Activity> cls) {
		// This takes the next started activity and asserts its class, so activities have to be
		// read in the order they were started.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private void assertServiceStarted() {
		// Idling first lets the broadcast or callback that asks for the service run before the
		// check.
		idle();
		assertEquals(UchatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Robolectric leaves windows hidden: shows the screen's chronometer, as its window would, so it ticks. */
	private static <T extends Activity> T shown(T screen) {
		screen.findViewById(R.id.chronometer).dispatchWindowVisibilityChanged(View.VISIBLE);
		return screen;
	}

	private static void later(int seconds) {
		// Moving the clock forward and then idling runs every delayed message that is due by the
		// new time, such as the chronometer ticks or a ring timeout.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
