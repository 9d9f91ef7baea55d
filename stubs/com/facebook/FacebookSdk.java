// Stand-in for the Facebook SDK (a sign-in service): only what the app calls.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	private static boolean initialized;

	public static void sdkInitialize(Context context) {
		initialized = context != null;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
