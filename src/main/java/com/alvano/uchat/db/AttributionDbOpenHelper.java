/*
 * Opens the SQLite file location.db3 at schema version 1 and supplies names for its Mobile table
 * and columns. onCreate and onUpgrade are both empty, so this helper never creates, alters or
 * drops a table, and reads through it only see tables the file already holds.
 */
package com.alvano.uchat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class AttributionDbOpenHelper extends SQLiteOpenHelper {
    
	private static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "location.db3";

	public AttributionDbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	
	/**
	 * Implementing BaseColumns also brings in the _ID and _COUNT names.
	 */
	public static final class AttributionTableColumns implements BaseColumns {
		
		public static final String NUMBER = "number";
		
		public static final String AREA = "area";
		
		public static final String CITY = "city";
		
		public static final String MOBILE = "mobile";
		
		public static final String LOCATION = "location";
	}
	
	public static final class AttributionTableNames {
		
		public static final String TABLE_NAME_MOB = "Mobile";
	}
}
