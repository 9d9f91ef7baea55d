/*
 * Tests how the splash screen picks the next screen, counts launches for the share popup and
 * refreshes district info. launch builds the splash screen and returns the activity it starts.
 * School info is fetched only when its stored update time is stale, so the tests clear that time
 * to force a new fetch.
 */
package com.melnofen.community.rocktwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenTest extends AppTest {
	private Object launch() throws Exception {
		return next(Robolectric.buildActivity(SplashScreen.class).setup().get());
	}

	private JSONObject settings() throws Exception {
		return server.data.getJSONObject("district").getJSONObject("settings");
	}

	/**
	 * Reads the count and closes the cursor before returning.
	 */
	private static int rows(String table) {
		final Cursor c = DatabaseUtil.executeSelectQuery("SELECT * FROM " + table);
		final int count = c.getCount();
		c.close();
		return count;
	}

	@Test public void opensLoginWhenLoginIsForcedOrPublicInfoIsOffAndHomeOtherwise() throws Exception {
		SettingsManager.setString(Setting.VirtualHost, address());
		// With neither forced login nor public info, Login opens with hideBack set. Once public
		// info is on and school info is fetched again, the home screen opens instead.
		settings().put("LoginForced", false).put("PublicInfo", false);
		assertTrue(((Login) launch()).getIntent().getBooleanExtra("hideBack", false));
		settings().put("PublicInfo", true);
		PLUtil.clearUpdatedTime(PLUtil.Resource.SCHOOL_INFO);
		assertTrue(launch() instanceof HomeScreen);
	}

	@Test public void countsLaunchesUntilTheSharePopupIsShown() throws Exception {
		launch();
		launch();
		assertEquals(2, SettingsManager.getInteger(Setting.SharePopupLaunchCount, 0));
		SettingsManager.setBoolean(Setting.SharePopupShown, true);
		launch();
		// Once SharePopupShown is set, launches are no longer counted, so the count stays at 2.
		assertEquals(2, SettingsManager.getInteger(Setting.SharePopupLaunchCount, 0));
	}

	@Test public void fetchesAndStoresStaleDistrictInfoOnly() throws Exception {
		SettingsManager.setString(Setting.VirtualHost, address());
		launch();
		assertEquals("Use your Rock Township district account.", SettingsManager.getString(Setting.LoginHelpText, null));
		assertEquals(9, rows("Feed"));
		assertEquals(4, rows("CustomLink"));
		assertEquals(1, SettingsManager.getInteger(Setting.SportScoreSelected, -1));
		assertTrue(SettingsManager.getBoolean(Setting.fromKey("facebook_multiple"), false));
		settings().put("LoginHelpText", "New help");
		// A launch while school info is still fresh keeps the old help text; the new text arrives
		// only after the update time is cleared.
		launch();
		assertEquals("Use your Rock Township district account.", SettingsManager.getString(Setting.LoginHelpText, null));
		PLUtil.clearUpdatedTime(PLUtil.Resource.SCHOOL_INFO);
		launch();
		assertEquals("New help", SettingsManager.getString(Setting.LoginHelpText, null));
	}
}
