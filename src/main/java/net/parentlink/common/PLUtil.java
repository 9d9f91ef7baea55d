/*
 * Shared helpers over SettingsManager and the application context. They cover settings accessors,
 * per-resource refresh times, thread-pool execution, log-only analytics, local broadcasts and text
 * formatting. DownloadAndPlayAudioTask downloads a message's audio on a pool thread into a cache
 * file, plays it on the UI thread and reports through its PLCallback. LaunchUrlWebViewClient sends
 * every WebView navigation to a CustomLink screen.
 */
package net.parentlink.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;

public class PLUtil {
	public enum Resource { SCHOOL_INFO, INBOX }

	/**
	 * One hour: 60 × 60 × 1000 = 3,600,000 ms.
	 */
	private static final long STALE_AFTER_MILLIS = 60 * 60 * 1000;

	public static boolean validateString(String s) {
		// Null, empty and whitespace-only strings fail, e.g. "  " is invalid.
		return s != null && !s.trim().isEmpty();
	}

	public static boolean validateJsonArray(JSONArray array) {
		// Null and empty arrays both fail.
		return array != null && array.length() > 0;
	}

	public static String getVirtualHost() {
		return SettingsManager.getString(Setting.VirtualHost, null);
	}

	public static String apiUrl(String path) {
		// The scheme defaults to https, e.g. the path "user" becomes <scheme>://<host>/api/user.
		return SettingsManager.getString(Setting.Scheme, "https") + "://" + getVirtualHost() + "/api/" + path;
	}

	public static String getAuthToken() {
		return SettingsManager.getString(Setting.AuthToken, null);
	}

	public static void setAuthToken(String token) {
		SettingsManager.setString(Setting.AuthToken, token);
	}

	public static String getLoginID() {
		return SettingsManager.getString(Setting.LoginID, null);
	}

	public static void setLoginID(String loginID) {
		SettingsManager.setString(Setting.LoginID, loginID);
	}

	public static boolean isLoginForced() {
		return SettingsManager.getBoolean(Setting.LoginForced, false);
	}

	public static boolean isPublicInfoEnabled() {
		return SettingsManager.getBoolean(Setting.PublicInfo, false);
	}

	public static String getOrgLabel(boolean plural) {
		final String label = SettingsManager.getString(Setting.OrgLabel, "Organization");
		// The plural form just appends s, so the default label gives Organizations.
		return plural ? label + "s" : label;
	}

	public static DateTimeZone getLoginOrgTimezone() {
		// Uses UTC when no zone is stored.
		return DateTimeZone.forID(SettingsManager.getString(Setting.Timezone, "UTC"));
	}

	public static boolean isNetworkOn() {
		final NetworkInfo info = ((ConnectivityManager) PLApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null, which is reported as off.
		return info != null && info.isConnected();
	}

	private static Setting updatedTime(Resource resource) {
		// Each resource has its own long setting, e.g. INBOX uses INBOX_updated.
		return Setting.fromKey(resource.name() + "_updated");
	}

	public static boolean isResourceStale(Resource resource) {
		// A missing time reads as 0, so a never-updated or cleared resource is always stale.
		// Otherwise a resource is stale only when strictly more than an hour old, e.g. 61 minutes.
		return System.currentTimeMillis() - SettingsManager.getLong(updatedTime(resource), 0) > STALE_AFTER_MILLIS;
	}

	public static void setUpdatedTime(Resource resource) {
		SettingsManager.setLong(updatedTime(resource), System.currentTimeMillis());
	}

	public static void clearUpdatedTime(Resource resource) {
		// Storing 0 makes the resource stale on the next check.
		SettingsManager.setLong(updatedTime(resource), 0);
	}

	public static void clearUpdatedTimes() {
		for (Resource resource : Resource.values()) {
			clearUpdatedTime(resource);
		}
	}

	public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}

	public static void execute(Runnable runnable) {
		// Runs on AsyncTask's shared pool, off the UI thread, so UI work has to be posted back, as
		// callers do with runOnUiThread.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
	}

