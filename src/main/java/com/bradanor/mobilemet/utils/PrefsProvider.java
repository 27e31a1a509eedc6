/*
 * Stores app preferences in three tables, saved places in locs, the options row and auth, behind a
 * content provider whose UriMatcher routes four paths. Queries supply a default column list when
 * none is given; the options path joins options to locs on the place id and wraps the result in an
 * OptionsCursor. Inserting a place whose insert fails falls back to updating the row with the same
 * name, and auth inserts reuse an existing row and only insert into an empty table, under a lock.
 * Only updates to options notify listeners, and only through the provider's own observers list.
 */
package com.bradanor.mobilemet.utils;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.baronweather.forecastsdk.utils.Logger;

import prefs.OptionsCursor;
import prefs.PrefsDatabaseHelper;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class PrefsProvider extends ContentProvider {

	public static final String TAG = "BaronWx:Prefs";

	/**
	 * The matcher and URIs below are built from this value when the class loads, so a later change
	 * does not reach them.
	 */
	public static String AUTHORITY = "stormhunterweather.android.prefs";
	public static final Uri CONTENT_OBSERVER_URI=Uri.parse("content://"+AUTHORITY);

	public static final Uri PLACES_URI=Uri.parse(CONTENT_OBSERVER_URI+"/places");
	public static final Uri OPTIONS_URI=Uri.parse(CONTENT_OBSERVER_URI+"/options");
	public static final Uri AUTH_URI=Uri.parse(CONTENT_OBSERVER_URI+"/auth");

	public static final UriMatcher uriMatcher;
	private static final int LOCS=1;
	private static final int LOC=2;
	private static final int OPTIONS=3;
	private static final int AUTH=4;

	static {//build the URI matcher, add supported routes
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY,"places",LOCS);//index
		// # matches only digits, so places/abc is NO_MATCH.
		uriMatcher.addURI(AUTHORITY,"places/#",LOC);//read
		uriMatcher.addURI(AUTHORITY,"options",OPTIONS);//read/write
		uriMatcher.addURI(AUTHORITY,"auth",AUTH);//auth
	}

	/**
	 * Default projections that query uses when the caller passes null columns.
	 */
	public static final String[] locColumns=new String[] {"_id","name","lat","lon","country"};
	/**
	 * Mixes options columns with locs columns, read through the join on options.place.
	 */
	public static final String[] optionColumns=new String[] {"usemetric","tab","place","name","lat","lon","country","satellite","product","legends","gpsmode"};
	public static final String[] authColumns=new String[] {"key","secret"};

	public final ArrayList<ContentObserver> observers=new ArrayList<ContentObserver>();
	/**
	 * Serializes the auth insert so two callers cannot both find the table empty and both insert.
	 */
	public final Object lock=new Object();

	public PrefsDatabaseHelper dbHelper;

	public PrefsProvider() {	}

	@Override
	public int delete(Uri uri, String where, String[] args) {

		int result=0;

		switch(uriMatcher.match(uri)) {
		// Only places/# deletes. The plain places URI, options and any unmatched URI delete nothing
		// and return 0.
		case LOC:
			// The id comes from the path and is bound as an argument; the caller's selection is
			// replaced.
			String[] localArgs={uri.getLastPathSegment()};
			where="_id = ?";
			result=dbHelper.getWritableDatabase().delete("locs",where,localArgs);
			break;
		case AUTH:
			// The caller's selection is used as given; a null where deletes every auth row.
			result=dbHelper.getWritableDatabase().delete("auth",where,args);
			break;
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri,ContentValues values) {

		switch(uriMatcher.match(uri)) {
		case LOCS:
			SQLiteDatabase db=dbHelper.getWritableDatabase();
			long newID=db.insert("locs",null,values);
			// On -1 the row with the same name is looked up; if found, its values are overwritten
			// and its id returned, so re-adding a known place named X stored as id 3 yields
			// places/3. A null name returns null.
			if (newID==-1) {
				String name=values.getAsString("name");
				if (name!=null) {
					Cursor cursor=db.query("locs",new String[]{"_id"},"name = ?",new String[]{name},null,null,null);
					try {
						if (cursor!=null && cursor.moveToFirst()) {
							newID=cursor.getLong(0);
						} else { newID=-1; }
					} finally {
						if (cursor!=null) cursor.close();
					}
				}
				if (newID==-1) {
					//insert failed and doesn't exist...
					return null;
				} else {
					//its a duplicate, update the existing row
					db.update("locs",values,"_id = ?",new String[]{ Long.toString(newID)});
				}
			}
			return ContentUris.withAppendedId(PLACES_URI,newID);
		case AUTH:
			String host=values.getAsString("host");
			String parentKey=values.getAsString("parentKey");
			// Both host and parentKey are required; missing either returns null without writing.
			if (host==null || parentKey==null) return null;
			synchronized (lock) {
				long rowId;
				db=dbHelper.getWritableDatabase();
				// key and secret are forced to empty strings before any insert.
				values.put("key","");
				values.put("secret","");
				rowId=-1;
				//reuse the first existing row, insert only into an empty table
				try {
					Cursor cursor=db.query("auth",null,null,null,null,null,null);
					// If any row exists, its first column becomes rowId and nothing is inserted;
					// only an empty table gets the new row.
					if (cursor.getCount()>0) {
						cursor.moveToFirst();
						rowId=cursor.getInt(0);
					} else {
						rowId = db.insert("auth",null,values);
					}
					cursor.close();
				} catch (SQLiteConstraintException e) {
				}
				// Reached when the insert failed; the row matching host and parentKey is used
				// instead, and null is returned if none exists or it already holds a non-empty
				// key.
				if (rowId==-1) {
					Cursor c = db.query("auth",new String[]{"_id"},"host = ? and parentKey = ?",new String[]{host, parentKey},null,null,null);
					long authId=-1;
					if (c!=null) {
						try {
							if (c.moveToFirst()) {
								authId=c.getLong(0);
							}
						} finally {
							c.close();
						}
					}
					if (authId==-1) {
						//insert failed and doesn't exist...
						return null;
					} else {
						rowId = authId;
						c = db.query("auth", authColumns, "_id = ?", new String[]{String.valueOf(rowId)}, null, null, null);
						String OAuthKey=null;
						if (c!=null) {
							try {
								if (c.moveToFirst()) {
									OAuthKey = c.getString(0);
								}
							} finally {
								c.close();
							}
						}
						if(OAuthKey!=null && OAuthKey.length()>0) {//the existing entry already has a key
							return null;
						}
					}
				}
				// Returns the bare auth URI, with no row id.
				return AUTH_URI;
			}
		}
		// LOC, OPTIONS and unmatched URIs cannot insert and return null.
		return null;
	}

	@Override
	public boolean onCreate() {
		Context context=getContext();
		dbHelper = new PrefsDatabaseHelper(this, context);
		Logger.wLog(TAG,"PrefsProvider created",context);
		return true;
	}

	@Override
	public Cursor query(Uri uri,String[] columns, String where, String[] args,String sort) {

		String table;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch(uriMatcher.match(uri)) {
		case LOCS:
			table="locs";
			if (columns==null) columns=locColumns;
			break;
		case LOC:
			String rowID=uri.getLastPathSegment();
			table="locs";
			// The path segment is concatenated into the filter; the # pattern limits it to digits.
			qb.appendWhere("_id = "+rowID);
			if (columns==null) columns=locColumns;
			break;
		case OPTIONS:
			// The left outer join keeps options rows whose place has no locs row, giving null
			// place columns.
			table="options left outer join locs on (locs._id = options.place)";
			if (columns==null) columns=optionColumns;
			break;
		case AUTH:
			table="auth";
			if(columns==null) columns=authColumns;
			break;
		default:
			return null;
		}

		qb.setTables(table);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// No notification URI is set on the cursor, so it is not refreshed by content changes.
		Cursor cursor = qb.query(db,columns,where,args,null,null,sort);
		// Matching the URI again, only the options route is wrapped in OptionsCursor.
		return uriMatcher.match(uri)==OPTIONS?new OptionsCursor(this,cursor) : cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,String[] args) {

		int result=0;

		String table;

		switch(uriMatcher.match(uri)) {
		// LOCS, OPTIONS and AUTH pass the caller's selection through; a null where updates every
		// row of the table.
		case LOCS:
			table="locs";
			break;
		case LOC:// this needs to specify the rowname
			// The id from the path replaces the caller's where and args.
			String rowID=uri.getLastPathSegment();
			where="_id = ?";
			args=new String[]{rowID};
			table="locs";
			break;
		case OPTIONS:
			table="options";
			break;
		case AUTH:
			table="auth";
			break;
		default:
			return result;
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		result = db.update(table,values,where,args);

		// Observers are told only when an options update changed at least one row, with selfChange
		// false and the request URI.
		if (uriMatcher.match(uri)==OPTIONS && result!=0) for (ContentObserver observer : observers) observer.dispatchChange(false,uri);
		return result;
	}
}
