/*
 * Tests signing in through Google and Facebook instead of with a password. Each test opens Login
 * for the district, starts a third-party login and answers the screens or dialogs it opens. It
 * then checks that the home screen follows with the expected login ID. The answer and pick helpers
 * pass a started screen's result back to Login by hand, since Robolectric does not deliver it.
 */
package com.melnofen.community.rocktwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.AccessToken;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ThirdPartyLoginTest extends AppTest {
	private Login open() {
		useDistrict();
		return Robolectric.buildActivity(Login.class).setup().get();
	}

	// The login goes on to the user, then the home screen.
	private void assertLoggedInAs(Login login, String loginID) throws Exception {
		assertTrue(next(login) instanceof HomeScreen);
		assertEquals(loginID, PLUtil.getLoginID());
	}

	// Hands the result of the screen that login opened back to it.
	private static <A extends Activity> A answer(Login login, Consumer<A> act) throws Exception {
		final A screen = next(login);
		act.accept(screen);
		// The screen's own intent is passed as the request, so Login sees the result of the
		// request it made.
		shadowOf(login).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	private static GoogleAccountChooser pick(Login login, int row) throws Exception {
		return answer(login, (GoogleAccountChooser chooser) -> ((ListView) chooser.findViewById(R.id.list)).performItemClick(null, row, row));
	}

	@Test public void logsInWithTheDevicesGoogleAccountOnceTheUserConsents() throws Exception {
		final AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
		final Account account = new Account("jane@example.org", "com.google");
		shadowOf(manager).addAccount(account);
		// An account and an authenticator of type com.google are registered so the chooser lists
		// the device account.
		shadowOf(manager).addAuthenticator("com.google");
		final Login login = open();
		login.googleLogin(null);
		assertEquals(account, shadowOf(pick(login, 0)).getResultIntent().getParcelableExtra("account"));
		// After the account is picked, Login starts a consent screen. The token for the profile
		// and email scopes is set only then, and the consent comes back as RESULT_OK.
		final Intent consent = await(() -> shadowOf(login).getNextStartedActivity());
		manager.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email", "g-jdoe");
		shadowOf(login).receiveResult(consent, Activity.RESULT_OK, null);
		assertLoggedInAs(login, "jdoe");
	}

	@Test public void logsInWithGoogleThroughTheWebViewsCode() throws Exception {
		final Login login = open();
		// The first pass through the chooser and web view returns without a code. The second pass
		// feeds the web view's client the done URL carrying a code, and that completes the login.
		login.googleLogin(null);
		pick(login, 0);
		answer(login, (GoogleLoginWebView web) -> { });
		pick(login, 0);
		answer(login, (GoogleLoginWebView web) -> {
			final WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://" + address() + "/main/login/google/done?code=code-jdoe");
		});
		assertLoggedInAs(login, "jdoe");
	}

	@Test public void logsInWithFacebook() throws Exception {
		// The second user is linked to a different Facebook token, so fb-family matches only the
		// first user and the login goes straight through.
		server.data.getJSONArray("users").getJSONObject(1).put("facebookToken", "fb-kim");
		AccessToken.setCurrentAccessToken(new AccessToken("fb-family"));
		final Login login = open();
		login.facebookLogin(null);
		assertLoggedInAs(login, "jdoe");
	}

	@Test public void asksWhichAccountWhenSeveralAreLinked() throws Exception {
		AccessToken.setCurrentAccessToken(new AccessToken("fb-family"));
		final Login login = open();
		login.facebookLogin(null);
		// The dialog's first child holds a heading row and then one row per linked account, so
		// child 1 is the first account.
		final ViewGroup rows = (ViewGroup) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
		assertEquals("[Several accounts use this Facebook login. Choose the one to use.] [Jane Doe] [PARENT] [Rock Township High School] [Maple Elementary] [Kim Admin] [STAFF] [District Office] ", text(rows));
		rows.getChildAt(1).performClick();
		assertLoggedInAs(login, "jdoe");
	}

	@Test public void showsErrorsAndForgetsACancelledAccount() throws Exception {
		final Login login = open();
		// With no current token the login reports an error, shown as Facebook being unavailable.
		// An unknown token finds no linked account.
		AccessToken.setCurrentAccessToken(null);
		login.facebookLogin(null);
		assertTrue(dialogMessage().startsWith("Facebook is currently unavailable."));
		AccessToken.setCurrentAccessToken(new AccessToken("fb-unknown"));
		login.facebookLogin(null);
		assertEquals("No account is linked to this Facebook login.", dialogMessage());
		// setAccountData is called directly: the admin account is refused and no token is stored.
		// After the second account is set, cancelling the latest dialog leaves neither a token nor
		// a login ID.
		login.setAccountData(new JSONObject().put("token", "tok-kadmin").put("myID", "kadmin"));
		assertEquals(login.getString(R.string.no_access_admin), dialogMessage());
		assertNull(PLUtil.getAuthToken());
		login.setAccountData(new JSONObject().put("token", "tok-jdoe").put("myID", "jdoe"));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(PLUtil.getAuthToken());
		assertNull(PLUtil.getLoginID());
	}
}
