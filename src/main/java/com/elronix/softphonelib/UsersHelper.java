package com.elronix.softphonelib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UsersHelper extends SQLiteOpenHelper {
	// The users Helper needs the Context and SQLite factory information to
	// complete its initialization
	private static final String DATABASE_NAME = "Users";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Package-private, so only code in this package opens the Users database.
	 */
	UsersHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// When the Users database does not yet exist, SQLiteOpenHelper invokes
	// onCreate(), which in turn calls onCreate() in UsersDb.
	public void onCreate(SQLiteDatabase db) {
		UsersDb.onCreate(db);
	}

	// When the version number specified by DATABASE_VERSION is different from
	// the value in the Users database, SQLiteOpenHelper invokes onUpgrade,
	// which in turn calls onUpgrade() in UsersDb.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		UsersDb.onUpgrade(db, oldVersion, newVersion);
	}
}
