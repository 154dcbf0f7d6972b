/*
 * Opens news.db through SQLiteOpenHelper with one helper instance for the process. It creates the
 * single feeds table on first use.
 */
package com.talvito.news.kuwait.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: one table, feeds, holding the tree of feed sources.
 */
public class InternalDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "news.db";
	private static final int DATABASE_VERSION = 1;

	private static InternalDatabaseHelper instance;

	public static synchronized InternalDatabaseHelper getInstance(Context context) {
		if (instance == null)
			instance = new InternalDatabaseHelper(context.getApplicationContext());
		return instance;
	}

	private InternalDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// parentid -1 marks a top-level row. leaf 0 marks a directory, direct 1 a web link and
		// defaultsource 1 a row from the sources list. position orders siblings.
		db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, icon TEXT, url TEXT,"
				+ " parentid INTEGER DEFAULT -1, invisible INTEGER DEFAULT 0, direct INTEGER DEFAULT 0,"
				+ " mobile INTEGER DEFAULT 0, leaf INTEGER DEFAULT 1, defaultsource INTEGER DEFAULT 0,"
				+ " position INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
