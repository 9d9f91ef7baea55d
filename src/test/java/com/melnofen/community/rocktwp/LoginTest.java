/*
 * Drives the Login screen with a username and password and checks where each attempt leads. Each
 * test opens the screen through open, which picks the district first, then types credentials with
 * submit. It reads the outcome from the values PLUtil stores, the server's user records, the error
 * dialog or the next started activity.
 */
package com.melnofen.community.rocktwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.parentlink.common.CustomLink;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class LoginTest extends AppTest {
	/**
	 * Selects the district, then fully sets up Login with the given intent, so extras such as
	 * fromHomeScreen are already present when the activity is created.
	 */
	private Login open(Intent intent) {
		useDistrict();
		return Robolectric.buildActivity(Login.class, intent).setup().get();
	}

	/**
	 * Types into both fields and clicks the button, so validation runs just as it does for a
	 * user's tap.
	 */
	private static void submit(Login login, String username, String password) {
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
	}

	@Test public void logsInRegistersThePushTokenAndOpensTheHomeScreen() throws Exception {
		// A push token is stored and the inbox is marked fresh beforehand, so the test can see
		// that logging in sends the token to the server and makes the inbox stale.
		SettingsManager.setString(Setting.GcmToken, "push-1");
		PLUtil.setUpdatedTime(PLUtil.Resource.INBOX);
		final Login login = open(new Intent());
		submit(login, "jdoe", "rock2026");
		next(login);
		assertEquals("tok-jdoe", PLUtil.getAuthToken());
		assertEquals("jdoe", PLUtil.getLoginID());
		assertTrue(PLUtil.isResourceStale(PLUtil.Resource.INBOX));
		// The token reaches the server in the background, so the check polls the first user's
		// record until the field appears.
		assertEquals("push-1", await(() -> server.data.getJSONArray("users").getJSONObject(0).optString("pushToken", null)));
		assertTrue(login.isFinishing());
	}

	/**
	 * Four failures, each with its own message: a blank password, a wrong password, the second
	 * user as first set up, and that user again once its roles are changed to STAFF. No auth token
	 * is kept after any of them.
	 */
	@Test public void showsWhyALoginFails() throws Exception {
		final Login login = open(new Intent());
		submit(login, "jdoe", "");
		assertEquals(login.getString(R.string.missing_login_info), dialogMessage());
		submit(login, "jdoe", "wrong");
		assertEquals(login.getString(R.string.invalid_login_info), dialogMessage());
		submit(login, "kadmin", "admin2026");
		assertEquals(login.getString(R.string.no_access_admin), dialogMessage());
		server.data.getJSONArray("users").getJSONObject(1).put("roleTypes", new JSONArray().put("STAFF"));
		submit(login, "kadmin", "admin2026");
		assertEquals(login.getString(R.string.no_access), dialogMessage());
		assertNull(PLUtil.getAuthToken());
	}

	@Test public void fromTheHomeScreenJustFinishesWithoutChangeDistrict() throws Exception {
		// With fromHomeScreen set, Change District is left out of the menu, and a successful login
		// just finishes instead of starting another screen.
		final Login login = open(new Intent().putExtra("fromHomeScreen", true));
		assertNull(shadowOf(login).getOptionsMenu().findItem(R.id.menu_change_district));
		submit(login, "jdoe", "rock2026");
		assertTrue(await(login::isFinishing));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test public void showsTheDistrictsOptionsAndLinks() throws Exception {
		PLUtil.setLoginID("jdoe");
		final Login login = open(new Intent());
		assertEquals("Use your Rock Township district account.", ((TextView) login.findViewById(R.id.helpText)).getText().toString());
		assertEquals("jdoe", ((EditText) login.findViewById(R.id.username)).getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_google).getVisibility());
		login.findViewById(R.id.forgotPasswordLink).performClick();
		assertEquals("https://" + address() + "/main/login/forgot-password", shadowOf(login).getNextStartedActivity().getStringExtra("url"));
		login.findViewById(R.id.termsAndConditionsText).performClick();
		final Intent eula = shadowOf(login).getNextStartedActivity();
		assertEquals(CustomLink.class.getName(), eula.getComponent().getClassName());
		assertEquals("https://" + address() + "/main/login/eula", eula.getStringExtra("url"));
	}

	@Test public void changeDistrictForgetsTheDistrictAndLogin() throws Exception {
		PLUtil.setAuthToken("tok-jdoe");
		final Login login = open(new Intent());
		// PublicInfo is turned off after setup. With that setting, the home (up) button leads to
		// ChooseDistrict and clears both the virtual host and the auth token.
		SettingsManager.setBoolean(Setting.PublicInfo, false);
		login.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(ChooseDistrict.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertNull(PLUtil.getVirtualHost());
		assertNull(PLUtil.getAuthToken());
	}
}
