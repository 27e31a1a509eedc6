/*
 * Builds the preferences schema once, when prefs.db is first created at version 1: places in locs,
 * a single options row, and auth entries.
 */
package prefs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradanor.mobilemet.utils.PrefsProvider;

/**
 * Opens the database behind PrefsProvider: the places (locs), the one options row and the auth entry.
 */
public class PrefsDatabaseHelper extends SQLiteOpenHelper {

	public PrefsDatabaseHelper(PrefsProvider provider, Context context) {
		super(context,"prefs.db",null,1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// UNIQUE on name makes a second place with the same name conflict instead of adding a row.
		db.execSQL("CREATE TABLE locs (_id INTEGER PRIMARY KEY, name TEXT UNIQUE, lat REAL, lon REAL, country TEXT);");
		db.execSQL("CREATE TABLE options (usemetric INTEGER DEFAULT 0, tab INTEGER DEFAULT 0, place INTEGER, satellite TEXT, product TEXT, legends INTEGER DEFAULT 0, gpsmode INTEGER DEFAULT 0);");
		// Seeds the one options row, so updates find a row to change; usemetric, tab, legends and
		// gpsmode start at 0, the rest NULL.
		db.execSQL("INSERT INTO options DEFAULT VALUES;");
		db.execSQL("CREATE TABLE auth (_id INTEGER PRIMARY KEY, key TEXT, secret TEXT, host TEXT, parentKey TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
