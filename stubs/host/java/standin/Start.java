// Starts the app the way Android's launcher would, on a phone the stand-ins play, and prints what
// the main screen shows. Run: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alvano.uchat.R;
import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.db.UchatDbOpenHelper;

import org.doubango.ngn.NgnEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Puts a few contacts, SMS, calls, app users and the user's own SIP number on the phone. */
	public static void samplePhone(Application app) {
		long now = System.currentTimeMillis();
		ContactsProvider.addContact(app, "张三", "138 0013 8000");
		ContactsProvider.addContact(app, "Bob", "13907551234");
		ContactsProvider.addContact(app, "李四", "18605711111");
		SmsProvider.addSms(app, "138 0013 8000", "晚上一起吃饭吗？", now - 3600000, 1, 0);
		SmsProvider.addSms(app, "13907551234", "收到，谢谢", now - 600000, 2, 1);
		CallLogProvider.addCall(app, "13907551234", "Bob", now - 7200000, 65, 2);
		CallLogProvider.addCall(app, "18605711111", "李四", now - 900000, 12, 3);
		SyncServer.register("13907551234", "18605711111");
		SQLiteDatabase db = new UchatDbOpenHelper(app).getWritableDatabase();
		db.execSQL("insert into usersip(number, address) values(?, ?)", new Object[] { "13800000001", "" });
		db.close();
	}

	/** Launches the manifest's LAUNCHER activity, then runs the services it started. */
	public static Activity launch(Application app) throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		AndroidHost.runStartedServices(app);
		return activity;
	}

	@Test
	public void start() throws Exception {
		UchatApp app = (UchatApp) RuntimeEnvironment.getApplication();
		AndroidHost.install(app);
		samplePhone(app);
		Activity activity = launch(app);
		AndroidHost.waitFor(() -> app.getContactBeanList() != null, 10000);
		// the contacts query and the server's reply come back on other threads
		AndroidHost.waitFor(() -> false, 1500);
		System.out.println("SIP engine started: " + NgnEngine.getInstance().isStarted() + ", registered: "
				+ NgnEngine.getInstance().getSipService().isRegistered());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
		for (int i = 0; i < tabs.getCount(); i++) {
			System.out.println("== tab " + tabs.getPageTitle(i));
			print(tabs.getItem(i).getView(), "  ");
		}
	}

	/** Prints the visible texts of a view tree; a list prints one line per row. */
	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(adapter.getView(i, null, (ViewGroup) view), row);
				System.out.println(indent + "- " + row.toString().trim());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println(indent + "[" + ((TextView) view).getText() + "]");
		}
	}

	private static void texts(View view, StringBuilder row) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), row);
			}
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			row.append(((TextView) view).getText()).append("  ");
		}
	}
}
