/*
 * Builds a JSON request to an API path, sends it through one shared queue with the auth token as
 * header, and lets the caller of a VolleyFuture listener wait for the answer.
 */
package net.parentlink.common.util;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.parentlink.common.PLUtil;

import org.json.JSONObject;

// A request to the district server; it adds itself to the app's one request queue.
public class ApiJsonObjectRequest extends JsonObjectRequest {
	private static RequestQueue queue;
	/**
	 * Set only for a VolleyFuture listener; get and getOrNull need one.
	 */
	private final VolleyFuture<JSONObject> future;

	public <L extends Response.Listener<JSONObject> & Response.ErrorListener> ApiJsonObjectRequest(int method, String path, JSONObject body, L listener) {
		super(method, PLUtil.apiUrl(path), body, listener, listener);
		this.future = listener instanceof VolleyFuture ? (VolleyFuture<JSONObject>) listener : null;
		// Constructing is sending: the request is queued before the constructor returns.
		queue().add(this);
	}

	public static synchronized RequestQueue queue() {
		if (queue == null) {
			// Created once, lazily; NoCache means no response is kept for reuse.
			queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
			queue.start();
		}
		return queue;
	}

	public static Map<String, String> authHeaders() {
		final String token = PLUtil.getAuthToken();
		// The token goes as the header value unchanged; with no token, no header is sent.
		return token == null ? Collections.<String, String>emptyMap() : Collections.singletonMap("Authorization", token);
	}

	@Override public Map<String, String> getHeaders() {
		return authHeaders();
	}

	public JSONObject get() throws InterruptedException, ExecutionException {
		return future.get();
	}

	public JSONObject getOrNull() {
		return future.getOrNull();
	}
}
