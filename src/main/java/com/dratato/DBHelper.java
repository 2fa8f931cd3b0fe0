package com.dratato;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the user row that HeartRateMonitor.data() reads, and the saved results in
 * heart. Every user column is read as a string.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "afdetect.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, age TEXT, "
				+ "gender TEXT, weight TEXT, height TEXT, auto_mode_enable TEXT, sound_enable TEXT)");
		db.execSQL("CREATE TABLE heart (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, "
				+ "description TEXT, img_loc TEXT)");

		// The default user: "--" means not given, so no share of the maximum rate is shown.
		// The start button stays as the layout has it, and the beep is on.
		ContentValues cv = new ContentValues();
		cv.put("age", "--");
		cv.put("gender", "--");
		cv.put("weight", "--");
		cv.put("height", "--");
		cv.put("auto_mode_enable", "false");
		cv.put("sound_enable", "true");
		db.insert("user", null, cv);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
