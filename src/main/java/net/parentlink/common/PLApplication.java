/*
 * Keeps the Application as a static context, so helpers without a context of their own can reach
 * resources and services.
 */
package net.parentlink.common;

import android.app.Application;
import android.content.Context;

public class PLApplication extends Application {
	private static Context context;

	@Override public void onCreate() {
		super.onCreate();
		context = this;
	}

	public static Context getContext() {
		// Returns null until onCreate has run.
		return context;
	}
}
