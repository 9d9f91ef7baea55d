/*
 * Listener that only logs outcomes, prefixing each line with the context's class name.
 */
package net.parentlink.common.util;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.parentlink.common.PLLog;

public class VolleyListener<T> implements Response.Listener<T>, Response.ErrorListener {
	/**
	 * Built with a null context, so its lines have no prefix.
	 */
	public static final VolleyListener<String> stringNoop = new VolleyListener<>(null);

	private final String caller;

	public VolleyListener(Context context) {
		// A context of class Home gives the prefix "Home: ".
		caller = context == null ? "" : context.getClass().getSimpleName() + ": ";
	}

	@Override public void onResponse(T response) {
		PLLog.debug(caller + "response received");
	}

	// The error may be null when a response lacks what the caller needs.
	@Override public void onErrorResponse(VolleyError error) {
		// A null error prints as "null".
		PLLog.error(caller + "request failed: " + error);
	}
}
