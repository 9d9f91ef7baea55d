/*
 * Writes debug and error messages to Android's log under one fixed tag.
 */
package net.parentlink.common;

import android.util.Log;

public class PLLog {
	private static final String TAG = "ParentLink";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}
}
