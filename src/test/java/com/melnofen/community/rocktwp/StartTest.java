/*
 * Walks the first run from the splash screen through ChooseDistrict and Login to the home screen.
 * The test server's address is entered as the district, and the first user signs in with a
 * password.
 */
package com.melnofen.community.rocktwp;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

// The start: README's start command runs this and prints every screen reached.
public class StartTest extends AppTest {
	@Test public void startsAtChooseDistrictThenLogsInToTheHomeScreen() throws Exception {
		final ChooseDistrict choose = next(Robolectric.buildActivity(SplashScreen.class).setup().get());
		((EditText) choose.findViewById(R.id.district)).setText(address());
		choose.chooseDistrict(null);
		// Choosing a district opens one screen before Login, hence the two next calls.
		final Login login = next(next(choose));
		assertTrue(login.getIntent().getBooleanExtra("hideBack", false));
		((EditText) login.findViewById(R.id.username)).setText("jdoe");
		((EditText) login.findViewById(R.id.password)).setText("rock2026");
		login.findViewById(R.id.loginButton).performClick();
		final HomeScreen home = next(login);
		assertShows("[News] [Sports] [Facebook] [Twitter] [YouTube] ", home.findViewById(R.id.list));
	}
}
