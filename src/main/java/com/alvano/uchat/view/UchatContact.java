/*
 * Shows the contacts whose numbers are stored in the app's database, looked up in the system
 * contacts provider and listed alphabetically. onCreate reads the stored numbers through
 * DBOperatorService, and inituchat runs only if getStringList returned entries. inituchat queries
 * the phone table once per stored number, drops duplicate rows, sorts by sort key and hands the
 * result to setAdapterUchat, which wires the ListView, the alphabet bar and the click handlers. A
 * tap opens Contactinfo, and a long press opens a dialog to call, text, view or delete the
 * contact. onResume and onPause report page start and end to MobclickAgent analytics.
 */
package com.alvano.uchat.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alvano.uchat.R;
import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.bean.ContactBean;
import com.alvano.uchat.bean.NumberBean;
import com.alvano.uchat.db.DBOperatorService;
import com.alvano.uchat.uitl.BaseIntentUtil;
import com.alvano.uchat.view.adapter.UchatAdapter;
import com.alvano.uchat.view.ui.QuickAlphabeticBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UchatContact extends Activity {
	private static final String TAG = "UchatContact";
	private ListView uchatlist;
	private UchatAdapter uadapter;
	private QuickAlphabeticBar alpha;
	private UchatApp application;
	private DBOperatorService dbo;

	/**
	 * Numbers read from the database; each entry drives one contacts query in inituchat.
	 */
	private List<NumberBean> ub_list = null;
	/**
	 * Only its size is used, to decide whether inituchat runs at all.
	 */
	private List<String> s_list = null;
	/**
	 * Contacts shown in the list, kept sorted by sort key after every insertion.
	 */
	private List<ContactBean> ulist;
	/**
	 * Contact ids already added to ulist, so extra phone rows of the same contact are skipped.
	 */
	private Map<Integer, ContactBean> contactIdMap = null;
	/**
	 * Filled from the chosen contact just before Callphone is started.
	 */
	private String toPhone = null;
	private String toName = null;

	/**
	 * The order must match the switch in showContactDialog: 0 call, 1 SMS, 2 view details, 3
	 * delete.
	 */
	private String lianxiren1[] = { "拨打电话", "发送短信", "查看详细", "删除" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uchat_contact);

		dbo = new DBOperatorService(this);
		ub_list = dbo.getUchatList();
		s_list = dbo.getStringList();

		ActionBar bar = getActionBar();
		bar.setIcon(R.drawable.logo);
		bar.setTitle("友聊联系人");
		// Enabling home-as-up makes a tap on the icon reach onOptionsItemSelected as
		// android.R.id.home, and that handler finishes the activity.
		bar.setDisplayHomeAsUpEnabled(true);

		uchatlist = (ListView) findViewById(R.id.uchat_list);

		application = (UchatApp) getApplication();
		alpha = (QuickAlphabeticBar) findViewById(R.id.fast_scroller2);
		// If the database returns no strings, no adapter is set and the list stays empty.
		if (s_list.size() > 0) {
			inituchat();
		}
	}

	/**
	 * Rebuilds contactIdMap and ulist from scratch, so calling it again replaces any earlier
	 * result instead of adding to it.
	 */
	public void inituchat() {
		String brand = Build.BRAND;
		contactIdMap = new HashMap<Integer, ContactBean>();
		ulist = new ArrayList<ContactBean>();
		// One cursor variable is reused for every query. Each earlier cursor is closed before the
		// next query, and the finally block closes the last one.
		Cursor cursor = null;
		try {
			// Only on devices whose Build.BRAND is exactly "google", rows are sorted by the
			// "phonebook_label" column; every other brand uses SORT_KEY_PRIMARY.
			if (brand.equals("google")) {
				String[] PHONES_PROJECTION = new String[] {
						Phone._ID,
						Phone.DISPLAY_NAME,
						Phone.NUMBER,
						"phonebook_label",
						Phone.CONTACT_ID,
						Phone.PHOTO_ID,
						Phone.LOOKUP_KEY,
						Phone.NUMBER };
				for (int i = 0; i < ub_list.size(); i++) {
					if (cursor != null) {
						cursor.close();
					}
					// The selection compares the stored NUMBER text for equality with the database
					// number's string form, so a number saved in the provider with different
					// formatting is not matched.
					cursor = getContentResolver().query(Phone.CONTENT_URI,
							PHONES_PROJECTION,
							Phone.NUMBER + " = ?",
							new String[] { String.valueOf(ub_list.get(i).getNumber()) },
							"phonebook_label asc");
					for (int j = 0; j < cursor.getCount(); j++) {
						boolean jump = false;
						cursor.moveToPosition(j);
						String name = cursor.getString(1);
						String number = cursor.getString(2);
						String sortKey = cursor.getString(3);
						int contactId = cursor.getInt(4);
						Long photoId = cursor.getLong(5);
						String lookUpKey = cursor.getString(6);
						// A row is skipped if its contact id was already added, or if any listed
						// contact has the same display name or the same number. For example, if
						// contact 7 was added as "Ann" with 123, a later row of contact 9 named
						// "Ann" is dropped as well.
						if (!contactIdMap.containsKey(contactId)) {
							for (ContactBean cb : ulist) {
								if (name.equals(cb.getDisplayName())) {
									jump = true;
									break;
								}
								if (number.equals(cb.getPhoneNum())) {
									jump = true;
									break;
								}
							}

							if (!jump) {
								ContactBean cb = new ContactBean();
								cb.setDisplayName(name);
								cb.setPhoneNum(number);
								cb.setSortKey(sortKey);
								cb.setContactId(contactId);
								cb.setPhotoId(photoId);
								cb.setLookUpKey(lookUpKey);
								ulist.add(cb);
								// Sorting after every insert keeps ulist ordered by plain
								// String.compareTo on the sort key. This in-memory order, not the
								// query's ORDER BY, decides the final order.
								Collections.sort(ulist, new Comparator<ContactBean>() {
									public int compare(ContactBean b1, ContactBean b2) {
										return b1.getSortKey().compareTo(b2.getSortKey());
									}
								});
								contactIdMap.put(contactId, cb);
							}
						}
					}
				}
			} else {
				String[] PHONES_PROJECTION = new String[] {
						Phone._ID,
						Phone.DISPLAY_NAME,
						Phone.NUMBER,
						Phone.SORT_KEY_PRIMARY,
						Phone.CONTACT_ID,
						Phone.PHOTO_ID,
						Phone.LOOKUP_KEY,
						Phone.NUMBER };
				for (int i = 0; i < ub_list.size(); i++) {
					if (cursor != null) {
						cursor.close();
					}
					// The localized collation here orders only the rows of one query. The
					// in-memory sort below still decides the final order.
					cursor = getContentResolver().query(Phone.CONTENT_URI,
							PHONES_PROJECTION,
							Phone.NUMBER + " = ?",
							new String[] { String.valueOf(ub_list.get(i).getNumber()) },
							Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");
					for (int j = 0; j < cursor.getCount(); j++) {
						boolean jump = false;
						cursor.moveToPosition(j);
						String name = cursor.getString(1);
						String number = cursor.getString(2);
						String sortKey = cursor.getString(3);
						int contactId = cursor.getInt(4);
						Long photoId = cursor.getLong(5);
						String lookUpKey = cursor.getString(6);
						if (!contactIdMap.containsKey(contactId)) {
							for (ContactBean cb : ulist) {
								if (name.equals(cb.getDisplayName())) {
									jump = true;
									break;
								}
								if (number.equals(cb.getPhoneNum())) {
									jump = true;
									break;
								}
							}

							if (!jump) {
								ContactBean cb = new ContactBean();
								cb.setDisplayName(name);
								cb.setPhoneNum(number);
								cb.setSortKey(sortKey);
								cb.setContactId(contactId);
								cb.setPhotoId(photoId);
								cb.setLookUpKey(lookUpKey);
								ulist.add(cb);
								Collections.sort(ulist, new Comparator<ContactBean>() {
									public int compare(ContactBean b1, ContactBean b2) {
										return b1.getSortKey().compareTo(b2.getSortKey());
									}
								});
								contactIdMap.put(contactId, cb);
							}
						}
					}
				}
			}
			// The adapter is set only when at least one contact matched, so with no matches the
			// list keeps no adapter.
			if (ulist.size() > 0) {
				setAdapterUchat(ulist);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The list and the alphabet bar share the adapter. The bar is initialised, bound to the
	 * ListView and made visible only once there is data.
	 */
	private void setAdapterUchat(List<ContactBean> ulist) {
		uadapter = new UchatAdapter(this, ulist, alpha);
		uchatlist.setAdapter(uadapter);
		alpha.init(this);
		alpha.setListView(uchatlist);
		alpha.setHight(alpha.getHeight());
		alpha.setVisibility(View.VISIBLE);

		// Passes name, number and the contact id as a String to Contactinfo.
		uchatlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactBean cb = uadapter.getItem(position);
				Intent intent = new Intent();
				intent.setClass(UchatContact.this, Contactinfo.class);
				intent.putExtra("name", cb.getDisplayName());
				intent.putExtra("number", cb.getPhoneNum());
				intent.putExtra("id", String.valueOf(cb.getContactId()));
				startActivity(intent);
			}
		});

		// 设置绑定监听
		uchatlist.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// 长按友聊联系人进行删除、拨打、发送消息等
		uchatlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				ContactBean cb = uadapter.getItem(position);
				showContactDialog(lianxiren1, cb, position);
				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});
	}

	private void showContactDialog(String[] items, final ContactBean cb, final int position) {
		new AlertDialog.Builder(this).setTitle(cb.getDisplayName()).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch (which) {
				//拨打电话
				case 0:
					// Callphone is started for result with request code 5 and the extra "call" set
					// to "2".
					toPhone = cb.getPhoneNum();
					toName = cb.getDisplayName();
					intent = new Intent();
					intent.setClass(UchatContact.this, Callphone.class);
					intent.putExtra("number", toPhone);
					intent.putExtra("name", toName);
					intent.putExtra("call", "2");
					startActivityForResult(intent, 5);
					break;

				case 1:
					Map<String, String> map = new HashMap<String, String>();
					map.put("number", cb.getPhoneNum());
					map.put("name", cb.getDisplayName());
					// Opens MessageBoxList with the contact's number and name, passed as a map
					// through BaseIntentUtil.
					BaseIntentUtil.intentSysDefault(UchatContact.this,
							MessageBoxList.class, map);
					break;

				case 2:
					Uri uri = ContactsContract.Contacts.CONTENT_URI;
					// Builds the contact's content URI from its id and hands it to whichever app
					// handles ACTION_VIEW.
					Uri personUri = ContentUris.withAppendedId(uri, cb.getContactId());
					intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(personUri);
					startActivity(intent);
					break;
				// 删除操作
				case 3:
					showDelete(cb.getContactId(), position);
					break;
				}
			}
		}).show();
	}

	private void showDelete(final int contactsID, final int position) {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("是否删除此联系人")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The lookup URI is resolved first, and the delete runs only when it is
					// non-null, meaning the provider still has that contact id. The toast is shown
					// either way.
					Uri deleteUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactsID);
					Uri lookupUri = ContactsContract.Contacts.getLookupUri(getContentResolver(), deleteUri);
					if (lookupUri != null) {
						getContentResolver().delete(deleteUri, null, null);
					}
					Toast.makeText(UchatContact.this,"该联系人已经被删除.", Toast.LENGTH_SHORT).show();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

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
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("UchatContact");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UchatContact");
		MobclickAgent.onPause(this);
	}
}
