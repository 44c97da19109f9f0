package com.elronix.softphonelib;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema of the "Users" database: one row per number of a PBX directory user.
 */
public class UsersDb {

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Users (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, name TEXT, number TEXT, photo TEXT)");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS Users");
		onCreate(db);
	}
}
