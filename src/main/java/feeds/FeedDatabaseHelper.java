/*
 * Creates the feed store's two tables, feeds and items, on first open. An item points at its feed
 * only through the integer feed column, so no constraint ties it to a feeds row.
 */
package feeds;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database behind FeedProvider, holding the feeds and items tables.
 */
public class FeedDatabaseHelper extends SQLiteOpenHelper {

	public FeedDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, int minimumSupportedVersion) {
		// Passing minimumSupportedVersion lets SQLiteOpenHelper delete and recreate a database
		// older than that version instead of upgrading it.
		super(context,name,factory,version,minimumSupportedVersion,null);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY, url TEXT, modified INTEGER, etag TEXT);");
		db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, feed INTEGER, title TEXT, author TEXT, category TEXT, url TEXT, url_mimetype TEXT, guid TEXT, date INTEGER, description TEXT, content TEXT, icon TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
