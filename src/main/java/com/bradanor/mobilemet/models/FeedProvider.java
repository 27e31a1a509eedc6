/*
 * Serves two SQLite tables, feeds and items, to other components through a content provider. A
 * UriMatcher maps the two collection paths to table names, and each query, insert, update, delete
 * and bulk insert works on that table. Writes notify the single root URI, and query cursors listen
 * on that same URI, so a change to either table refreshes every open cursor. The database helper
 * is created in onCreate, which Android runs before the other provider methods, and clearDatabase
 * drops both tables and has the helper recreate them.
 */
package com.bradanor.mobilemet.models;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.baronweather.forecastsdk.controllers.ApplicationContextManager;
import com.baronweather.forecastsdk.utils.Logger;

import feeds.FeedDatabaseHelper;

public class FeedProvider extends ContentProvider {

	/**
	 * Column names of the feeds table; CONTENT_URI is the path the matcher maps to FEEDS.
	 */
	public static class Feeds {
		public static final Uri CONTENT_URI = Uri.parse("content://stormhunterweather.android.feedprovider/feeds");
		public static final String _ID = "_id";
		public static final String URL = "url";
		public static final String MODIFIED = "modified";
		public static final String ETAG = "etag";
	}
	public static class Items {
		public static final Uri CONTENT_URI = Uri.parse("content://stormhunterweather.android.feedprovider/items");
		public static final String _ID = "_id";
		public static final String FEED = "feed";
		public static final String TITLE = "title";
		public static final String AUTHOR = "author";
		public static final String CATEGORY = "category";
		public static final String URL = "url";
		public static final String URL_MIMETYPE = "url_mimetype";
		public static final String GUID = "guid";
		public static final String DATE = "date";
		public static final String DESCRIPTION = "description";
		public static final String CONTENT = "content";
		public static final String ICON = "icon";
	}

	/**
	 * Gives FEEDS or ITEMS only for the bare collection paths; a path with an appended row id such
	 * as feeds/5 yields NO_MATCH.
	 */
	public static final UriMatcher uriMatcher;
	private static final int FEEDS = 1;
	private static final int ITEMS = 2;
	
	static {//build the URI matcher, add supported routes
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("stormhunterweather.android.feedprovider","feeds",FEEDS);
		uriMatcher.addURI("stormhunterweather.android.feedprovider","items",ITEMS);
	}

	public FeedDatabaseHelper dbHelper;
	
	/**
	 * Every write notifies this one URI and every query cursor listens on it, so both tables share
	 * one change signal.
	 */
	public static final Uri CONTENT_OBSERVER_URI = Uri.parse("content://stormhunterweather.android.feedprovider");

	@Override
	public int delete(Uri uri,String where, String[] selectionArgs) {
		int count=0;

		// An unmatched URI leaves count at 0, yet the change notification below is still sent.
		switch(uriMatcher.match(uri)) {
		case FEEDS:
			count=dbHelper.getWritableDatabase().delete("feeds",where,selectionArgs);
			break;
		case ITEMS:
			count=dbHelper.getWritableDatabase().delete("items",where,selectionArgs);
			break;
		}
		getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);

		return count;
	}

	/**
	 * The helper's onCreate rebuilds the dropped tables, so callers get an empty schema; no
	 * notification is sent, so open cursors are not told.
	 */
	public void clearDatabase() {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS feeds;");
		db.execSQL("DROP TABLE IF EXISTS items;");
		dbHelper.onCreate(db);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri,ContentValues values) {

		Uri _uri=null;
		long rowID;

		switch(	uriMatcher.match(uri) ) {
		case FEEDS:
			rowID=dbHelper.getWritableDatabase().insert("feeds",null,values);
			// SQLiteDatabase.insert returns -1 on failure, so a failed insert still returns a URI,
			// ending in /-1, and only a positive id triggers the notification.
			_uri=ContentUris.withAppendedId(Feeds.CONTENT_URI,rowID);
			if (rowID>0)
				getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
			break;
		case ITEMS:
			rowID=dbHelper.getWritableDatabase().insert("items",null,values);
			_uri=ContentUris.withAppendedId(Items.CONTENT_URI,rowID);
			if (rowID>0)
				getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
			break;
		}
		// An unmatched URI returns null.
		return _uri;
	}

	@Override
	public boolean onCreate() {
		// Every other method reads dbHelper, so it depends on this running first.
		dbHelper = new FeedDatabaseHelper(getContext(),"feeds.db",null,1,1);
		return true;
	}

	@Override
	public Cursor query(Uri uri,String[] projection, String selection, String[] selectionArgs,String sortOrder) {//Execute a simple SQLite query
		Cursor c;
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		switch(uriMatcher.match(uri)) {
		case FEEDS:
			qBuilder.setTables("feeds");
			break;
		case ITEMS:
			qBuilder.setTables("items");
			break;
		default:
			// An unmatched URI returns null before the database is opened.
			return null;
		}
		try {
			SQLiteDatabase db=dbHelper.getReadableDatabase();
			c=qBuilder.query(db,projection,selection,selectionArgs,null,null,sortOrder);
			c.setNotificationUri(getContext().getContentResolver(),CONTENT_OBSERVER_URI);
		} catch (Exception e) {
			return null;
		}	
		return c;
	}

	@Override
	public int update(Uri uri,ContentValues values,String where, String[] selectionArgs) {

		int count=0;

		switch(uriMatcher.match(uri)) {
		case FEEDS:
			count=dbHelper.getWritableDatabase().update("feeds",values,where,selectionArgs);
			break;
		case ITEMS:
			count=dbHelper.getWritableDatabase().update("items",values,where,selectionArgs);
			break;
		}
		// Notifies even when no row changed or the URI did not match.
		getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);

		return count;
	}

	@Override
	public int bulkInsert(Uri uri,ContentValues[] values) {

		int count=0;

		String table;

		switch(uriMatcher.match(uri)) {
		case FEEDS:
			table="feeds";
			break;
		case ITEMS:
			table="items";
			break;
		// An unmatched URI returns 0 before the database is opened.
		default:
			return count;
		}

		SQLiteDatabase db=dbHelper.getWritableDatabase();

		try {
			// The inserts share one transaction; rows whose insert returns -1 are skipped but the
			// rest commit, so 10 values with 2 rejected give count 8. If an SQLException reaches
			// the catch, the success mark is never set and endTransaction rolls the batch back.
			db.beginTransaction();
			for (ContentValues value : values) {
				if (db.insert(table,null,value)!=-1)
					count++;
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// keep the number of rows inserted before the failure
		} finally {
			db.endTransaction();
		}

		// Logs the counted rows against the number supplied.
		Logger.dLog("FeedProvider","bulkInsert "+count+" / "+values.length+" records",ApplicationContextManager.getInstance().getAppContext());

		// Observers are notified only when at least one row was counted.
		if (count>0)
			getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);

		return count;
	}
}
