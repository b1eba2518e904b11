/*
 * Creates and owns the uchat.db SQLite schema: six tables for recent contacts, messages, the SIP
 * server address, number lists and per-user SIP addresses, with every non-key column stored as
 * text. onCreate builds all the tables and seeds the sip table with one default address. onUpgrade
 * drops all six and rebuilds them, so any version bump wipes the stored data. The nested classes
 * give callers the table names, column names and message type codes to use in queries.
 */
package com.alvano.uchat.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class UchatDbOpenHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "uchat.db";
	/**
	 * Default server address, written as the only row of the sip table when the database is first
	 * created.
	 */
	private static final String SIP_ADDRESS  = "sip.voicechat.example:5060";
	public UchatDbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs once, when uchat.db does not exist yet, and again from onUpgrade after the drops.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String create_table = "create table recentcontact ("
				+"_id integer primary key autoincrement,"
				+ "_count varchar(20),name varchar(20),number varchar(20),contact_time varchar(20),content varchar(20)"
				+ ")";
		db.execSQL(create_table);
		
		create_table = "create table messages ("
				+"_id integer primary key autoincrement,"
				+ "number varchar(20),_count varchar(20),type varchar(20),contact_time varchar(20),content varchar(20),show varchar(20),readed varchar(20)"
				+ ")";
		db.execSQL(create_table);
		
		create_table = "create table sip ("
				+"_id integer primary key autoincrement,"
				+ "sip_addr varchar(30)"
				+ ")";
		db.execSQL(create_table);
		
		create_table = "create table numberall ("
				+"_id integer primary key autoincrement,"
				+ "number varchar(30),"
				+ "location varchar(30)"
				+ ")";
		db.execSQL(create_table);
		
		create_table = "create table number ("
				+"_id integer primary key autoincrement,"
				+ "number varchar(30)"
				+ ")";
		db.execSQL(create_table);
		
		create_table = "create table usersip ("
				+"_id integer primary key autoincrement,"
				+ "number varchar(30),"
				+ "address varchar(30)"
				+ ")";
		db.execSQL(create_table);
		
		// The address is bound as an argument rather than concatenated into the SQL text.
		String sql="insert into sip(sip_addr) values(?)";
		db.execSQL(sql,new Object[]{SIP_ADDRESS});
		
	}

	/**
	 * Opens a readable connection and returns every column of every recentcontact row, unsorted;
	 * the caller must close the returned Cursor.
	 */
	public Cursor selectContent(){
		SQLiteDatabase sql = getReadableDatabase();
		return sql.query(UchatDbOpenHelper.UchatTableNames.TABLE_NAME_RECENT,  
                null, null, null, null, null, null);  
	}
	
	/**
	 * With DATABASE_VERSION at 1, this only runs once the constant is raised; existing rows are
	 * discarded, not migrated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS recentcontact");
		db.execSQL("DROP TABLE IF EXISTS messages");
		db.execSQL("DROP TABLE IF EXISTS sip");
		db.execSQL("DROP TABLE IF EXISTS number");
		db.execSQL("DROP TABLE IF EXISTS usersip");
		db.execSQL("DROP TABLE IF EXISTS numberall");
		onCreate(db);
	}

	
	public static final class UchatTableColumns implements BaseColumns {
		
		public static final String ID = "id";
		
		public static final String _COUNT = "_count";
		
		public static final String NAME = "name";
		
		public static final String NUMBER = "number";
		
		public static final String CONTENT = "content";
		
		public static final String CONTACT_TIME = "contact_time";
		
		public static final String SIP_ADDR = "sip_addr";
		
		public static final String TYPE = "type";
		
		public static final String SHOW = "show";
		
		public static final String ADDRESS = "address";
		
		public static final String LOCATION = "location";
		
		public static final String READED = "readed";
	}
	
	public static final class UchatTableNames {
		
		public static final String TABLE_NAME_RECENT = "recentcontact";
		
		public static final String TABLE_NAME_MESSAGE = "messages";
		
		public static final String TABLE_NAME_SIP = "sip";
		
		public static final String TABLE_NUMBER_ALL = "numberall";
		
		public static final String TABLE_NUMBER = "number";
		
		public static final String USER_NUMBER = "usersip";
	}
	
	/**
	 * Codes for the messages.type column, kept as strings because that column is varchar: 1 for
	 * received, 2 for sent.
	 */
	public static final class UchatMsgType {
		
		public static final String MSG_TYPE_SEND = "2";
		
		public static final String MSG_TYPE_RECEIVE = "1";
		
	}
}
