/*
 * Robolectric tests of the contacts tab of MainActivity and of the screens it opens, such as
 * UchatContact and Contactinfo. Each test seeds the contacts provider, the call log, the app
 * database or the sync server, then calls launch(). launch() builds MainActivity, runs the
 * services it started, and picks the list on the third pager page. Rows are read back from the
 * adapters as "name number" strings. Started activities are taken one at a time from the
 * application shadow, and long-press menus from the latest AlertDialog. Each test begins from a
 * reset sync server and a cleared ContactFragment.isRead flag.
 */
package com.alvano.uchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.bean.ContactBean;
import com.alvano.uchat.db.DBOperatorService;
import com.alvano.uchat.uitl.Tools;
import com.alvano.uchat.view.Callphone;
import com.alvano.uchat.view.ContactFragment;
import com.alvano.uchat.view.Contactinfo;
import com.alvano.uchat.view.MainActivity;
import com.alvano.uchat.view.MessageBoxList;
import com.alvano.uchat.view.SMSInfomation;
import com.alvano.uchat.view.UchatContact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.AndroidHost;
import standin.CallLogProvider;
import standin.ContactsProvider;
import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private UchatApp app;
	private ActivityController<MainActivity> main;
	/**
	 * The contacts page view. launch() sets it, and tests use it to find the empty-phone panel and
	 * the fast scroller.
	 */
	private View tab;
	/**
	 * This is taken once per test, so the call-log entries and the dates expected from
	 * Tools.getDate use the same instant.
	 */
	private final long now = System.currentTimeMillis();

	@Before
	public void setUp() throws Exception {
		app = (UchatApp) RuntimeEnvironment.getApplication();
		AndroidHost.install(app);
		SyncServer.reset();
		// The flag is static and would otherwise carry over from an earlier test in the same JVM.
		ContactFragment.isRead = false;
	}

	@Test
	public void contactsTabListsEachContactOnceSortedWithAppUsersAndLetterBar() throws Exception {
		ContactsProvider.addContact(app, "张三", "138 0013 8000", "13901234567");
		ContactsProvider.addContact(app, "Bob", "13907551234");
		ContactsProvider.addContact(app, "Bob", "13907559999");
		ContactsProvider.addContact(app, "李四", "18605711111");
		new DBOperatorService(app).saveNumberjson("13907551234");
		ListView list = contacts(3);
		assertEquals(Arrays.asList("Bob 13907551234", "李四 18605711111", "张三 138 0013 8000"), rows(list));
		assertEquals(Color.BLUE, nameColor(list, 1));
		assertEquals(Color.BLACK, nameColor(list, 2));
		View bar = tab.findViewById(R.id.fast_scroller);
		// The bar is split into 27 equal bands with one band before A. The y value height*12.5/27
		// falls in the middle of band 12, which is "L". The selected row 2 is 李四, because the
		// header row takes position 0.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 12.5f / 27, 0));
		assertEquals("L", ((TextView) tab.findViewById(R.id.fast_position)).getText().toString());
		assertEquals(2, list.getSelectedItemPosition());
	}

	/**
	 * While the phone has no contacts, the panel replaces the list. Its button asks the system to
	 * insert a contact.
	 */
	@Test
	public void emptyPhoneOffersNewContactThenT9ServiceLoadsAndSyncsIt() throws Exception {
		SyncServer.register("13800138000");
		ListView list = launch();
		View panel = tab.findViewById(R.id.contact_new);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());
		tab.findViewById(R.id.contact_button).performClick();
		Intent insert = next();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(Contacts.CONTENT_URI, insert.getData());
		ContactsProvider.addContact(app, "张三", "138 0013 8000");
		// The pause/resume cycle and the run of started services follow the return from the
		// contacts app. They load the new contact's number, with its spaces stripped, into the
		// number table.
		main.pause().resume();
		AndroidHost.runStartedServices(app);
		assertEquals(Arrays.asList("13800138000"), new DBOperatorService(app).getNumberBeanList());
		// Sync happens off the main thread, so this polls for up to 5 seconds until the number is
		// marked as an app user and the list has an adapter.
		assertTrue(AndroidHost.waitFor(() -> !appUsers().isEmpty() && list.getAdapter() != null, 5000));
		assertEquals(Arrays.asList("13800138000"), appUsers());
		assertEquals(Arrays.asList("张三 138 0013 8000"), rows(list));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	/**
	 * Bob and 王五 share 13907551234, and 18605711111 is already an app user. After sync each number
	 * is stored once, and a later launch adds only the newly registered 13800138000.
	 */
	@Test
	public void syncSavesEachReportedNumberOnce() throws Exception {
		ContactsProvider.addContact(app, "Bob", "13907551234");
		ContactsProvider.addContact(app, "王五", "13907551234");
		ContactsProvider.addContact(app, "李四", "18605711111");
		ContactsProvider.addContact(app, "张三", "138 0013 8000");
		new DBOperatorService(app).saveNumberjson("18605711111");
		SyncServer.register("13907551234", "18605711111");
		launch();
		// The wait is for more than one user because 18605711111 was saved before the sync ran.
		assertTrue(AndroidHost.waitFor(() -> appUsers().size() > 1, 5000));
		assertEquals(Arrays.asList("13907551234", "18605711111"), appUsers());
		SyncServer.register("13800138000");
		launch();
		assertTrue(AndroidHost.waitFor(() -> appUsers().size() > 2, 5000));
		assertEquals(Arrays.asList("13800138000", "13907551234", "18605711111"), appUsers());
	}

	/**
	 * Each of the two launches against an HTTP 500 answer logs one "onFail" error under the tag
	 * "CommunityFragment". Once the server is stopped, the launch logs one "CCOnClickListener:"
	 * error. No app user is saved in either case.
	 */
	@Test
	public void syncFailureOrUnreachableServerIsLoggedAndChangesNothing() throws Exception {
		ContactsProvider.addContact(app, "Bob", "13907551234");
		SyncServer.register("13907551234");
		SyncServer.answerWith(500);
		launch();
		launch();
		assertTrue(AndroidHost.waitFor(() -> errors("onFail") == 2, 5000));
		SyncServer.stop();
		launch();
		assertTrue(AndroidHost.waitFor(() -> errors("CCOnClickListener:") == 1, 5000));
		assertTrue(appUsers().isEmpty());
	}

	/**
	 * The long-press menu items are 0 call, 1 text, 2 view and 3 delete. Row 1 is Bob, the first
	 * row after the header.
	 */
	@Test
	public void longPressCallsTextsViewsAndDeletesContact() throws Exception {
		long bob = ContactsProvider.addContact(app, "Bob", "13907551234");
		ContactsProvider.addContact(app, "张三", "138 0013 8000");
		ListView list = contacts(2);
		Intent call = longPress(list, 1, 0);
		assertCall(call, "13907551234");
		assertEquals("Bob", call.getStringExtra("name"));
		Intent sms = longPress(list, 1, 1);
		assertEquals(SMSInfomation.class.getName(), sms.getComponent().getClassName());
		assertEquals("13907551234", sms.getStringExtra("phoneNumber"));
		assertView(longPress(list, 1, 2), bob);
		assertDeleted(list, 1, bob);
		assertEquals(Arrays.asList("张三 138 0013 8000"), rows(list));
	}

	/**
	 * Group 5 holds Bob, 张三 and the numberless 王五, but only the two contacts with numbers are
	 * listed. The empty group 7 lists nothing. Id 0 brings back all three contacts, loaded
	 * asynchronously, so the test waits for them.
	 */
	@Test
	public void groupBroadcastListsAllContactsOrOneGroup() throws Exception {
		long bob = ContactsProvider.addContact(app, "Bob", "13907551234");
		long zhang = ContactsProvider.addContact(app, "张三", "138 0013 8000");
		long li = ContactsProvider.addContact(app, "李四", "18605711111");
		ContactsProvider.addToGroup(app, bob, 5);
		ContactsProvider.addToGroup(app, zhang, 5);
		ContactsProvider.addToGroup(app, li, 6);
		// This contact has no phone number, so it is left out of every listing, including the
		// count of 3 passed to contacts().
		ContactsProvider.addToGroup(app, ContactsProvider.addContact(app, "王五"), 5); // no number
		ListView list = contacts(3);
		group(5);
		assertEquals(new HashSet<>(Arrays.asList("Bob 13907551234", "张三 138 0013 8000")), new HashSet<>(rows(list)));
		group(7);
		assertEquals(0, rows(list).size());
		group(0);
		assertTrue(AndroidHost.waitFor(() -> rows(list).size() == 3, 5000));
	}

	/**
	 * The six contacts have five distinct names, hence contacts(5). The header row opens the
	 * app-user list, which has one row per name and one per number. In this data Bob and 李四 keep
	 * the number saved first, 13800138000 stays with 王五 as the contact added first, and 张三 is not
	 * an app user.
	 */
	@Test
	public void headerOpensAppUsersOncePerContactNameAndNumberSorted() throws Exception {
		long bob = ContactsProvider.addContact(app, "Bob", "13907551234", "13907551235");
		ContactsProvider.addContact(app, "李四", "18605711111");
		ContactsProvider.addContact(app, "李四", "18605712222");
		ContactsProvider.addContact(app, "王五", "13800138000");
		ContactsProvider.addContact(app, "赵六", "13800138000");
		ContactsProvider.addContact(app, "张三", "13312345678");
		DBOperatorService dbo = new DBOperatorService(app);
		for (String n : new String[] { "13800138000", "18605712222", "18605711111", "13907551235", "13907551234" }) {
			dbo.saveNumberjson(n);
		}
		// Position 0 is the header row.
		contacts(5).performItemClick(null, 0, 0);
		UchatContact screen = Robolectric.buildActivity(UchatContact.class, next()).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.uchat_list);
		assertEquals(Arrays.asList("Bob 13907551235", "李四 18605712222", "王五 13800138000"), rows(list));
		list.performItemClick(null, 0, 0);
		Intent info = next();
		assertEquals(Contactinfo.class.getName(), info.getComponent().getClassName());
		assertEquals(Arrays.asList("Bob", "13907551235", String.valueOf(bob)),
				Arrays.asList(info.getStringExtra("name"), info.getStringExtra("number"), info.getStringExtra("id")));
		assertCall(longPress(list, 0, 0), "13907551235");
		Intent chat = longPress(list, 0, 1);
		assertEquals(MessageBoxList.class.getName(), chat.getComponent().getClassName());
		assertEquals("13907551235", chat.getStringExtra("number"));
		assertView(longPress(list, 0, 2), bob);
		assertDeleted(list, 0, bob);
	}

	/**
	 * The numbers are shown with their spaces stripped and followed by their location. A call log
	 * that holds only Bob's call keeps the history section hidden.
	 */
	@Test
	public void contactinfoShowsNumbersAndHistoryLogsTheCallAndEdits() throws Exception {
		long zhang = ContactsProvider.addContact(app, "张三", "138 0013 8000", "01012345678");
		CallLogProvider.addCall(app, "13907551234", "Bob", now, 10, 2);
		Contactinfo info = openContactinfo();
		ListView numbers = (ListView) info.findViewById(R.id.myListView);
		assertEquals(Arrays.asList("13800138000 北京 中国移动", "01012345678 北京"), texts(numbers));
		View section = info.findViewById(R.id.jl);
		View calls = info.findViewById(R.id.myListView2);
		assertEquals(View.GONE, section.getVisibility());
		assertEquals(View.INVISIBLE, calls.getVisibility());
		numbers.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult call = shadowOf(info).getNextStartedActivityForResult();
		assertCall(call.intent, "13800138000");
		// Result data "65000" is logged as an outgoing call (type 2) with duration 65, under the
		// contact's name. The history then becomes visible.
		shadowOf(info).receiveResult(call.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("65000")));
		Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { "number", "name", "type" },
				"duration = 65", null, null);
		assertTrue(c.moveToFirst());
		assertEquals("13800138000 张三 2", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
		c.close();
		assertEquals(View.VISIBLE, section.getVisibility());
		assertEquals(View.VISIBLE, calls.getVisibility());
		assertEquals(1, history(info).size());
		assertTrue(history(info).get(0).startsWith("2 13800138000 北京 中国移动 "));
		RoboMenu menu = new RoboMenu(info);
		info.onCreateOptionsMenu(menu);
		info.onOptionsItemSelected(menu.findItem(R.id.edit));
		Intent edit = next();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, zhang), edit.getData());

		// These calls are logged under both of 张三's numbers, one of them in the spaced form. Only
		// the first two rows are compared because the 65-second call is also in the history.
		CallLogProvider.addCall(app, "138 0013 8000", "张三", now - 7200000, 30, 1);
		CallLogProvider.addCall(app, "01012345678", "张三", now - 3600000, 0, 3);
		assertEquals(Arrays.asList("3 01012345678 北京 " + Tools.getDate(app, now - 3600000),
				"1 13800138000 北京 中国移动 " + Tools.getDate(app, now - 7200000)), history(openContactinfo()).subList(0, 2));
	}

	/**
	 * The contact's name equals its number. Its history keeps only calls to that number, so the
	 * unrelated 13907551234 call is left out.
	 */
	@Test
	public void contactWithoutNameShowsItsHistoryByNumber() throws Exception {
		ContactsProvider.addContact(app, "02112345678", "02112345678");
		CallLogProvider.addCall(app, "02112345678", null, now, 20, 1);
		CallLogProvider.addCall(app, "13907551234", null, now, 20, 1);
		assertEquals(Arrays.asList("1 02112345678 上海 " + Tools.getDate(app, now)), history(openContactinfo()));
	}

	/**
	 * setup() takes MainActivity through resume. Services started during launch are then run at
	 * once, and the contacts list is taken from pager page 2.
	 */
	private ListView launch() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		AndroidHost.runStartedServices(app);
		ViewPager pager = (ViewPager) main.get().findViewById(R.id.pager);
		tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();
		return (ListView) tab.findViewById(R.id.acbuwa_list);
	}

	/** Launches and waits for the contacts tab to list that many contacts below its header row. */
	private ListView contacts(int count) throws Exception {
		ListView list = launch();
		// Rows are loaded asynchronously. rows() returns an empty list while the adapter is null,
		// so the polling goes on until the count matches or 5 seconds pass.
		assertTrue(AndroidHost.waitFor(() -> rows(list).size() == count, 5000));
		return list;
	}

	private Contactinfo openContactinfo() throws Exception {
		// Row 1 is the first contact after the header, so callers seed exactly one contact.
		contacts(1).performItemClick(null, 1, 0);
		return Robolectric.buildActivity(Contactinfo.class, next()).setup().get();
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Header views are skipped, so index 0 of the result is the first contact.
		for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			ContactBean cb = (ContactBean) list.getAdapter().getItem(i);
			rows.add(cb.getDisplayName() + " " + cb.getPhoneNum());
		}
		return rows;
	}

	/**
	 * The position counts the header row, so position 1 is the first contact.
	 */
	private static int nameColor(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getCurrentTextColor();
	}

	/** The texts of each row as the list shows it. */
	private static List<String> texts(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every TextView contributes its text preceded by one space. For example,
			// "13800138000" and "北京 中国移动" become "13800138000 北京 中国移动" after trim.
			rows.add(text(list.getAdapter().getView(i, null, list)).trim());
		}
		return rows;
	}

	private static String text(View v) {
		if (v instanceof TextView) {
			return " " + ((TextView) v).getText();
		}
		StringBuilder s = new StringBuilder();
		// Views that are neither TextViews nor ViewGroups add nothing.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return s.toString();
	}

	/** Contactinfo's call history: each row's call type as its icon shows it (1 in, 2 out, 3 missed), then its texts. */
	private static List<String> history(Contactinfo info) {
		ListView list = (ListView) info.findViewById(R.id.myListView2);
		List<Integer> icons = Arrays.asList(R.drawable.ic_calllog_incomming_normal, R.drawable.ic_calllog_outgoing_nomal,
				R.drawable.ic_calllog_missed_normal);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			int icon = shadowOf(row.findViewById(R.id.call_type).getBackground()).getCreatedFromResId();
			// indexOf plus one turns the three icons into 1, 2 or 3. An icon outside the list
			// would give 0.
			rows.add((icons.indexOf(icon) + 1) + text(row));
		}
		return rows;
	}

	/** Long-presses the row and picks that item of the menu; returns the screen it opened, if any. */
	private Intent longPress(ListView list, int position, int item) {
		// The listener is called directly with the row position as the id. The main looper is then
		// drained so that whatever the chosen item posts gets to run.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		// This is null when the item opened a dialog rather than a screen, as item 3 does.
		return next();
	}

	private void assertDeleted(ListView list, int position, long contactId) {
		longPress(list, position, 3);
		// Item 3 asks for confirmation first. Only the positive button deletes the contact, and
		// the deletion is checked by finding no Phone rows left for its id.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = app.getContentResolver().query(Phone.CONTENT_URI, null, "contact_id = " + contactId, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	private static void assertCall(Intent call, String number) {
		assertEquals(Callphone.class.getName(), call.getComponent().getClassName());
		assertEquals(number, call.getStringExtra("number"));
		// "2" is the value of the "call" extra when the app dials out; answering a call passes
		// "1".
		assertEquals("2", call.getStringExtra("call"));
	}

	private static void assertView(Intent view, long contactId) {
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), view.getData());
	}

	private void group(int id) {
		// The JSON carries only the group id. Idling the main looper delivers the broadcast to the
		// receivers registered on it.
		app.sendBroadcast(new Intent("SET_DEFAULT_SIG").putExtra("groupbean", "{\"id\":" + id + "}"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent next() {
		// Each call takes the next started activity off the queue, so calls must follow the order
		// in which activities were started.
		return shadowOf(app).getNextStartedActivity();
	}

	private List<String> appUsers() {
		// The list is sorted so that comparisons do not depend on the order in which numbers were
		// saved.
		List<String> users = new DBOperatorService(app).getStringList();
		Collections.sort(users);
		return users;
	}

	private static long errors(String prefix) {
		// Only ERROR entries under the "CommunityFragment" tag whose message starts with the
		// prefix are counted.
		return ShadowLog.getLogsForTag("CommunityFragment").stream()
				.filter(l -> l.type == Log.ERROR && l.msg.startsWith(prefix)).count();
	}
}
