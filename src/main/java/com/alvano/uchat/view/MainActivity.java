package com.alvano.uchat.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.alvano.uchat.R;
import com.alvano.uchat.service.UchatService;

/**
 * The launcher: the dial pad, the SMS threads and the contacts as the three pages of one pager.
 * It starts the SIP service and sends the phone's numbers to the server once.
 */
public class MainActivity extends FragmentActivity implements IBtnCallListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpager);
		final Fragment[] pages = { new DialFragment(), new MessageFragment(), new ContactFragment() };
		final int[] titles = { R.string.tab_1, R.string.tab_2, R.string.tab_3 };
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// All three pages stay created: each registers the handler the others reach it by.
		pager.setOffscreenPageLimit(pages.length - 1);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(titles[position]);
			}
		});
		startService(new Intent(this, UchatService.class));
		ContactFragment.send(this);
	}

	@Override
	public void transfermsg() {
	}

	@Override
	public void transfermsg(String msg) {
	}
}
