/*
 * Hosts a MashFragment created with the argument "mash" set to 1 and adds a settings item for
 * choosing news sources. A receiver for "BROADCAST_NEWS_CHANGED" only sets a flag. The feed IDs
 * are reloaded at the next onPostResume, so a change made while another screen was in front is
 * picked up once this activity comes back.
 */
package com.melnofen.community.rocktwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.parentlink.common.PLActivity;

public class NewsMash extends PLActivity {
	@Override protected String getAnalyticsViewTitle() { return ""; }

	private MashFragment fragment;
	private boolean needsRefresh = false;

	/**
	 * Request code for the source selection screen started from the settings item.
	 */
	private final int SETTINGS = 123;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout ll = new LinearLayout(this);
		// The fragment is placed into this view by its id, so the id must be set before the
		// transaction.
		ll.setId(R.id.root);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setContentView(ll);

		Bundle b = new Bundle();
		b.putInt("mash", 1);
		fragment = new MashFragment();
		fragment.setArguments(b);
		getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment).commit();

		PLUtil.registerReceiver(newsChangedReceiver, "BROADCAST_NEWS_CHANGED");
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		action_menu = menu;

		this.fragment.onCreateOptionsMenu(menu, getMenuInflater());

		Intent i = new Intent(this, SourceSelection.class);
		// Limits the source selection screen to news sources and titles it from this activity's
		// title.
		i.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.NEWS}));
		i.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
		menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings).setIcon(R.drawable.ic_menu_preferences).setIntent(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	protected void onPostResume() {
		super.onPostResume();

		// The flag is cleared before reloading, so several broadcasts give one reload.
		if(needsRefresh) {
			needsRefresh = false;
			fragment.loadFeedIDs();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment sees each menu click first; only clicks it does not handle reach the
		// settings case.
		if(fragment.onOptionsItemSelected(item)) {
			return true;
		} else {
			switch (item.getItemId()) {
				case R.id.ab_settings:
					startActivityForResult(item.getIntent(), SETTINGS);
					return true;

				default:
					return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override protected void onDestroy() {
		// Unregistered before super.onDestroy so the receiver does not outlive the activity that
		// registered it.
		PLUtil.unregisterReceiver(newsChangedReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver newsChangedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			needsRefresh = true;
		}
	};
}
