/*
 * Static helpers that look up contact names, contact ids, photo ids and photo bitmaps through the
 * contacts ContentResolver, turn millisecond timestamps into absolute or relative display strings,
 * read installed apps' labels and icons, classify phone numbers by length, and build the app's
 * databases directory path. The methods share no state. The cursor-based lookups close their
 * cursor in a finally block. getPhotoIdByNumber pairs with getBitmapByphoto, which treats its 0
 * result as "no photo". The relative formatters compare the time against the current clock and
 * against today's and tomorrow's midnight, taking labels such as "yesterday" from string
 * resources.
 */
package com.alvano.uchat.uitl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import com.alvano.uchat.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Tools {
	
	/**
	 * Result codes for getPhoneNumberType, chosen only by digit count: FIXED1 for 10 digits,
	 * FIXED3 for 11 digits that do not look mobile, FIXED2 for 12 digits, and NORMAL for any other
	 * length.
	 */
	public static final class NumberType {  
        /** 
         * 表示为普通号码 
         */  
        public static final int NUMBER_TYPE_NORMAL = 0x0000;      
        /** 
         * 表示为固定电话 
         */  
        public static final int NUMBER_TYPE_FIXED1 = 0x0001;  
        /** 
         * 表示为固定电话 
         */  
        public static final int NUMBER_TYPE_FIXED2 = 0x0002;  
        /** 
         * 表示为固定电话 
         */  
        public static final int NUMBER_TYPE_FIXED3 = 0x0003;  
        /** 
         * 表示为手机号码 
         */  
        public static final int NUMBER_TYPE_MOBILE = 0x0004;  
    } 
	
	private static final String TAG = "Tools";

	/* 
	 * 通过电话得姓名 
	 */  
	public static String getPersonNameByNumber(Context ctx, String number) {

		// Starts as the number itself, so a caller with no matching contact still gets something
		// to display.
		String name = number; // 默认用号码显示
		String[] projection = { PhoneLookup.DISPLAY_NAME };
		Cursor pCur = null;
		try {
			// The selection is exact string equality on the stored number, so a number saved with
			// different spacing or prefix does not match.
			pCur = ctx.getContentResolver().query(Phone.CONTENT_URI, projection,
					Phone.NUMBER + " = ?", new String[] { String.valueOf(number) }, null);

			if (pCur == null || pCur.getCount() == 0) {
                return name;
            }

            // Get Name
			for (int i = 0; i < pCur.getCount(); i++) {
				// Every matching row overwrites name, so when several contacts share the number,
				// the last row's display name is returned.
				pCur.moveToPosition(i);
				name = pCur.getString(pCur.getColumnIndex(PhoneLookup.DISPLAY_NAME));

			}
		} finally {
			if (pCur != null){
                pCur.close();
            }
        }
		return name;
	}

    /**
     * 通过姓名获取此联系人的contact_id
     */
    public static String getIdByName(Context ctx, String name){
        // Stays null when no phone row has this display name.
        String phoneId = null;
        String[] projection = { Phone.CONTACT_ID };
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(Phone.CONTENT_URI, projection,
                    Phone.DISPLAY_NAME + " = ?", new String[] { String.valueOf(name) }, null);
            if (cursor == null || cursor.getCount() == 0) {
                return phoneId;
            }

            for (int i = 0; i < cursor.getCount(); i++){
                // Each phone row of a contact carries the same contact id, so duplicates are
                // harmless. If different contacts share the name, the last row wins.
                cursor.moveToPosition(i);
                phoneId = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));

            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return phoneId;
    }

    public static long getPhotoIdByNumber(Context ctx, String number){
        // 0 is returned both when nothing matches and when the matched row has no photo, and
        // getBitmapByphoto treats 0 as "no photo".
        long phoneId = 0;
        String[] projection = { Phone.PHOTO_ID};
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(Phone.CONTENT_URI, projection,
                    Phone.NUMBER + " = ?", new String[] { String.valueOf(number) }, null);
            if (cursor == null || cursor.getCount() == 0) {
                return phoneId;
            }

            for (int i = 0; i < cursor.getCount(); i++){
                cursor.moveToPosition(i);
                phoneId = cursor.getLong(cursor.getColumnIndex(Phone.PHOTO_ID));

            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return phoneId;
    }
	
	public static String getDateFromMillis(long millis){
		Date date = new Date();
		// Formats in the device's default time zone. The locale only affects symbols, and this
		// numeric pattern uses none.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
		date.setTime(millis);
		return sdf.format(date);
	}
	
	public static String getHmFromMillis(long millis){
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.SIMPLIFIED_CHINESE);
		date.setTime(millis);
		return sdf.format(date);
	}
	
	public static String getHHFromMillis(long millis){
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
		date.setTime(millis);
		return sdf.format(date);
	}
	
   public static String getProgramNameByPackageName(Context context,   
            String packageName) {  
        PackageManager pm = context.getPackageManager();  
        String name = null;  
        try {  
            name = pm.getApplicationLabel(  
                    pm.getApplicationInfo(packageName,  
                            PackageManager.GET_META_DATA)).toString();  
        } catch (NameNotFoundException e) {  
            e.printStackTrace();  
        }  
        return name;  
    }  
   
   public static Drawable getAppIcon(Context context, String packname) {
       PackageManager pm = context.getPackageManager();
       Drawable drawable = null;
       try {
           ApplicationInfo info = pm.getApplicationInfo(packname, 0);
           // 获取图标
           drawable = info.loadIcon(pm);
       } catch (NameNotFoundException e) {
           e.printStackTrace();
       }
       return drawable;
   }

    /**
     * duration is whole minutes since time, truncated by integer division. For example, 90 minutes
     * gives "1" plus hours_ago, 1500 minutes gives yesterday, 4320 minutes gives "3" plus
     * days_ago, and 10080 minutes or more gives a yyyy-MM-dd date.
     */
    public static String getDate(Context ctx, long time) {
		int minuteperhour = 60;
		int minuteperday = 24 * minuteperhour;

		long newTime = (new Date()).getTime();
		long duration = (newTime - time) / (1000 * 60);

		String printTime;
		if (duration < minuteperhour) { // less than in one hour
			printTime = duration + " " + ctx.getString(R.string.mins_ago);
		} else if (duration >= minuteperhour && duration < minuteperday) { // in
																			// one
																			// day
			printTime = (duration / minuteperhour) + " " + ctx.getString(R.string.hours_ago);
		} else if (duration >= minuteperday && duration < 2 * minuteperday) {// between
																				// one
																				// and
																				// two
																				// days
			printTime = ctx.getString(R.string.yesterday);
		} else if (duration >= 2 * minuteperday && duration < 7 * minuteperday) {// between
																					// two
																					// and
																					// seven
																					// days
			printTime = (duration / minuteperday) + " " + ctx.getString(R.string.days_ago);
		} else {
			// No locale is given here, so the default locale is used, which does not change this
			// numeric pattern.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			printTime = sdf.format(new Date(time));
		}

		return printTime;
	}
	
   /**
    * Builds chat-list timestamps with clock time attached. Today gets a morning or afternoon
    * label, yesterday gets the yesterday string, 2 to 7 days ago gets the weekday, and anything
    * else gets month and day.
    */
   public static String getDatefromTime(Context ctx, long time){
	   
	   int minuteperhour = 60;
		int minuteperday = 24 * minuteperhour;
       //明天0点时间
       Calendar mDayTime = Calendar.getInstance();
       int year = mDayTime.get(Calendar.YEAR);
       int month = mDayTime.get(Calendar.MONTH) + 1;
       int day = mDayTime.get(Calendar.DAY_OF_MONTH);
       // Day plus one relies on Calendar's default leniency to roll into the next month or year,
       // for example January 31 becoming February 1. The result is tomorrow's midnight, the
       // exclusive end of "today".
       mDayTime.set(year, month - 1, day +1, 0, 0, 0);
       long currDayMillions = mDayTime.getTimeInMillis();

       //今天0点时间
       mDayTime.set(year, month - 1, day, 0, 0, 0);
       long preDayMillions = mDayTime.getTimeInMillis();

       //消息发送时间
       mDayTime.setTime(new Date(time));
       int timeMonth = mDayTime.get(Calendar.MONTH) + 1;
       int timeDay = mDayTime.get(Calendar.DAY_OF_MONTH);
       
       //判断消息发送时间
       long newTime = (new Date()).getTime();
       long duration = (newTime - time) / (1000 * 60);
       String printTime = "";
       if(time >= preDayMillions && time < currDayMillions){//今天
    	   String sj = "";
    	   SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.SIMPLIFIED_CHINESE);
    	   // Hours elapsed since midnight decide the label. For example, 13:05 is 13 hours in, so
    	   // it gets the afternoon label, and 11:59 gets the morning one.
    	   if ((time - preDayMillions) / (60 * 60 * 1000) >= 12) {
               sj = "下午";
           } else {
               sj = "早上";
           }     
           printTime = sj + " " + sdf.format(new Date(time));
       }else if(time < preDayMillions && ((preDayMillions - time) / (1000 * 60)) < minuteperday){//昨天
    	   SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.SIMPLIFIED_CHINESE);
           printTime = ctx.getString(R.string.yesterday) + " " + sdf.format(new Date(time));
       }else if (duration >= 2 * minuteperday && duration < 7 * minuteperday) {// between 两天和七天
    	   // EEEE gives the full weekday name in the default locale.
    	   SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
    	   SimpleDateFormat sdfhm = new SimpleDateFormat("HH:mm", Locale.SIMPLIFIED_CHINESE);
           printTime = sdf.format(new Date(time)) + " " + sdfhm.format(new Date(time));
       }else{
    	   SimpleDateFormat sdfhm = new SimpleDateFormat("HH:mm", Locale.SIMPLIFIED_CHINESE);
           // timeMonth already had 1 added, because Calendar months start at 0.
           printTime = timeMonth + "月" + timeDay + "日" + " " + sdfhm.format(new Date(time));
       }
       
       return printTime;
   }
   

	public static String setDateToMillis() {
		// The current epoch time in milliseconds, as a decimal string.
		return String.valueOf(System.currentTimeMillis());
	}
	
	/**
	 * Uses the same day boundaries as getDatefromTime but gives shorter output: only HH:mm for
	 * today, only the yesterday label, only the weekday, or only month and day.
	 */
	public static String getsmsTime(Context ctx, long time){//短信页面时间显示
	    
	    int minuteperhour = 60;
	    int minuteperday = 24 * minuteperhour;
	    //明天0点时间
	    Calendar mDayTime = Calendar.getInstance();
	    int year = mDayTime.get(Calendar.YEAR);
	    int month = mDayTime.get(Calendar.MONTH) + 1;
	    int day = mDayTime.get(Calendar.DAY_OF_MONTH);
	    mDayTime.set(year, month - 1, day +1, 0, 0, 0);
	    long currDayMillions = mDayTime.getTimeInMillis();

	    //今天0点时间
	    mDayTime.set(year, month - 1, day, 0, 0, 0);
	    long preDayMillions = mDayTime.getTimeInMillis();

	    //消息发送时间
	    mDayTime.setTime(new Date(time));
	    int timeMonth = mDayTime.get(Calendar.MONTH) + 1;
	    int timeDay = mDayTime.get(Calendar.DAY_OF_MONTH);
	    
	    //判断消息发送时间
	    long newTime = (new Date()).getTime();
	    long duration = (newTime - time) / (1000 * 60);
	    String printTime = "";
	    if(time >= preDayMillions && time < currDayMillions){//今天
	        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.SIMPLIFIED_CHINESE);
	        printTime = sdf.format(new Date(time));
	    }else if(time < preDayMillions && ((preDayMillions - time) / (1000 * 60)) < minuteperday){//昨天
	        printTime = ctx.getString(R.string.yesterday);
	    }else if (duration >= 2 * minuteperday && duration < 7 * minuteperday) {// between 两天和七天
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
            printTime = sdf.format(new Date(time));
	    }else{
	        printTime = timeMonth + "月" + timeDay + "日";
	    }
	    return printTime;
	}
	

	public static Bitmap getBitmapByPhotoId(Context ctx, long contactId){
	    Bitmap photo = null;
	    // The argument is appended to the Contacts URI, so it is used as a contact id, not as a
	    // photo row id.
	    Uri contactPhotoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI , contactId);
	    InputStream input = Contacts.openContactPhotoInputStream(ctx.getContentResolver(), contactPhotoUri);
	    photo = BitmapFactory.decodeStream(input);
	    
	    return photo;
	}

	public static Bitmap getBitmapByName(Context ctx, String phonename){//通过电话名字获取图片
	    Cursor cursor = null;
	    Cursor cursor1 = null;
	    Bitmap photo = null;
	    
        try {
            ContentResolver resolver = ctx.getContentResolver();
            // The argument is appended, without URI encoding, to the phones filter path, and only
            // the first row's photo id is used.
            Uri uri1 = Uri.parse("content://com.android.contacts/data/phones/filter/" + phonename);
            cursor = resolver.query(uri1,new String[]{Phone.PHOTO_ID},null,null,null);
            if(cursor.moveToFirst()) {
                String photoid = cursor.getString(0);
                // A contact without a photo has a null PHOTO_ID, and the method returns null
                // before running the second query.
                if(photoid == null){
                    return null;
                }
                // The photo id is joined directly into the selection to find the Data row whose
                // PHOTO blob holds the image bytes.
                cursor1 = resolver.query(Data.CONTENT_URI,new String[]{Photo.PHOTO}, Data._ID + "=" + photoid ,null,null);
                if(cursor1.moveToFirst()) {
                    byte[] photoicon = cursor1.getBlob(0);
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(photoicon); 
                    photo = BitmapFactory.decodeStream( inputStream );
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();
            if(cursor1 != null)
                cursor1.close();
        }
        
        return photo;
    }
	public static Bitmap getBitmapByphoto(Context ctx, long photoid){//通过photo_id获取图片
	    Bitmap photo = null;
	    Cursor cursor = null;
        try {
            ContentResolver resolver = ctx.getContentResolver();
            // 0 is the no-photo value from getPhotoIdByNumber, so no query is run for it.
            if(photoid == 0){
                return null;
            }
            cursor = resolver.query(Data.CONTENT_URI,new String[]{Photo.PHOTO}, Data._ID + "=" + photoid ,null,null);
            if(cursor.moveToFirst()) {
                byte[] photoicon = cursor.getBlob(0);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(photoicon); 
                photo = BitmapFactory.decodeStream( inputStream );
            }
        } finally {
            if(cursor != null)
                cursor.close();
        }
        
        return photo;
    }
	
	public static int getPhoneNumberType(String number) {  
        int resultCode = NumberType.NUMBER_TYPE_NORMAL;  
        // Only length and the first two characters are checked. For example, "13812345678" starts
        // with 1 followed by a non-zero digit, so it is MOBILE. "01012345678" is FIXED3. Any
        // length other than 10, 11 or 12 stays NORMAL. A null number throws.
        if (number.length() == 11) {  
            // 固定电话号码规则：区号3位或4位数字，第1位为0；主机号码由7位或8位数字组成  
            if ('1' == number.charAt(0) && '0' != number.charAt(1)) {  
                resultCode = NumberType.NUMBER_TYPE_MOBILE;  
            } else {  
                resultCode = NumberType.NUMBER_TYPE_FIXED3;  
            }  
        } else if(number.length() == 12) {  
            resultCode = NumberType.NUMBER_TYPE_FIXED2;  
        } else if(number.length() == 10) {  
            resultCode = NumberType.NUMBER_TYPE_FIXED1;  
        } 
        return resultCode;  
    } 
	
	public static String getDatabasePath(Context ctx){//获取数据库路径
        String currFilePath = ctx.getApplicationContext().getFilesDir().getAbsolutePath();
        // Keeps everything up to and including the last slash of the files directory. For example,
        // "<app dir>/files" becomes "<app dir>/", and adding "databases/" gives the sibling
        // databases folder.
        String filePath = currFilePath.substring(0,currFilePath.lastIndexOf("/") + 1);
        String newPackName = "databases/";
        String path = filePath + newPackName;
        System.out.println(path);
        return path;
    }
}