	public static void executePooledAsyncTask(AsyncTask<Void, ?, ?> task) {
		// Running on the pool executor lets several tasks run at once, rather than on AsyncTask's
		// serial default.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// Analytics is an outside service; events are only logged.
	public static void analyticsTrackEvent(Context context, String event) {
		// The context's simple class name becomes the category.
		analyticsTrackEvent(context.getClass().getSimpleName(), event);
	}

	public static void analyticsTrackEvent(String category, String event) {
		PLLog.debug("Analytics event: " + category + " / " + event);
	}

	public static void analyticsSendView(String view) {
		PLLog.debug("Analytics view: " + view);
	}

	@SafeVarargs
	public static <T> ArrayList<T> newArrayList(T... items) {
		// Returns a resizable ArrayList, unlike the fixed-size view Arrays.asList gives.
		return new ArrayList<>(Arrays.asList(items));
	}

	/**
	 * E.g. SourceType.values() gives [NEWS, SPORTS].
	 */
	public static ArrayList<String> enumNames(Enum<?>[] values) {
		final ArrayList<String> names = new ArrayList<>();
		for (Enum<?> value : values) {
			names.add(value.name());
		}
		return names;
	}

	public static void registerReceiver(BroadcastReceiver receiver, String action) {
		// Registration goes through the application context, so it is not tied to any one
		// activity, and callers unregister themselves.
		LocalBroadcastManager.getInstance(PLApplication.getContext()).registerReceiver(receiver, new IntentFilter(action));
	}

	public static void unregisterReceiver(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(PLApplication.getContext()).unregisterReceiver(receiver);
	}

	public static String formatTimeString(double seconds) {
		// Whole minutes, then zero-padded seconds, with the fraction dropped: 125.7 gives 125,
		// then 125 / 60 = 2 and 125 % 60 = 5, so "2:05".
		return String.format(Locale.US, "%d:%02d", (int) seconds / 60, (int) seconds % 60);
	}

	// Bare web addresses become links; addresses already in an attribute or a link's text stay.
	public static String linkifyHtml(String html) {
		// The lookbehind skips an address directly preceded by a quote, = or >, which leaves href
		// values and existing link text alone. Any other http or https address is wrapped in an
		// anchor, and null input gives an empty string.
		return html == null ? "" : html.replaceAll("(?<![\"'=>])\\b(https?://[^\\s<>\"']+)", "<a href=\"$1\">$1</a>");
	}

	public static DownloadAndPlayAudioTask downloadAndPlayAudio(Context context, int messageID, PLCallback<Boolean, Void> callback) {
		// The task starts at once; the caller keeps it so it can call kill.
		final DownloadAndPlayAudioTask task = new DownloadAndPlayAudioTask(context, messageID, callback);
		executePooledAsyncTask(task);
		return task;
	}

	public static class DownloadAndPlayAudioTask extends AsyncTask<Void, Void, File> {
		private final Context context;
		private final int messageID;
		private final PLCallback<Boolean, Void> callback;
		private MediaPlayer player;

		DownloadAndPlayAudioTask(Context context, int messageID, PLCallback<Boolean, Void> callback) {
			this.context = context;
			this.messageID = messageID;
			this.callback = callback;
		}

		@Override protected File doInBackground(Void... ignored) {
			// Every download writes the same cache file, replacing the previous message's audio.
			final File file = new File(context.getCacheDir(), "message_audio.wav");
			try {
				final HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl("inbox/" + messageID + "/audio")).openConnection();
				// The stored auth token is sent as the Authorization header value.
				connection.setRequestProperty("Authorization", getAuthToken());
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					final byte[] buffer = new byte[8192];
					// Copies in 8 KB chunks until read stops returning a positive count.
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				}
				return file;
			} catch (IOException e) {
				PLLog.error("Audio download failed: " + e);
				// A null result tells onPostExecute the download failed.
				return null;
			}
		}

		@Override protected void onPostExecute(File file) {
			try {
				if (file == null) {
					// A failed download goes down the same path as a playback error, so the
					// callback receives false.
					throw new IOException("no audio");
				}
				player = new MediaPlayer();
				player.setDataSource(file.getPath());
				// On completion the player is released before the callback receives true.
				player.setOnCompletionListener(mp -> {
					kill();
					callback.onPostExecute(true);
				});
				// prepare runs synchronously on the UI thread, reading the local file.
				player.prepare();
				player.start();
			} catch (IOException e) {
				kill();
				callback.onPostExecute(false);
			}
		}

		public void kill() {
			if (player != null) {
				// Clearing player afterwards makes a second call do nothing.
				player.release();
				player = null;
			}
		}
	}

	public static class LaunchUrlWebViewClient extends WebViewClient {
		protected final Activity activity;
		/**
		 * Title for the CustomLink screen; null with the one-argument constructor.
		 */
		private final String subject;

		public LaunchUrlWebViewClient(Activity activity) {
			this(activity, null);
		}

		public LaunchUrlWebViewClient(Activity activity, String subject) {
			this.activity = activity;
			this.subject = subject;
		}

		/**
		 * Every navigation opens a new CustomLink screen with the subject as its title. Returning
		 * true keeps this WebView on its current page.
		 */
		@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			activity.startActivity(new Intent(activity, CustomLink.class).putExtra("url", url).putExtra("title", subject));
			return true;
		}
	}
}
