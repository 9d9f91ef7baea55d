/*
 * Chooses the first real screen after the splash. setup runs first on the main thread; a pooled
 * background task then yields null when PLUtil finds no valid virtual host, otherwise
 * checkNeedsLogin's answer. onPostExecute, back on the main thread, routes to district choice, to
 * login (login needed and no valid auth token) or to home.
 */
package net.parentlink.common;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

public abstract class SplashScreenBase extends Activity {
	protected abstract void setup();

	// Runs off the main thread; true when a login is required.
	protected abstract Boolean checkNeedsLogin();

	protected abstract void goToLogin();

	protected abstract void goToHomeScreen();

	protected abstract void goToChooseDistrict();

	@Override public void onCreate(Bundle b) {
		super.onCreate(b);
		setup();
		PLUtil.executePooledAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			@Override protected Boolean doInBackground(Void... ignored) {
				return PLUtil.validateString(PLUtil.getVirtualHost()) ? checkNeedsLogin() : null;
			}

			@Override protected void onPostExecute(Boolean needsLogin) {
				if (needsLogin == null) {
					goToChooseDistrict();
				} else if (needsLogin && !PLUtil.validateString(PLUtil.getAuthToken())) {
					goToLogin();
				} else {
					goToHomeScreen();
				}
				// Closes the splash whichever screen was opened.
				finish();
			}
		});
	}
}
