/*
 * Robolectric tests of DBOperatorService over its SQLite databases. They cover location lookup in
 * the attribution database, the number table, message paging and the one-row-per-number
 * recent-contact table. Each test builds its own service on the Robolectric application.
 */
package com.alvano.uchat;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.alvano.uchat.bean.ContactBean;
import com.alvano.uchat.bean.MessageBean;
import com.alvano.uchat.db.DBOperatorService;
import com.alvano.uchat.db.UchatDbOpenHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBOperatorServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void locationOfMobileFixedAndUnknownNumbers() {
		// DATABASE_TYPE_ATTR opens the attribution database. A mobile number gives its city and
		// carrier, and an area-code number gives only its city. An unknown prefix or a short
		// number gives "".
		DBOperatorService db = new DBOperatorService(app, DBOperatorService.DATABASE_TYPE_ATTR);
		assertEquals("北京 中国移动", db.getLocation("13800138000"));
		assertEquals("深圳", db.getLocation("075512345678"));
		assertEquals("北京", db.getLocation("01012345678"));
		assertEquals("", db.getLocation("19912345678"));
		assertEquals("", db.getLocation("10086"));
	}

	@Test
	public void numberBeanLocationGivesTheStoredFormOrTheNumber() {
		DBOperatorService db = new DBOperatorService(app);
		ContactBean cb = new ContactBean();
		cb.setPhoneNum("138 0013-8000");
		// The number is stored in the form it was given. A lookup by its digits returns that
		// stored form, an unknown number comes back unchanged, and the list holds only digits.
		db.saveNumberAll(Arrays.asList(cb));
		assertEquals("138 0013-8000", db.getNumberBeanLocation("13800138000"));
		assertEquals("13900000000", db.getNumberBeanLocation("13900000000"));
		assertEquals(Arrays.asList("13800138000"), db.getNumberBeanList());
	}

	@Test
	public void messagePagesHoldTheNewestFifteenPlusX() {
		DBOperatorService db = new DBOperatorService(app);
		for (int i = 1; i <= 40; i++) {
			// Messages 1 to 40 for "100" are saved with their index as the time, so m40 is the
			// newest.
			db.saveMessage(new MessageBean("" + i, "100", "" + i, "m" + i, "1", "1", "1", R.layout.list_say_he_item));
		}
		db.saveMessage(new MessageBean("1", "200", "1", "other", "1", "1", "1", R.layout.list_say_he_item));
		// The first page holds the newest 15 messages, oldest first: m26 to m40.
		List<MessageBean> page = db.getMessageListm("100");
		assertEquals(15, page.size());
		assertEquals("m26", page.get(0).getText());
		assertEquals("m40", page.get(14).getText());
		// With x = 10 the page grows to 15 + 10 = 25 messages, which starts it at m16. The message
		// for "200" is counted in neither the page nor the totals.
		page = db.getMessageListx("100", 10);
		assertEquals(25, page.size());
		assertEquals("m16", page.get(0).getText());
		assertEquals(40, db.getMessageList("100").size());
		assertEquals(40, db.getMessageCount("100"));
	}

	@Test
	public void recentContactKeepsOneRowPerNumberWithTheLatestMessage() {
		DBOperatorService db = new DBOperatorService(app);
		// Three saves cover only two numbers. The table keeps one row for "100", holding the later
		// message "second" and its time "2000".
		db.saveRecentContact(new MessageBean("1", "100", "1000", "first", "2", "1", "1", R.layout.list_say_me_item));
		db.saveRecentContact(new MessageBean("2", "100", "2000", "second", "1", "1", "1", R.layout.list_say_he_item));
		db.saveRecentContact(new MessageBean("1", "200", "3000", "other", "1", "1", "1", R.layout.list_say_he_item));
		Cursor c = new UchatDbOpenHelper(app).selectContent();
		assertEquals(2, c.getCount());
		while (c.moveToNext()) {
			if ("100".equals(c.getString(c.getColumnIndex("number")))) {
				assertEquals("second", c.getString(c.getColumnIndex("content")));
				assertEquals("2000", c.getString(c.getColumnIndex("contact_time")));
			}
		}
		c.close();
	}
}
