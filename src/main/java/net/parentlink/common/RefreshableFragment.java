package net.parentlink.common;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// A fragment with a refresh item: its own (unless the "refresh" argument is false), or the one its activity hands it.
public abstract class RefreshableFragment extends Fragment {
	private MenuItem refreshMenuItem;

	protected abstract void refresh();

	public void setRefreshMenuItem(MenuItem item) {
		refreshMenuItem = item;
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Arguments must be set. Without a "refresh" argument the default is true, so the fragment
		// adds its own refresh item.
		if (getArguments().getBoolean("refresh", true)) {
			refreshMenuItem = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
			refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	/**
	 * Only the refresh item tracked here is handled. Any other item returns false so the activity
	 * or other fragments can take it.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item != refreshMenuItem) {
			return false;
		}
		refresh();
		return true;
	}
}
