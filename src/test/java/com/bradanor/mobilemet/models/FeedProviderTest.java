/*
 * Exercises FeedProvider through the application's ContentResolver under Robolectric, with each
 * test starting from empty tables so row ids begin at 1. setUp registers the counter observer on
 * the provider's notification URI, and the shared changes field then records how many
 * notifications each insert, bulk insert, update or delete sends. Tests zero changes after their
 * setup writes so only the step under test is counted. Cursors are read through count, which
 * closes them.
 */
package com.bradanor.mobilemet.models;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.bradanor.mobilemet.utils.PrefsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FeedProviderTest {

	private ContentResolver resolver;
	private int changes;

	/**
	 * With no Handler, onChange runs inside the notifying call, so changes is already current when
	 * a resolver call returns.
	 */
	private final ContentObserver counter=new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			changes++;
		}
	};

	@Before
	public void setUp() {
		resolver=RuntimeEnvironment.getApplication().getContentResolver();
		resolver.registerContentObserver(FeedProvider.CONTENT_OBSERVER_URI,false,counter);
	}

	/**
	 * Inserts a feed with only its url and returns the row URI the provider builds, feeds/<id>.
	 */
	private Uri addFeed(String url) {
		ContentValues values=new ContentValues();
		values.put(FeedProvider.Feeds.URL,url);
		return resolver.insert(FeedProvider.Feeds.CONTENT_URI,values);
	}

	private ContentValues item(long feed, String title) {
		ContentValues values=new ContentValues();
		values.put(FeedProvider.Items.FEED,feed);
		values.put(FeedProvider.Items.TITLE,title);
		return values;
	}

	/**
	 * With no args given, the varargs array is empty, which suits a null or placeholder-free
	 * selection.
	 */
	private int count(Uri uri, String selection, String... args) {
		try (Cursor c=resolver.query(uri,null,selection,args,null)) {
			return c.getCount();
		}
	}

	@Test
	public void manifestStartsBothProviders() {
		assertEquals("com.bradanor.mobilemet",RuntimeEnvironment.getApplication().getPackageName());
		// getLocalContentProvider returns the in-process instance, so the check proves each
		// authority from the manifest resolves to the right class.
		assertTrue(resolver.acquireContentProviderClient("stormhunterweather.android.feedprovider").getLocalContentProvider() instanceof FeedProvider);
		assertTrue(resolver.acquireContentProviderClient(PrefsProvider.AUTHORITY).getLocalContentProvider() instanceof PrefsProvider);
		assertTrue(ShadowLog.getLogsForTag(PrefsProvider.TAG).stream().anyMatch(log -> log.msg.equals("PrefsProvider created")));
	}

	@Test
	public void insertReturnsRowUriAndNotifies() {
		// Feeds and items number their rows separately: feeds get 1 and 2, the first item gets 1,
		// and the three inserts give three notifications.
		assertEquals(Uri.parse("content://stormhunterweather.android.feedprovider/feeds/1"),addFeed("http://a/rss"));
		assertEquals(Uri.parse("content://stormhunterweather.android.feedprovider/feeds/2"),addFeed("http://b/rss"));
		assertEquals(Uri.parse("content://stormhunterweather.android.feedprovider/items/1"),resolver.insert(FeedProvider.Items.CONTENT_URI,item(2,"Storm")));
		assertEquals(3,changes);
	}

	@Test
	public void bulkInsertSkipsRejectedRowsAndNotifiesOnce() {
		// Worked case: the first row takes _id 7, the duplicate fails the primary key and is
		// skipped, and the third gets 8. So 2 of 3 rows land under a single notification.
		ContentValues first=item(1,"one");
		first.put(FeedProvider.Items._ID,7);
		ContentValues duplicate=item(1,"two");
		duplicate.put(FeedProvider.Items._ID,7);
		assertEquals(2,resolver.bulkInsert(FeedProvider.Items.CONTENT_URI,new ContentValues[] {first,duplicate,item(1,"three")}));
		assertEquals(1,changes);
		assertEquals(2,count(FeedProvider.Items.CONTENT_URI,null));
		assertTrue(ShadowLog.getLogsForTag("FeedProvider").stream().anyMatch(log -> log.msg.equals("bulkInsert 2 / 3 records")));

		// When every row is rejected, the result is 0 and no notification is sent.
		assertEquals(0,resolver.bulkInsert(FeedProvider.Items.CONTENT_URI,new ContentValues[] {duplicate}));
		assertEquals(1,changes);
	}

	@Test
	public void queryAppliesProjectionSelectionAndSortAndHearsLaterWrites() {
		addFeed("http://a/rss");
		addFeed("http://b/rss");
		Cursor c=resolver.query(FeedProvider.Feeds.CONTENT_URI,new String[] {FeedProvider.Feeds.URL},FeedProvider.Feeds.URL+" = ?",new String[] {"http://b/rss"},null);
		assertEquals(1,c.getColumnCount());
		assertTrue(c.moveToFirst());
		assertEquals("http://b/rss",c.getString(0));
		assertEquals(1,c.getCount());
		// Sorting by _id descending puts the second feed first.
		try (Cursor sorted=resolver.query(FeedProvider.Feeds.CONTENT_URI,null,null,null,FeedProvider.Feeds._ID+" DESC")) {
			assertTrue(sorted.moveToFirst());
			assertEquals("http://b/rss",sorted.getString(sorted.getColumnIndexOrThrow(FeedProvider.Feeds.URL)));
		}

		int[] heard={0};
		// The cursor from a feeds query hears an items insert, so its observer watches
		// provider-wide changes rather than one table.
		c.registerContentObserver(new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				heard[0]++;
			}
		});
		resolver.insert(FeedProvider.Items.CONTENT_URI,item(1,"Storm"));
		assertEquals(1,heard[0]);
		c.close();
	}

	@Test
	public void unroutedUrisDoNothing() {
		// feeds/1 is a single-row URI, which none of the operations route; they return null or 0
		// and write nothing.
		Uri row=addFeed("http://a/rss");
		changes=0;
		assertNull(resolver.query(row,null,null,null,null));
		assertNull(resolver.insert(row,item(1,"Storm")));
		assertEquals(0,resolver.bulkInsert(row,new ContentValues[] {item(1,"Storm")}));
		assertEquals(0,resolver.update(row,item(1,"Storm"),null,null));
		assertEquals(0,resolver.delete(row,null,null));
		assertEquals(1,count(FeedProvider.Feeds.CONTENT_URI,null));
		assertEquals(0,count(FeedProvider.Items.CONTENT_URI,null));
		// update and delete notify whatever they matched
		assertEquals(2,changes);
	}

	@Test
	public void updateChangesMatchingRowsAndNotifies() {
		// Two items belong to feed 1 and one to feed 2, so the feed = 1 update below matches 2
		// rows under one notification.
		resolver.bulkInsert(FeedProvider.Items.CONTENT_URI,new ContentValues[] {item(1,"a"),item(1,"b"),item(2,"c")});
		changes=0;
		ContentValues values=new ContentValues();
		values.put(FeedProvider.Items.AUTHOR,"met");
		assertEquals(2,resolver.update(FeedProvider.Items.CONTENT_URI,values,FeedProvider.Items.FEED+" = ?",new String[] {"1"}));
		assertEquals(1,changes);
		assertEquals(2,count(FeedProvider.Items.CONTENT_URI,FeedProvider.Items.AUTHOR+" = ?","met"));
	}

	@Test
	public void deleteRemovesMatchingRowsAndNotifies() {
		addFeed("http://a/rss");
		addFeed("http://b/rss");
		changes=0;
		assertEquals(1,resolver.delete(FeedProvider.Feeds.CONTENT_URI,FeedProvider.Feeds.URL+" = ?",new String[] {"http://a/rss"}));
		assertEquals(1,changes);
		assertEquals(1,count(FeedProvider.Feeds.CONTENT_URI,null));
	}

	@Test
	public void clearDatabaseEmptiesBothTablesAndKeepsThemUsable() {
		addFeed("http://a/rss");
		resolver.insert(FeedProvider.Items.CONTENT_URI,item(1,"Storm"));
		((FeedProvider) resolver.acquireContentProviderClient(FeedProvider.CONTENT_OBSERVER_URI).getLocalContentProvider()).clearDatabase();
		assertEquals(0,count(FeedProvider.Feeds.CONTENT_URI,null));
		assertEquals(0,count(FeedProvider.Items.CONTENT_URI,null));
		// Ids restart at 1 because an INTEGER PRIMARY KEY without AUTOINCREMENT takes the largest
		// rowid plus one, and the table is now empty.
		assertEquals(Uri.parse("content://stormhunterweather.android.feedprovider/feeds/1"),addFeed("http://a/rss"));
	}
}
