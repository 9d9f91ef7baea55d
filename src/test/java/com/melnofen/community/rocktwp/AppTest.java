/*
 * Base for app tests run under Robolectric: each test starts a local district server from a JSON
 * data file and stops it afterwards. Helpers choose that district, wait for work to finish by
 * idling the main looper, and read screens as text for assertions and printouts.
 */
package com.melnofen.community.rocktwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.DistrictServer;

// Runs the app against the district stand-in server with the sample data.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected DistrictServer server;

	@Before public void startServer() throws Exception {
		server = DistrictServer.start("stubs/district.json");
		SettingsManager.setString(Setting.Scheme, "http");
	}

	@After public void stopServer() {
		server.stop();
	}

	/**
	 * Host and port without a scheme, the form useDistrict stores as VirtualHost.
	 */
	protected String address() {
		return "127.0.0.1:" + server.port();
	}

	// The district chosen and its info stored, as the splash screen leaves them.
	protected void useDistrict() {
		SettingsManager.setString(Setting.VirtualHost, address());
		// Fills preferences and the Feed and CustomLink tables from the file's district object.
		Data.processOrgAnonInfo(server.data.optJSONObject("district"));
	}

	// Idles the main looper while background work and requests finish.
	protected static <T> T await(Callable<T> value) throws Exception {
		// Up to 500 rounds with 10 ms sleeps, about five seconds; a result counts only when it is
		// neither null nor FALSE, so Boolean checks give TRUE or null.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			final T result = value.call();
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(10);
		}
		// Null on timeout; callers must check.
		return null;
	}

	// The newest dialog, but a loading one, shown since the last call.
	protected static AlertDialog dialog() throws Exception {
		// A loading dialog yields null, so the wait goes on past it; the reset makes the next call
		// see only newer dialogs.
		final AlertDialog dialog = await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null : ShadowAlertDialog.getLatestAlertDialog());
		ShadowAlertDialog.reset();
		return dialog;
	}

	protected static String dialogMessage() throws Exception {
		return shadowOf(dialog()).getMessage().toString();
	}

	// Starts the screen that the given one opened, and prints it.
	@SuppressWarnings("unchecked")
	protected static <A extends Activity> A next(Activity from) throws Exception {
		final Intent intent = await(() -> shadowOf(from).getNextStartedActivity());
		// Fails the test when nothing opened within the wait.
		assertNotNull("no screen opened from " + from, intent);
		// The screen class comes from the intent's component name; A is unchecked, so a wrong type
		// fails where the caller uses it.
		final A screen = Robolectric.buildActivity((Class<A>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		System.out.println(screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\": " + text(screen.getWindow().getDecorView()));
		return screen;
	}

	protected static void assertShows(String expected, View view) throws Exception {
		await(() -> text(view).equals(expected));
		// If the text never matched, await timed out and this reports the actual text.
		assertEquals(expected, text(view));
	}

	protected static String text(View view) {
		// Hidden views add nothing.
		if (!view.isShown()) {
			return "";
		}
		if (view instanceof TextView) {
			final TextView t = (TextView) view;
			// Example: a title "News" and an empty field hinted "Search" give "[News] [Search...]
			// "; children are read depth first.
			return t.getText().length() > 0 ? "[" + t.getText() + "] " : t.getHint() != null ? "[" + t.getHint() + "...] " : "";
		}
		final StringBuilder s = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			s.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return s.toString();
	}
}
