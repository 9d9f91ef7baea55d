/*
 * Tests the news list that merges the chosen feeds, newest first, and its empty state. A row
 * picked in SourceSelection changes which feeds are used. The list refreshes only after the main
 * looper has run the pending work and the activity has passed through pause and resume.
 */
package com.melnofen.community.rocktwp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NewsTest extends AppTest {
	@Test public void listsTheChosenFeedsItemsNewestFirst() throws Exception {
		useDistrict();
		final ActivityController<NewsMash> controller = Robolectric.buildActivity(NewsMash.class).setup();
		final NewsMash news = controller.get();
		final View list = news.findViewById(R.id.list);
		assertShows("[Honors] [Nov 11, 2026] [Break] [Nov 9, 2026] [Play] [Nov 4, 2026] [Board] [Nov 2, 2026] ", list);
		news.onOptionsItemSelected(shadowOf(news).getOptionsMenu().findItem(R.id.ab_settings));
		final SourceSelection sources = next(news);
		assertEquals("Setup Rock Township", sources.getTitle());
		((ListView) sources.findViewById(R.id.list)).performItemClick(null, 0, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(sources).getResultCode());
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().resume();
		assertShows("[Break] [Nov 9, 2026] [Board] [Nov 2, 2026] ", list);
	}

	@Test public void showsTheEmptyListWhenTheServerFails() throws Exception {
		useDistrict();
		final NewsMash news = Robolectric.buildActivity(NewsMash.class).setup().get();
		await(() -> text(news.findViewById(R.id.list)).contains("Honors"));
		// The server is stopped only once the first load has shown items, so it is the refresh
		// that fails.
		server.stop();
		news.onOptionsItemSelected(shadowOf(news).getOptionsMenu().findItem(R.id.ab_refresh));
		assertShows("[Nothing to show.] ", news.findViewById(android.R.id.content));
	}
}
