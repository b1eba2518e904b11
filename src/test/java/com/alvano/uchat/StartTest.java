/*
 * Checks, under Robolectric, that the launcher activity starts UchatService. It also checks that
 * the activity shows a three-page pager whose pages are the dial, messages and contacts fragments
 * in that order, each with its title and a shown view.
 */
package com.alvano.uchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.alvano.uchat.service.UchatService;
import com.alvano.uchat.view.ContactFragment;
import com.alvano.uchat.view.DialFragment;
import com.alvano.uchat.view.MessageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheThreeTabsAndStartsTheService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AndroidHost.install(app);
		// The launcher activity comes from the package's launch intent, not from a class named
		// here, so the test follows whatever the manifest declares.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		// Robolectric records started services without running them, so the first recorded start
		// must be UchatService.
		assertEquals(UchatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		FragmentPagerAdapter tabs = (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
		assertEquals(3, tabs.getCount());
		Class<?>[] pages = { DialFragment.class, MessageFragment.class, ContactFragment.class };
		String[] titles = { "拨号", "信息", "联系人" };
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], tabs.getPageTitle(i));
			assertTrue(pages[i].isInstance(tabs.getItem(i)));
			assertTrue(tabs.getItem(i).getView().isShown());
		}
	}
}
