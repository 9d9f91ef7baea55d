/*
 * Tests the social media screen. It either loads a page in a WebView or, for YouTube, hands a
 * channel to a viewing app. The type extra matches regardless of case, as FACEBOOK and facebook
 * both work. A chosen page is kept at the front of a recent list in the settings, and a device
 * with no network gets an error dialog, after which the screen closes.
 */
package com.melnofen.community.rocktwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ListView;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SocialMediaTest extends AppTest {
	private SocialMedia open(String type) {
		return Robolectric.buildActivity(SocialMedia.class, new Intent().putExtra("type", type).putExtra("title", "Facebook")).setup().get();
	}

	private static String page(SocialMedia social) {
		return shadowOf((WebView) social.getSupportFragmentManager().findFragmentById(R.id.root).getView()).getLastLoadedUrl();
	}

	@Test public void loadsTheFacebookPageAndKeepsTheChangedOne() throws Exception {
		useDistrict();
		final SocialMedia social = open("FACEBOOK");
		assertEquals("https://www.facebook.com/RockTwp", page(social));
		social.onOptionsItemSelected(shadowOf(social).getOptionsMenu().findItem(R.id.ab_settings));
		final WebViewSelector selector = next(social);
		// Robolectric does not deliver activity results by itself, so the test names the caller
		// and feeds the selector's result back to SocialMedia by hand.
		shadowOf(selector).setCallingActivity(social.getComponentName());
		((ListView) selector.findViewById(R.id.list)).performItemClick(null, 1, 6);
		shadowOf(social).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), null);
		assertEquals("https://www.facebook.com/RockTwpPTA", page(social));
		assertEquals("[6, 5]", SettingsManager.getIntegerList(Setting.fromKey("facebook_recent")).toString());
		assertEquals("https://www.facebook.com/RockTwpPTA", page(open("facebook")));
	}

	@Test public void opensYouTubeChannelsInAViewer() throws Exception {
		useDistrict();
		final SocialMedia social = open("youtube");
		assertTrue(social.isFinishing());
		final WebViewSelector selector = next(social);
		((ListView) selector.findViewById(R.id.list)).performItemClick(null, 1, 9);
		assertEquals("https://www.youtube.com/@RockTwpAth", shadowOf(selector).getNextStartedActivity().getDataString());
		// With youtube_multiple off there is nothing to choose, so the screen opens the single
		// channel with ACTION_VIEW and finishes at once.
		SettingsManager.setBoolean(Setting.fromKey("youtube_multiple"), false);
		final SocialMedia single = open("youtube");
		final Intent view = shadowOf(single).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.youtube.com/@RockTwpTV", view.getDataString());
		assertTrue(single.isFinishing());
	}

	@Test public void closesAfterTheErrorWhenOffline() throws Exception {
		// A null active network makes the device look offline before the screen opens.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final SocialMedia social = open("facebook");
		final AlertDialog dialog = dialog();
		assertEquals("Facebook needs a network connection. Please try again later.", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(await(social::isFinishing));
	}
}
