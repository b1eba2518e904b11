/*
 * Lists the device's phone contacts in an alphabet-indexed list, lets the user call, message, view
 * or delete one, and sends locally stored numbers to a server. onViewCreated registers a
 * MyContactHandler with the application and builds the static AsyncQueryHandler. It then calls
 * init(), whose query result onQueryComplete turns into ContactBeans and hands to setAdapter. A
 * SET_DEFAULT_SIG broadcast can swap in one group's members through queryGroupMember, and handler
 * message 1, sent after a delete, re-runs init. The static isRead flag is set by the new-contact
 * button and read by onResume and setUserVisibleHint, which start T9Service when it is set. init
 * depends on asyncQuery having been assigned in onViewCreated first.
 */
package com.alvano.uchat.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.alvano.uchat.R;
import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.bean.ContactBean;
import com.alvano.uchat.bean.GroupBean;
import com.alvano.uchat.bean.NumberBean;
import com.alvano.uchat.captcha.SendConstants;
import com.alvano.uchat.db.DBOperatorService;
import com.alvano.uchat.service.T9Service;
import com.alvano.uchat.uitl.BaseIntentUtil;
import com.alvano.uchat.view.adapter.ContactHomeAdapter;
import com.alvano.uchat.view.ui.QuickAlphabeticBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends Fragment implements IBtnCallListener{
	protected static final String TAG = "CommunityFragment";
	/**
	 * Set when the user leaves to add a contact; onResume or setUserVisibleHint clears it after
	 * starting T9Service so the contacts are read again.
	 */
	public static boolean isRead = false;//查询通讯录
	IBtnCallListener mbtnListener;
	private View root;
	/**
	 * Filled from the long-pressed contact just before the call screen is opened.
	 */
	private String toPhone = null;//需要打电话的号码
	private String toName = null;//需要打电话的人

	private ListView findList;
	private ListView personList;
	private List<ContactBean> list;
	private ContactHomeAdapter adapter;

	private QuickAlphabeticBar alpha;
	/**
	 * Static so that the static init() can start queries; it holds the handler from the latest
	 * onViewCreated, whose onQueryComplete writes into that fragment instance.
	 */
	private static AsyncQueryHandler asyncQuery;
	/**
	 * Keyed by contact id so that a contact with several phone rows yields a single bean; rebuilt
	 * on each non-empty query result.
	 */
	private Map<Integer,ContactBean> contactIdMap=null;
	
	private UchatApp application;
	
	public static String[] SMS_COLUMNS = new String[] { "thread_id" };

	private List<NumberBean> ub_list=null;
	/**
	 * Numbers already stored in the local database, read once per view creation; onQueryComplete
	 * highlights contacts whose number appears here.
	 */
	private List<String> s_list=null;
	private DBOperatorService dbo;
	/**
	 * The menu order must match the case numbers in showContactDialog: 0 calls, 1 sends an SMS, 2
	 * shows details, 3 deletes.
	 */
	private String[] lianxiren1 = new String[] {"拨打电话", "发送短信", "查看详细", "删除"};
	private Button contact_button;
	private LinearLayout new_contact;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflateAndSetupView(inflater, container, savedInstanceState, R.layout.home_contact_page);
	}

	private View inflateAndSetupView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState, int layoutResId) {
		root = inflater.inflate(layoutResId, container, false);
		// Any existing parent is removed so that the view can be returned and added by the
		// fragment manager.
		ViewGroup parent = (ViewGroup)root.getParent();
		if(parent!=null){
			parent.removeView(root);
		}
		return root;
	}

	private MyContactHandler handle=null;
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
    	// The application keeps this handler, so code holding it can post message 1 to reload the
    	// list.
    	handle=new MyContactHandler();
    	application=(UchatApp) getActivity().getApplication();
    	application.setContactHandler(handle);
		
		dbo=new DBOperatorService(getActivity());
		ub_list=dbo.getUchatList();
		s_list=dbo.getStringList();
		findList = (ListView) root.findViewById(R.id.bca_list);
		personList = (ListView) root.findViewById(R.id.acbuwa_list);
		new_contact = (LinearLayout) root.findViewById(R.id.contact_new);
		contact_button = (Button)root.findViewById(R.id.contact_button);
		contact_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = ContactsContract.Contacts.CONTENT_URI;
				Intent intent = new Intent(Intent.ACTION_INSERT,uri);
	            startActivity(intent);
				// Flags a re-read, so returning from the system contact editor refreshes the list
				// through onResume.
				isRead= true;
				}
			});
		
		// The header takes list position 0, which is why the click handlers subtract one before
		// calling adapter.getItem.
		View v=LayoutInflater.from(getActivity()).inflate(R.layout.headview, null);
		personList.addHeaderView(v);
		
		alpha = (QuickAlphabeticBar) root.findViewById(R.id.fast_scroller);

		// Must be assigned before init(), which starts its query through this static field.
		asyncQuery = new MyAsyncQueryHandler(getActivity()
				.getContentResolver());
		init();
		// Registered against the activity and unregistered in onDestroy.
		startReceiver1();
		// With no cached contact list only the "new contact" panel shows.
		if(application.getContactBeanList()==null){
			findList.setVisibility(View.INVISIBLE);
			personList.setVisibility(View.INVISIBLE);
			new_contact.setVisibility(View.VISIBLE);
		}else{
			findList.setVisibility(View.INVISIBLE);
			personList.setVisibility(View.VISIBLE);
			new_contact.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement IBtnCallListener; otherwise attaching fails with a
		// ClassCastException that names the activity.
		try{   
			mbtnListener = (IBtnCallListener)activity; 
		}   
		catch(Exception e){   
			throw new ClassCastException(activity.toString()+"must implement mbtnListener");   
		}
		super.onAttach(activity);
	}

	/**
	 * Both callbacks are empty, so these messages have no effect here.
	 */
	@Override
	public void transfermsg() {
	}
	@Override 
	public void transfermsg(String msg) {	
	}

	/**
	 * Starts an asynchronous query of all phone rows with token 0 and no cookie; the rows arrive
	 * in MyAsyncQueryHandler.onQueryComplete. Column 3 is the sort column in both branches, so the
	 * result handler reads the same indexes either way.
	 */
	public static void init() {
		Uri uri = Phone.CONTENT_URI;

		String []projection;
		Log.i(TAG, "android.os.Build.PRODUCT---"+Build.BRAND);
		// Devices whose brand is "google" sort by phonebook_label; every other brand sorts by
		// sort_key. Both branches use localized collation.
		if (Build.BRAND.equals("google")){
			projection = new String[] { Phone._ID, Phone.DISPLAY_NAME, // 0,1
				Phone.NUMBER, "phonebook_label", // 2,3
				Phone.CONTACT_ID, Phone.PHOTO_ID, Contacts.LOOKUP_KEY }; // 4,5,6		
				asyncQuery.startQuery(0, null, uri, projection, null, null,
					"phonebook_label COLLATE LOCALIZED asc");
		}
		else{
			projection = new String[] { Phone._ID, Phone.DISPLAY_NAME, // 0,1
				Phone.NUMBER, "sort_key", // 2,3
				Phone.CONTACT_ID, Phone.PHOTO_ID, Contacts.LOOKUP_KEY }; // 4,5,6		
				asyncQuery.startQuery(0, null, uri, projection, null, null,
					"sort_key COLLATE LOCALIZED asc");
		}
		
	}
	/**
	 * Sends the stored numbers, the id from getMyUUID and the user's phone from the database.
	 * SendCallback moves the outcome onto the UI thread by casting ctx, so ctx must be an
	 * Activity.
	 */
	public static void send(Context ctx){
		DBOperatorService dbo=new DBOperatorService(ctx);
		String on=getMyUUID(ctx);
		String pw=dbo.getUserfromPhone();
		
		ArrayList<String> nb_list=dbo.getNumberBeanList();
		List<String> s_list=dbo.getStringList();
		SendConstants.sendConstants(nb_list,on, pw, new SendCallback(ctx,s_list,dbo));
	}
	/**
	 * Works like send, but the inline callback runs on whatever thread SendConstants calls it
	 * from. It handles success only: each number in the reply's comma-separated "contacts" field
	 * that s_list lacks is saved. Failures and exceptions are ignored.
	 */
	public static void send2(Context ctx){
		final DBOperatorService dbo=new DBOperatorService(ctx);
		String on=getMyUUID(ctx);
		String pw=dbo.getUserfromPhone();
		
		ArrayList<String> nb_list=dbo.getNumberBeanList();
		final List<String> s_list=dbo.getStringList();
		SendConstants.sendConstants(nb_list,on, pw, new com.alvano.uchat.captcha.Callback(){
			@Override
			public void onSuccess(Object object) {
				JSONObject js=null;
				String str=object.toString();
				try {
					js = new JSONObject(str);
					String contacts=getStringFromJSON(js,"contacts");
					String split=",";
					StringTokenizer st=new StringTokenizer(contacts,split);
					for(;st.hasMoreTokens();){
						String c =st.nextToken();
						if(!s_list.contains(c))
							dbo.saveNumberjson(c);
						//如果已存在数据库就不保存
						System.out.println(s_list.contains(c));
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFail(int code, Object object) {

			}
			@Override
			public void onException(Throwable throwable) {

			}
		});
	}
	/**
	 * Builds a new adapter over the list and binds the alphabet bar to the list view so that the
	 * bar can scroll it; the bar's height is taken from its current layout height.
	 */
	private void setAdapter(List<ContactBean> list) {
		adapter = new ContactHomeAdapter(getActivity(), list, alpha);
		personList.setAdapter(adapter);

		alpha.init(root);
		alpha.setListView(personList);
		alpha.setHight(alpha.getHeight());
		alpha.setVisibility(View.VISIBLE);
		personList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Position 0 is the header and opens the app's own contact screen. Other rows
					// pass the name, the number and the contact id, as a string, to the detail
					// screen.
					if(position==0){
						Intent intent=new Intent();
						intent.setClass(getActivity(), UchatContact.class);
						startActivity(intent);
					}
					else{
					ContactBean cb = adapter.getItem(position-1);
						Intent intent = new Intent();
						intent.setClass(getActivity(), Contactinfo.class);
						intent.putExtra("name", cb.getDisplayName());
						intent.putExtra("number", cb.getPhoneNum());
						intent.putExtra("id", String.valueOf(cb.getContactId()));
						startActivity(intent);
					}
				}
		});
		personList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Every change of scroll state hides the soft keyboard.
				InputMethodManager imm = (InputMethodManager) view.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(personList.getWindowToken(), 0);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

			}

		});
		//长按联系人操作
		personList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {
				// A long press on the header does nothing, but returning true still consumes the
				// event.
				if(position!=0){
				ContactBean cb = adapter.getItem(position-1);

				showContactDialog(lianxiren1, cb, position-1);
				}
				return true;
			}
		});
	}

	private class MyAsyncQueryHandler extends AsyncQueryHandler {

		public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			ArrayList<String> strArray = new ArrayList<String>();
			if (cursor != null && cursor.getCount() > 0) {
			contactIdMap = new HashMap<Integer, ContactBean>();
			list = new ArrayList<ContactBean>();
			cursor.moveToFirst();
			String name, number, sortKey, lookUpKey;
			int contactId;
			Long photoId;
			ContactBean cb;
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				name = cursor.getString(1);
				number = cursor.getString(2);
				sortKey = cursor.getString(3);
				contactId = cursor.getInt(4);
				photoId = cursor.getLong(5);
				lookUpKey = cursor.getString(6);
				strArray.add(number);
				boolean jump = false;
				// Only the first row seen for a contact id is considered. With rows (Ann, id 3),
				// (Ann, id 3) and (Ann, id 7), one bean results: the second row repeats id 3, and
				// the third matches an existing name.
				if (!contactIdMap.containsKey(contactId)) {
					// skip contacts whose name is already in the list
					for(ContactBean lb:list){
						if(name.equals(lb.getDisplayName())){
							jump = true;
							break;
						}
					}
					if(jump){continue;}
					cb = new ContactBean();
					cb.setDisplayName(name);
					// Highlights contacts whose number the local database already holds.
					if(s_list.contains(number)){
						cb.setColor(true);
					}  
					cb.setPhoneNum(number);
					cb.setSortKey(sortKey);
					cb.setContactId(contactId);
					cb.setPhotoId(photoId);
					cb.setLookUpKey(lookUpKey);
					list.add(cb);
					contactIdMap.put(contactId, cb);
				}
			}
			if (list.size() > 0) {
				setAdapter(list);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		}
	}

	/**
	 * Returns null, after printing the stack trace, when the key is absent.
	 */
	static String getStringFromJSON(JSONObject js, String key) {
		String value = null;
		try {
			value = js.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
		/**
		 * position is the adapter index, already shifted past the header; it is passed on so that
		 * a delete removes the right row.
		 */
		private void showContactDialog (String[] lianxiren2, final ContactBean cb, final int position) {
			new AlertDialog.Builder(getActivity())
					.setTitle(cb.getDisplayName())
					.setItems(lianxiren2, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0://拨打电话
									toPhone = cb.getPhoneNum();
									toName = cb.getDisplayName();
									Intent it=new Intent();
									it.setClass(getActivity(), Callphone.class);
									it.putExtra("number", toPhone);
									it.putExtra("name", toName);
									it.putExtra("call", "2");
									startActivityForResult(it, 5);
									break;
								case 1://发送短信
									Map<String, String> Params=new HashMap<String, String>();
									Params.put("phoneNumber", cb.getPhoneNum());
									BaseIntentUtil.intentSysDefault2(getActivity(), SMSInfomation.class,Params);
								break;
								case 2://查看详细
									Uri uri = Contacts.CONTENT_URI;
									// Builds the contact's URI from its id and lets the system
									// contacts app display it.
									Uri personUri = ContentUris.withAppendedId(uri, cb.getContactId());
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(personUri);
									startActivity(intent);
									break;
								case 3://删除该联系人
									showDelete(cb.getContactId(), position);
									break;
								default:
									break;
							}
						}
					}).show();
		}

	/**
	 * Asks for confirmation before deleting the contact with this id and removing the adapter row
	 * at position.
	 */
	private void showDelete(final int contactsID,final int position) {
				new AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("是否删除此联系人")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int whichButton) {
										Uri deleteUri = ContentUris.withAppendedId(
												Contacts.CONTENT_URI, contactsID);
										Uri lookupUri = Contacts.getLookupUri(getActivity()
												.getContentResolver(), deleteUri);
										// The provider row is deleted only when the contact still
										// resolves to a lookup URI; the adapter row is removed in
										// either case.
										if (lookupUri != null) {
											getActivity().getContentResolver().delete(
													deleteUri, null, null);
										}
										adapter.remove(position);
										adapter.notifyDataSetChanged();
										Toast.makeText(getActivity(),"该联系人已经被删除.", Toast.LENGTH_SHORT).show();
										// Half a second later MyContactHandler receives message 1
										// and re-runs init, reloading the list from the provider.
										handle.sendEmptyMessageDelayed(1,500);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int whichButton) {
									}
								}).show();
	}
	
	/**
	 * Two steps: group-membership rows give raw contact ids, raw contacts give contact ids, then
	 * one bean is built per contact that has a phone number.
	 */
	private void queryGroupMember(GroupBean gb){
		Cursor cursor = null;
		Cursor contactIdCursor = null;
		try{
			String[] RAW_PROJECTION =
				{
					ContactsContract.Data.RAW_CONTACT_ID,
				};
			cursor=getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, RAW_PROJECTION,
			ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'"
					+ " AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + gb.getId(), null,
							ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " asc");
			// The list starts with id 0 so that it stays well-formed when the group has no
			// members; raw contacts 12 and 15 give "_id IN ( 0,12,15)".
			StringBuilder inSelectionBff = new StringBuilder("_id IN ( 0");
			while(cursor.moveToNext()){
				inSelectionBff.append(',').append(cursor.getLong(0));
			}
			inSelectionBff.append(')');
			contactIdCursor=getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,new String[] { ContactsContract.RawContacts.CONTACT_ID },
					inSelectionBff.toString(), null,
					Contacts.DISPLAY_NAME  + "  COLLATE LOCALIZED asc ");
			// Used as a set, because several raw contacts can belong to one contact; each contact
			// id is kept once.
			Map<Integer, Integer> map = new HashMap<Integer, Integer>();
			while(contactIdCursor.moveToNext()){
				map.put(contactIdCursor.getInt(0), 1);
			}
			Set<Integer> set = map.keySet();
			Iterator<Integer> iter = set.iterator();
			List<ContactBean> list = new ArrayList<ContactBean>();
			// Iteration follows HashMap order, so the display-name sort requested in the query is
			// not kept in the list.
			while(iter.hasNext()){
				Integer key = iter.next();
				// A contact without phone rows returns null and is left out.
				ContactBean cb = queryMemberOfGroup(key);
				if(cb != null)
					list.add(cb);
			}
			// Unlike onQueryComplete, this replaces the adapter even when the list is empty, so an
			// empty group shows an empty list.
			setAdapter(list);
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(contactIdCursor != null){
				contactIdCursor.close();
			}
		}
	}
	
	/**
	 * Reads the phone rows of one contact. When the contact has several numbers, each row builds a
	 * new bean and the bean from the last row is returned; with no rows, null is returned.
	 */
	private ContactBean queryMemberOfGroup(int contactid){
		ContactBean cb = null;
		Cursor cursor = null;
		try{
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] {Phone._ID, Phone.DISPLAY_NAME, // 0,1
				Phone.NUMBER, "sort_key", // 2,3
				Phone.CONTACT_ID, Phone.PHOTO_ID, Contacts.LOOKUP_KEY };// 4,5,6
		cursor = getActivity().getContentResolver().query(uri, projection,"contact_id = " + contactid, null,null);
		if (cursor != null && cursor.getCount() > 0) {
			list = new ArrayList<ContactBean>();
			cursor.moveToFirst();
			String name, number, sortKey, lookUpKey;
			int contactId;
			Long photoId;
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				name = cursor.getString(1);
				number = cursor.getString(2);
				sortKey = cursor.getString(3);
				contactId = cursor.getInt(4);
				photoId = cursor.getLong(5);
				lookUpKey = cursor.getString(6);
				cb = new ContactBean();
				cb.setDisplayName(name);
				cb.setPhoneNum(number);
				cb.setSortKey(sortKey);
				cb.setContactId(contactId);
				cb.setPhotoId(photoId);
				cb.setLookUpKey(lookUpKey);
			}
		}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return cb;
	}
	
	/**
	 * Returns the thread id of the first SMS whose address contains the given text, or an empty
	 * string when none matches; wrapping the text in % makes partial numbers match.
	 */
	private String getSMSThreadId(String adddress) {
		String threadId = "";
		Cursor cursor = null;
		try{ 
			ContentResolver contentResolver = getActivity().getContentResolver();
			cursor = contentResolver.query(Uri.parse("content://sms"),
				SMS_COLUMNS, " address like ? ", new String[] { "%" + adddress + "%" }, null);
			if (null == cursor || cursor.getCount() <= 0) {
				return threadId;
			}
			cursor.moveToFirst();
			threadId = cursor.getString(0);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}

		return threadId;
	}
		@Override
		public void onResume() {
			super.onResume();
			//App统计
			MobclickAgent.onPageStart("ContactFragment");
			// Starts T9Service when a re-read was requested or the application has no cached
			// contact list yet.
			if(isRead||application.getContactBeanList()==null){
				Intent intent=new Intent(getActivity(), T9Service.class);
				getActivity().startService(intent);
				isOnr=true;
				isRead=false;
			}
		}
		@Override
		public void onPause() {
			super.onPause();
			//App统计
			MobclickAgent.onPageEnd("ContactFragment");
		}
		
		/**
		 * Broadcast action that switches the list between all contacts and one group.
		 */
		private String ACTION1="SET_DEFAULT_SIG";
		@Override
		public void onDestroy() {
		 super.onDestroy();
		 
		 stopReceiver1();
		}
		private BaseReceiver1 receiver1=null;
		public class BaseReceiver1 extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The "groupbean" extra holds a GroupBean as JSON. Id 0 reloads every contact; any
				// other id shows only that group's members.
				if (intent.getAction().equals(ACTION1)) {
					String str_bean = intent.getStringExtra("groupbean");
					Gson gson = new Gson();
					GroupBean gb = gson.fromJson(str_bean, GroupBean.class);
					if(gb.getId() == 0){
						init();
					}else{
						queryGroupMember(gb);
					}								
				}
			}
		}
	 //注册广播接收器
	 private void startReceiver1(){
	  // Registers at most once per fragment instance.
	  if(receiver1==null){
		  IntentFilter localIntentFilter = new IntentFilter(ACTION1);
		  receiver1 = new BaseReceiver1();
		  getActivity().registerReceiver(receiver1, localIntentFilter);
	  }
	 }
	 //注销广播接收器
	 private void stopReceiver1(){
	  if(receiver1!=null) 
		  getActivity().unregisterReceiver(receiver1); 
		  }
	
	/**
	 * Builds a device id from three hashes. The upper 64 bits come from the ANDROID_ID hash; the
	 * lower 64 bits hold the device id hash shifted into the upper half, combined by OR with the
	 * SIM serial hash. String concatenation turns a null value into the text "null", which still
	 * hashes to a fixed number.
	 */
	public static String getMyUUID(Context ctx){
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String uniqueId = deviceUuid.toString();
		Log.d("debug", "uuid=" + uniqueId);
		return uniqueId;
	}
	
	/**
	 * Set by onResume whenever it starts T9Service.
	 */
	public static boolean isOnr=false;
	
	/**
	 * On message 1 it re-runs init and then shows either the list or the new-contact panel,
	 * depending on whether the application holds a cached list; other message codes do nothing.
	 */
	public final class MyContactHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==1){
		    	init();
		    	if(application.getContactBeanList()==null){
		    		findList.setVisibility(View.INVISIBLE);
		    		personList.setVisibility(View.INVISIBLE);
		    		new_contact.setVisibility(View.VISIBLE);
		    	}else{
		    		findList.setVisibility(View.INVISIBLE);
		    		personList.setVisibility(View.VISIBLE);
		    		new_contact.setVisibility(View.INVISIBLE);
		    	}
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {//fragment可见状态改变时调用
		super.setUserVisibleHint(isVisibleToUser);
		// When the page becomes visible while a re-read is pending, the service is started and the
		// flag cleared; unlike onResume, this path leaves isOnr unchanged.
		if(isVisibleToUser&&isRead){//fragment可见并且需要查询通讯录
			Intent intent=new Intent(getActivity(), T9Service.class);
			getActivity().startService(intent);
			isRead=false;
		}
	}
}
