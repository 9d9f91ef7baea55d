/*
 * Base for the app's activities. Each reports its analytics view title on every resume, and the
 * action bar's home button finishes the activity.
 */
package net.parentlink.common;

import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

public abstract class PLActivity extends FragmentActivity {
	protected Menu action_menu;

	/**
	 * Subclasses name the screen that is sent to analytics on each resume.
	 */
	protected abstract String getAnalyticsViewTitle();

	@Override protected void onResume() {
		super.onResume();
		PLUtil.analyticsSendView(getAnalyticsViewTitle());
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
