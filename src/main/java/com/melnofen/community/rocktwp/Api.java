/*
 * Builds the district server's API calls. Most calls construct an ApiJsonObjectRequest from an
 * HTTP method, a path relative to the API root and an optional JSON body, and return the request
 * tied to the caller's future so the caller can wait for the JSON reply. The inbox delete and
 * mark-as-read calls instead go through send, which queues a plain string request. PLUtil.apiUrl
 * turns a relative path into a full address from the stored scheme and virtual host.
 */
package com.melnofen.community.rocktwp;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.util.ApiJsonObjectRequest;
import net.parentlink.common.util.VolleyFuture;
import net.parentlink.common.util.VolleyListener;

import org.json.JSONObject;

// The district server's calls.
public class Api {
	/**
	 * Wraps one key/value pair as a JSON body, e.g. body("token", t) gives {"token": t}.
	 */
	private static JSONObject body(String key, String value) {
		return new JSONObject(Collections.singletonMap(key, value));
	}

	/**
	 * The one listener is both the success and the error listener of the StringRequest. The
	 * anonymous subclass overrides getHeaders so these string requests carry
	 * ApiJsonObjectRequest.authHeaders().
	 */
	private static void send(int method, String path, VolleyListener<String> listener) {
		ApiJsonObjectRequest.queue().add(new StringRequest(method, PLUtil.apiUrl(path), listener, listener) {
			@Override public Map<String, String> getHeaders() {
				return ApiJsonObjectRequest.authHeaders();
			}
		});
	}

	public static ApiJsonObjectRequest OrganizationAnonymousInfoGet(VolleyFuture<JSONObject> future) {
		return new ApiJsonObjectRequest(Request.Method.GET, "district", null, future);
	}

	public static ApiJsonObjectRequest HomeScreenGet(VolleyFuture<JSONObject> future) {
		return new ApiJsonObjectRequest(Request.Method.GET, "homescreen", null, future);
	}

	public static ApiJsonObjectRequest FeedItemsGet(List<Integer> feedIDs, VolleyFuture<JSONObject> future) {
		// Feed ids are joined into one comma-separated parameter, e.g. [3, 7] gives
		// feeds/items?ids=3,7. An empty list leaves nothing after ids=.
		return new ApiJsonObjectRequest(Request.Method.GET, "feeds/items?ids=" + TextUtils.join(",", feedIDs), null, future);
	}

	public static ApiJsonObjectRequest UserGet(VolleyFuture<JSONObject> future) {
		return new ApiJsonObjectRequest(Request.Method.GET, "user", null, future);
	}

	public static ApiJsonObjectRequest FacebookLogin(String token, VolleyFuture<JSONObject> future) {
		return new ApiJsonObjectRequest(Request.Method.POST, "login/facebook", body("token", token), future);
	}

	public static ApiJsonObjectRequest GoogleLogin(String token, VolleyFuture<JSONObject> future) {
		return new ApiJsonObjectRequest(Request.Method.POST, "login/google", body("token", token), future);
	}

	public static void GoogleTokenExchange(String authCode, VolleyListener<JSONObject> listener) {
		// The request is built but not returned, so its reply reaches only the listener.
		new ApiJsonObjectRequest(Request.Method.POST, "google/token", body("code", authCode), listener);
	}

	// Sends the saved push token, when there is one, for the logged-in user.
	public static void GcmTokenRegister() {
		final String token = SettingsManager.getString(Setting.GcmToken, null);
		// validateString rejects null and blank values, so nothing is posted until a token has
		// been saved.
		if (PLUtil.validateString(token)) {
			// A fresh future is passed and never read, so the reply is not looked at.
			new ApiJsonObjectRequest(Request.Method.POST, "gcm", body("token", token), new VolleyFuture<JSONObject>());
		}
	}

	public static ApiJsonObjectRequest InboxMessageGet(int id, VolleyFuture<JSONObject> future) {
		return new ApiJsonObjectRequest(Request.Method.GET, "inbox/" + id, null, future);
	}

	public static void InboxMessageDelete(int id, VolleyListener<String> listener) {
		send(Request.Method.DELETE, "inbox/" + id, listener);
	}

	public static void InboxMessageMarkAsRead(int id, VolleyListener<String> listener) {
		send(Request.Method.POST, "inbox/" + id + "/read", listener);
	}
}
