/*
 * Shows the home screen's rows. Each row is a JSON object whose title fills the list and whose
 * activity, type and title open the next screen. load reads the screen on a pool thread, from the
 * saved file if it parses and otherwise from the server. It then rebuilds rows and the adapter
 * together on the UI thread, so the two stay index-aligned. A local PL_LOCALE_UPDATED broadcast
 * triggers load again, and the menu offers log-in only while no auth token is stored.
 */
package com.melnofen.community.rocktwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import net.parentlink.common.PLActivity;
import net.parentlink.common.PLLog;
import net.parentlink.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The home screen's rows come from the server and are saved until the language changes.
public class HomeScreen extends PLActivity implements AdapterView.OnItemClickListener {
	/**
	 * Name of the saved screen in private app storage. When the file is absent, the next load
	 * fetches from the server.
	 */
	private static final String FILE = "home_screen.json";

	/**
	 * Row objects in list order, parallel to the adapter's titles, so onItemClick can look up a
	 * row by position.
	 */
	private final List<JSONObject> rows = new ArrayList<>();
	private ArrayAdapter<String> adapter;

	@Override protected String getAnalyticsViewTitle() {
		return "Home Screen";
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		final ListView list = findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.empty));
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		PLUtil.registerReceiver(localeUpdatedReceiver, "PL_LOCALE_UPDATED");
		load();
	}

	@Override protected void onResume() {
		super.onResume();
		// Rebuilds the menu on every return, so the log-in item disappears once a token has been
		// stored elsewhere.
		invalidateOptionsMenu();
	}

	@Override protected void onDestroy() {
		PLUtil.unregisterReceiver(localeUpdatedReceiver);
		super.onDestroy();
	}

	private void load() {
		PLUtil.execute(() -> {
			final JSONObject screen = readScreen();
			runOnUiThread(() -> {
				// Both lists are cleared before refilling, so a reload never duplicates rows.
				rows.clear();
				adapter.clear();
				// A null screen, meaning no usable file and no server reply, leaves the list empty
				// and shows the empty view.
				final JSONArray screenRows = screen == null ? new JSONArray() : screen.optJSONArray("rows");
				for (int i = 0; i < screenRows.length(); i++) {
					rows.add(screenRows.optJSONObject(i));
					adapter.add(screenRows.optJSONObject(i).optString("title"));
				}
			});
		});
	}

	// The saved screen, else the server's, which is then saved.
	private JSONObject readScreen() {
		try (Scanner in = new Scanner(openFileInput(FILE), "UTF-8")) {
			// The \A delimiter makes next() return the whole file as one token.
			return new JSONObject(in.useDelimiter("\\A").next());
		} catch (IOException | JSONException e) {
			// A missing file and unparsable content both fall through to the server fetch.
			// readScreen is called only from load's pool thread, never the UI thread.
			final JSONObject screen = Api.HomeScreenGet(new VolleyFuture<JSONObject>()).getOrNull();
			// Only a non-null reply is saved. After a failed fetch no file exists, so the next
			// load tries the server again.
			if (screen != null) {
				try (OutputStream out = openFileOutput(FILE, MODE_PRIVATE)) {
					out.write(screen.toString().getBytes("UTF-8"));
				} catch (IOException e2) {
					// A failed write is only logged; the fetched screen is still returned and
					// shown.
					PLLog.error("Home screen not saved: " + e2);
				}
			}
			return screen;
		}
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final JSONObject row = rows.get(position);
		// The row's activity is a class name relative to the app package, e.g. "WebViewSelector"
		// starts <package>.WebViewSelector.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + row.optString("activity"))
				.putExtra("type", row.optString("type")).putExtra("title", row.optString("title")));
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// A missing or blank token counts as logged out.
		if (!PLUtil.validateString(PLUtil.getAuthToken())) {
			menu.add(Menu.NONE, R.id.menu_login, Menu.NONE, R.string.log_in).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_login) {
			startActivity(new Intent(this, Login.class).putExtra("fromHomeScreen", true));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private final BroadcastReceiver localeUpdatedReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			load();
		}
	};
}
