/*
 * Exercises PrefsProvider through the ContentResolver under Robolectric: places addressed as a
 * list or by id, the single options row joined with its chosen place, and the auth entry. Helpers
 * build ContentValues, read one column of the first row, and count rows, each closing its cursor.
 * The tests pin down which URI forms each operation honours, when an id in the URI overrides the
 * selection, and when options observers are notified.
 */
package com.bradanor.mobilemet.utils;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsProviderTest {

	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver=RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Longitude is fixed, so only name, lat and country vary between places.
	 */
	private Uri addPlace(String name, double lat, String country) {
		ContentValues values=new ContentValues();
		values.put("name",name);
		values.put("lat",lat);
		values.put("lon",10.7);
		values.put("country",country);
		return resolver.insert(PrefsProvider.PLACES_URI,values);
	}

	/**
	 * Takes alternating column and value strings, so an odd count fails on pairs[i+1]. Values go
	 * in as text, e.g. usemetric "1".
	 */
	private ContentValues values(String... pairs) {
		ContentValues values=new ContentValues();
		for (int i=0;i<pairs.length;i+=2) values.put(pairs[i],pairs[i+1]);
		return values;
	}

	/**
	 * Returns null both for an empty cursor and for a NULL column value.
	 */
	private String read(Uri uri, String column) {
		try (Cursor c=resolver.query(uri,null,null,null,null)) {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		}
	}

	private int count(Uri uri) {
		try (Cursor c=resolver.query(uri,null,null,null,null)) {
			return c.getCount();
		}
	}

	@Test
	public void insertPlaceReturnsItsUriAndSameNameOverwrites() {
		Uri oslo=addPlace("Oslo",59.9,"NO");
		assertEquals(Uri.parse("content://stormhunterweather.android.prefs/places/1"),oslo);
		assertEquals(Uri.parse("content://stormhunterweather.android.prefs/places/2"),addPlace("Bergen",60.4,"NO"));
		// Reinserting Oslo returns its old URI, places/1, keeps the count at 2 and replaces lat
		// 59.9 with 60.1, read back as the text "60.1".
		assertEquals(oslo,addPlace("Oslo",60.1,"NO"));
		assertEquals(2,count(PrefsProvider.PLACES_URI));
		assertEquals("60.1",read(oslo,"lat"));
	}

	@Test
	public void placesListAndReadOneById() {
		addPlace("Oslo",59.9,"NO");
		Uri bergen=addPlace("Bergen",60.4,"NO");
		// Sorted by name, Bergen precedes Oslo; index 1 of locColumns holds the name.
		try (Cursor c=resolver.query(PrefsProvider.PLACES_URI,null,null,null,"name")) {
			assertArrayEquals(PrefsProvider.locColumns,c.getColumnNames());
			assertTrue(c.moveToFirst());
			assertEquals("Bergen",c.getString(1));
			assertTrue(c.moveToNext());
			assertEquals("Oslo",c.getString(1));
		}
		assertEquals("Bergen",read(bergen,"name"));
		assertEquals(1,count(bergen));
	}

	@Test
	public void updatePlacesByIdOrSelection() {
		Uri oslo=addPlace("Oslo",59.9,"NO");
		Uri bergen=addPlace("Bergen",60.4,"NO");
		// The id in the URI decides: the selection names Bergen, yet Oslo is the one row changed,
		// so the selection is not applied here.
		assertEquals(1,resolver.update(oslo,values("country","SE"),"name = ?",new String[] {"Bergen"}));
		assertEquals("SE",read(oslo,"country"));
		assertEquals("NO",read(bergen,"country"));
		assertEquals(2,resolver.update(PrefsProvider.PLACES_URI,values("country","DK"),null,null));
		assertEquals("DK",read(bergen,"country"));
	}

	@Test
	public void deleteRemovesOnlyThePlaceNamedById() {
		Uri oslo=addPlace("Oslo",59.9,"NO");
		addPlace("Bergen",60.4,"NO");
		// Delete on the list URI removes nothing; only a row URI deletes, and again its id
		// outweighs the selection.
		assertEquals(0,resolver.delete(PrefsProvider.PLACES_URI,null,null));
		assertEquals(1,resolver.delete(oslo,"name = ?",new String[] {"Bergen"}));
		assertEquals(0,count(oslo));
		assertEquals(1,count(PrefsProvider.PLACES_URI));
	}

	@Test
	public void optionsAreJoinedWithTheChosenPlace() {
		addPlace("Oslo",59.9,"NO");
		Uri bergen=addPlace("Bergen",60.4,"NO");
		// Before a place is chosen, the options row carries no place name.
		assertNull(read(PrefsProvider.OPTIONS_URI,"name"));
		// place takes the row id, the last segment of the place URI, here "2".
		resolver.update(PrefsProvider.OPTIONS_URI,values("place",bergen.getLastPathSegment()),null,null);
		try (Cursor c=resolver.query(PrefsProvider.OPTIONS_URI,null,null,null,null)) {
			assertArrayEquals(PrefsProvider.optionColumns,c.getColumnNames());
			assertEquals(1,c.getCount());
			assertTrue(c.moveToFirst());
			assertEquals("Bergen",c.getString(c.getColumnIndexOrThrow("name")));
			assertEquals(0,c.getInt(c.getColumnIndexOrThrow("usemetric")));
		}
	}

	@Test
	public void optionsObserversHearOnlyUpdatesThatChangeARow() {
		int[] heard={0};
		ContentObserver observer=new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				heard[0]++;
			}
		};
		Cursor c=resolver.query(PrefsProvider.OPTIONS_URI,null,null,null,null);
		c.registerContentObserver(observer);
		// The update changes one row, so the observer hears it once.
		assertEquals(1,resolver.update(PrefsProvider.OPTIONS_URI,values("usemetric","1"),null,null));
		assertEquals(1,heard[0]);
		assertEquals("1",read(PrefsProvider.OPTIONS_URI,"usemetric"));
		// usemetric is now 1, so this selection matches nothing and no notification is sent.
		assertEquals(0,resolver.update(PrefsProvider.OPTIONS_URI,values("tab","2"),"usemetric = ?",new String[] {"0"}));
		assertEquals(1,heard[0]);
		// A places update leaves the options observer count unchanged.
		resolver.update(PrefsProvider.PLACES_URI,values("country","SE"),null,null);
		c.unregisterContentObserver(observer);
		// After unregistering, options updates are no longer heard.
		resolver.update(PrefsProvider.OPTIONS_URI,values("tab","3"),null,null);
		assertEquals(1,heard[0]);
		c.close();
	}

	@Test
	public void authInsertNeedsHostAndParentKeyAndKeepsOneRow() {
		// An auth insert needs both host and parentKey; with either missing, it returns null and
		// stores no row.
		assertNull(resolver.insert(PrefsProvider.AUTH_URI,values("host","api.example")));
		assertNull(resolver.insert(PrefsProvider.AUTH_URI,values("parentKey","p")));
		assertEquals(0,count(PrefsProvider.AUTH_URI));
		assertEquals(PrefsProvider.AUTH_URI,resolver.insert(PrefsProvider.AUTH_URI,values("host","api.example","parentKey","p","key","k")));
		// The key given at insert is not kept; the row starts with an empty key.
		assertEquals("",read(PrefsProvider.AUTH_URI,"key"));
		assertEquals(PrefsProvider.AUTH_URI,resolver.insert(PrefsProvider.AUTH_URI,values("host","other","parentKey","q")));
		assertEquals(1,count(PrefsProvider.AUTH_URI));
	}

	@Test
	public void credentialsAreStoredReadAndRemoved() {
		resolver.insert(PrefsProvider.AUTH_URI,values("host","api.example","parentKey","p"));
		// Key and secret arrive by update, which needs no selection to reach the one row.
		assertEquals(1,resolver.update(PrefsProvider.AUTH_URI,values("key","k1","secret","s1"),null,null));
		try (Cursor c=resolver.query(PrefsProvider.AUTH_URI,null,null,null,null)) {
			assertArrayEquals(PrefsProvider.authColumns,c.getColumnNames());
			assertTrue(c.moveToFirst());
			assertEquals("k1",c.getString(0));
			assertEquals("s1",c.getString(1));
		}
		assertEquals(1,resolver.delete(PrefsProvider.AUTH_URI,"host = ?",new String[] {"api.example"}));
		assertEquals(0,count(PrefsProvider.AUTH_URI));
	}
}
