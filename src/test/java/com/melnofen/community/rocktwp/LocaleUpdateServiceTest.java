/*
 * Checks that a locale change clears the district content the app cached and reloads the home
 * screen from the server. The fifth row is removed from the server's data first, so the reload
 * shows up as the list losing its last entry.
 */
package com.melnofen.community.rocktwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import net.parentlink.common.DatabaseUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LocaleUpdateServiceTest extends AppTest {
	@Test public void dropsWhatWasSavedAndReloadsTheHomeScreen() throws Exception {
		useDistrict();
		final Application app = RuntimeEnvironment.getApplication();
		final HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		assertShows("[News] [Sports] [Facebook] [Twitter] [YouTube] ", home.findViewById(R.id.list));
		assertTrue(app.getFileStreamPath("home_screen.json").exists());
		server.data.getJSONObject("homescreen").getJSONArray("rows").remove(4);
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		final Intent start = await(() -> shadowOf(app).getNextStartedService());
		// Robolectric only records a started service and does not run it, so the test builds the
		// service and calls onHandleIntent with the intent the broadcast produced.
		Robolectric.buildService(LocaleUpdateService.class, start).create().get().onHandleIntent(start);
		assertFalse(app.getFileStreamPath("home_screen.json").exists());
		final Cursor feeds = DatabaseUtil.executeSelectQuery("SELECT * FROM Feed");
		assertEquals(0, feeds.getCount());
		feeds.close();
		assertTrue(PLUtil.isResourceStale(PLUtil.Resource.SCHOOL_INFO));
		assertShows("[News] [Sports] [Facebook] [Twitter] ", home.findViewById(R.id.list));
	}
}
