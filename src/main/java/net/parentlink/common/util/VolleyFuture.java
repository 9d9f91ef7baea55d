/*
 * Passes Volley's success and error calls into a RequestFuture so a background thread can block
 * for the result.
 */
package net.parentlink.common.util;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;

import net.parentlink.common.PLLog;

// Waits for a response; never call get on the main thread, where Volley delivers it.
public class VolleyFuture<T> implements Response.Listener<T>, Response.ErrorListener {
	private final RequestFuture<T> future = RequestFuture.newFuture();

	@Override public void onResponse(T response) {
		future.onResponse(response);
	}

	@Override public void onErrorResponse(VolleyError error) {
		future.onErrorResponse(error);
	}

	/**
	 * Blocks until either call arrives; an error comes out as an ExecutionException.
	 */
	public T get() throws InterruptedException, ExecutionException {
		return future.get();
	}

	public T getOrNull() {
		// Logs any failure or interruption and returns null instead of throwing.
		try {
			return get();
		} catch (InterruptedException | ExecutionException e) {
			PLLog.error("Request failed: " + e);
			return null;
		}
	}
}
