package com.alvano.uchat.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.bean.ContactBean;
import com.alvano.uchat.db.DBOperatorService;
import com.alvano.uchat.view.ContactFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's contacts off the UI thread into the app's list (left null when there are
 * none), records each number in numberall, sends the numbers to the server, then has the contacts
 * tab requery. Stops when done.
 */
public class T9Service extends IntentService {

	public T9Service() {
		super("T9Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		UchatApp application = (UchatApp) getApplication();
		List<ContactBean> list = new ArrayList<ContactBean>();
		String[] projection = { Phone.DISPLAY_NAME, Phone.NUMBER, "sort_key", Phone.CONTACT_ID, Phone.PHOTO_ID,
				Phone.LOOKUP_KEY };
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, projection, null, null,
				"sort_key COLLATE LOCALIZED asc");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					ContactBean cb = new ContactBean();
					cb.setDisplayName(cursor.getString(0));
					cb.setPhoneNum(cursor.getString(1));
					cb.setSortKey(cursor.getString(2));
					cb.setContactId(cursor.getInt(3));
					cb.setPhotoId(cursor.getLong(4));
					cb.setLookUpKey(cursor.getString(5));
					list.add(cb);
				}
			} finally {
				cursor.close();
			}
		}
		application.setContactBeanList(list.isEmpty() ? null : list);
		DBOperatorService dbo = new DBOperatorService(this);
		dbo.saveNumberAll(list);
		dbo.close();
		ContactFragment.send2(this);
		if (application.getContactHandler() != null) {
			application.getContactHandler().sendEmptyMessage(1);
		}
	}
}
