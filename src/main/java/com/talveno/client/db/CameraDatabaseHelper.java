/*
 * Creates and versions the SQLite database that holds the single TableCameras table of saved
 * cameras. SQLiteOpenHelper calls onCreate the first time the database file is opened, and calls
 * onUpgrade when DATABASE_VERSION is higher than the version stored in the file.
 */
package com.talveno.client.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 描述：存储摄像头相关信息的数据库操作类。
 */
public class CameraDatabaseHelper extends SQLiteOpenHelper {

	static final String DATABASE_NAME = "remoteclient.db";
	/**
	 * Raising this number makes onUpgrade run, which drops the table, so every saved camera row is
	 * lost.
	 */
	static final int DATABASE_VERSION = 1;

	public CameraDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE TableCameras"
				+ "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "cam_name\tVARCHAR(30) NULL,"
				+ " dev_id\t        VARCHAR(30) NULL,"
				+ " dev_pwd \tVARCHAR(30) NULL,"
				+ " dev_ap_ssid VARCHAR(30) NULL,"
				+ " dev_ap_pwd  VARCHAR(30) NULL,"
				+ " wifi_ssid\tVARCHAR(30) NULL,"
				+ " wifi_pwd\tVARCHAR(30) NULL,"
				+ " favorite\tINTEGER DEFAULT(0),"
				+ " dev_type\tINTEGER DEFAULT(0),"
				+ " product_type\tINTEGER DEFAULT(-1),"
				+ " snapshot1\tBLOB,"
				+ " snapshot2\tBLOB,"
				+ " reserv1\tVARCHAR(30) NULL,"
				+ " reserv2 \tVARCHAR(50) NULL,"
				+ " reserv3 \tNUMERIC DEFAULT 0,"
				+ "reserv4 \tNUMERIC DEFAULT 0);" ;
		
		db.execSQL(sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table must be dropped first because the CREATE TABLE in onCreate has no IF NOT
		// EXISTS and would fail on an existing table.
		db.execSQL("DROP TABLE IF EXISTS TableCameras");
		onCreate(db);
	}
	
	
}
