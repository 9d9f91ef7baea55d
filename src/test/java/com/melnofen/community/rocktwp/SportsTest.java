/*
 * Tests the sports screen, which shows one action-bar tab per source: the news list, score pages
 * and sites. Switching tabs hides and shows fragments found by tag rather than replacing them. The
 * picked score page is stored in SportScoreSelected and used again after recreation. With no
 * district chosen, the screen shows an error and finishes once the dialog is dismissed.
 */
package com.melnofen.community.rocktwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SportsTest extends AppTest {
	/**
	 * Returns the last URL loaded into the WebView that serves as the view of the fragment with
	 * this tag.
	 */
	private static String page(Sports sports, String tag) {
		return shadowOf((WebView) sports.getSupportFragmentManager().findFragmentByTag(tag).getView()).getLastLoadedUrl();
	}

	@Test public void showsATabPerSourceAndKeepsThePickedScorePage() throws Exception {
		useDistrict();
		final Sports sports = Robolectric.buildActivity(Sports.class).setup().get();
		final ActionBar bar = sports.getActionBar();
		assertEquals(3, bar.getTabCount());
		assertShows("[Seniors] [Nov 8, 2026] [Playoffs] [Nov 7, 2026] [Recap] [Nov 5, 2026] [Homecoming] [Nov 1, 2026] ", sports.getSupportFragmentManager().findFragmentByTag("mash").getView());
		bar.selectTab(bar.getTabAt(1));
		// Selecting a tab commits fragment changes asynchronously, so the main looper is drained
		// before checking which fragments are hidden.
		shadowOf(Looper.getMainLooper()).idle();
		final Fragment mash = sports.getSupportFragmentManager().findFragmentByTag("mash");
		assertTrue(mash.isHidden());
		assertFalse(sports.getSupportFragmentManager().findFragmentByTag("scores").isHidden());
		assertEquals("https://www.example.org/score/1", page(sports, "scores"));
		assertEquals("https://www.example.org/athletics", page(sports, "sites"));
		sports.onOptionsItemSelected(shadowOf(sports).getOptionsMenu().findItem(R.id.ab_settings));
		final SportsPageSelector selector = next(sports);
		shadowOf(selector).setCallingActivity(sports.getComponentName());
		((ListView) selector.findViewById(R.id.list)).performItemClick(null, 1, 2);
		shadowOf(sports).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), null);
		assertEquals("https://www.example.org/score/2", page(sports, "scores"));
		assertEquals(2, SettingsManager.getInteger(Setting.SportScoreSelected, -1));
		// recreate goes through saved state. A count of three fragments afterwards shows the
		// restored ones were reused rather than added again.
		final Sports again = Robolectric.buildActivity(Sports.class).setup().recreate().get();
		assertEquals("https://www.example.org/score/2", page(again, "scores"));
		assertEquals(3, again.getSupportFragmentManager().getFragments().size());
	}

	@Test public void closesAfterTheErrorWhenThereIsNoSource() throws Exception {
		// No district is chosen in this test, so there is no source to show.
		final Sports sports = Robolectric.buildActivity(Sports.class).setup().saveInstanceState(new Bundle()).get();
		final AlertDialog dialog = dialog();
		assertEquals("An error has occurred. Please try again later.", shadowOf(dialog).getMessage());
		dialog.dismiss();
		// The screen finishes from the dialog's dismiss handling, which runs only once the looper
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sports.isFinishing());
	}
}
