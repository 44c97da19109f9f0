/*
 * Creates the speeddials table the first time speeddials.db is opened. When DATABASE_VERSION
 * rises, onUpgrade drops the table and recreates it, so every stored speed dial is lost.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds the speeddials table.
 */
public class SpeedDialHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "speeddials.db";
    private static final int DATABASE_VERSION = 1;

    public SpeedDialHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the column name that Android cursor adapters expect. AUTOINCREMENT never reuses
        // the id of a deleted row.
        db.execSQL("CREATE TABLE speeddials (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, authkey TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS speeddials");
        onCreate(db);
    }
}
