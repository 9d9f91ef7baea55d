/*
 * Tests the viewer that pages through the inbox stored on the device. The @Before step copies the
 * server's inbox into the InboxMessage table, unread and without message text. The viewer
 * therefore has to fetch each message's text and report reads and deletes to the server. The tests
 * check the title, the result intent, the table and the server's data.
 */
package com.melnofen.community.rocktwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.model.InboxMessage;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MessageViewPagerTest extends AppTest {
	// The server's messages stored without their text, as the inbox sync leaves them: 103, 102, 101, newest first.
	@Before public void storeInbox() throws Exception {
		useDistrict();
		PLUtil.setAuthToken("tok-jdoe");
		final JSONArray inbox = server.data.getJSONArray("inbox");
		for (int i = 0; i < inbox.length(); i++) {
			final JSONObject m = inbox.getJSONObject(i);
			// The values follow the column order of the INSERT below. The date string becomes
			// epoch milliseconds, and the attachments are kept as their JSON text.
			final Object[] row = {m.getInt("id"), m.getString("subject"), m.getString("sender"), DateTime.parse(m.getString("date")).getMillis(), m.getBoolean("anonymous"), m.getString("regarding"), m.getJSONArray("attachments").toString()};
			DatabaseUtil.executeBlock(db -> {
				db.getWritableDatabase().execSQL("INSERT INTO InboxMessage (id, subject, sender, date, anonymous, regarding, attachments, read, audioLength) VALUES (?, ?, ?, ?, ?, ?, ?, 0, 0)", row);
				return null;
			});
		}
	}

	private static MessageViewPager open(int id) {
		return Robolectric.buildActivity(MessageViewPager.class, new Intent().putExtra("id", id)).setup().get();
	}

	private static void select(MessageViewPager viewer, int item) {
		viewer.onOptionsItemSelected(shadowOf(viewer).getOptionsMenu().findItem(item));
	}

	/**
	 * Asks the pager's adapter for the item at the current position and reads that fragment's
	 * view.
	 */
	private static View page(MessageViewPager viewer) {
		final ViewPager pager = viewer.findViewById(R.id.article_pager);
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	/**
	 * Scans the server's inbox by id and returns null once a message has been deleted there.
	 */
	private JSONObject onServer(int id) throws Exception {
		final JSONArray inbox = server.data.getJSONArray("inbox");
		for (int i = 0; i < inbox.length(); i++) {
			if (inbox.getJSONObject(i).getInt("id") == id) {
				return inbox.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Deleting asks for confirmation first; the positive button confirms, and the viewer then
	 * finishes.
	 */
	private static void delete(MessageViewPager viewer) throws Exception {
		select(viewer, R.id.ab_trash);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(viewer::isFinishing);
	}

	/**
	 * Message 102 sits at index 1 of 3 (newest first), so the title reads 2 of 3. Previous moves
	 * to index 0, and a second previous wraps round to index 2 (3 of 3). Next then wraps back to
	 * index 0. readIndices records the pages in the order they were read: 1, 0, 2. Every local row
	 * ends up read, but the server marks only 101 and 103 as read. The delete then removes index
	 * 0, which is 103.
	 */
	@Test public void movesAroundMarksReadAndDeletes() throws Exception {
		final MessageViewPager viewer = open(102);
		assertEquals("2 of 3", viewer.getTitle());
		select(viewer, R.id.ab_previous);
		select(viewer, R.id.ab_previous);
		assertEquals("3 of 3", viewer.getTitle());
		select(viewer, R.id.ab_next);
		assertEquals("1 of 3", viewer.getTitle());
		assertEquals("[1, 0, 2]", shadowOf(viewer).getResultIntent().getIntegerArrayListExtra("readIndices").toString());
		for (InboxMessage m : DatabaseUtil.getInboxMessages()) {
			assertTrue(m.getRead());
		}
		assertTrue(await(() -> onServer(101).getBoolean("read") && onServer(103).getBoolean("read")));
		assertEquals(false, onServer(102).getBoolean("read"));
		delete(viewer);
		assertEquals(0, shadowOf(viewer).getResultIntent().getIntExtra("deletedIndex", -1));
		assertEquals(2, DatabaseUtil.getInboxMessages().size());
		assertTrue(await(() -> onServer(103) == null));
	}

	@Test public void fetchesAndShowsTheMessagesDetail() throws Exception {
		final MessageViewPager viewer = open(101);
		assertShows("[Trip] [Nov 03, 2026 - 08:00 AM EST] [Mr. Green] [Regarding:] [Field trip] [Audio (0:12)] ", page(viewer));
		assertEquals("Form: https://www.example.org/trip", DatabaseUtil.getInboxMessages().get(2).getPlainText());
		select(viewer, R.id.ab_previous);
		assertShows("[Bus] [Nov 06, 2026 - 02:30 AM EST] [Buses] ", page(viewer));
	}

	/**
	 * The server's first inbox entry is dropped after the table was filled, and opening 101 then
	 * shows the load error. Deleting 102 removes the local row. The lambda yields null while 102
	 * is still on the server, which is the outcome the test expects.
	 */
	@Test public void showsAFailedFetchAndKeepsAnAnonymousMessageOnTheServer() throws Exception {
		server.data.getJSONArray("inbox").remove(0);
		assertShows("[The message could not be loaded.] ", open(101).findViewById(R.id.error));
		delete(open(102));
		assertEquals(2, DatabaseUtil.getInboxMessages().size());
		assertNull(await(() -> onServer(102) == null ? true : null));
	}
}
