/*
 * Loads the list of organizations. A background job fetches them from the server when the network
 * is on, replaces the stored rows with the answer, reads back every stored row, and posts the list
 * to the main thread, where the callback registered under the transaction id gets it unless it was
 * cancelled.
 */
package net.parentlink.common.model;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.OrganizationRecyclerViewAdapter;
import net.parentlink.common.PLUtil;
import net.parentlink.common.util.ApiJsonObjectRequest;
import net.parentlink.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "Organization")
public class Organization implements Serializable {
	/**
	 * Pending callbacks by transaction id; an entry lasts from the load call until delivery or
	 * cancel.
	 */
	private static final Map<String, OrganizationRecyclerViewAdapter.Delegate> callbacks = new HashMap<>();

	@DatabaseField(id = true) private int _id;
	@DatabaseField private String name;

	public int getId() {
		return _id;
	}

	public String getName() {
		return name;
	}

	// Stores the server's organizations (offline: keeps those stored), then calls back on the main thread.
	public static void loadOrganizationsWithCompletion(final String transactionId, OrganizationRecyclerViewAdapter.Delegate callback) {
		// A second load under the same id replaces the first callback; whichever load finishes
		// first delivers to it and removes it.
		callbacks.put(transactionId, callback);
		PLUtil.execute(() -> {
			// Blocks this background thread; null when offline or when the request fails, and then
			// the stored rows stay as they are.
			final JSONObject response = PLUtil.isNetworkOn() ? new ApiJsonObjectRequest(Request.Method.GET, "organizations", null, new VolleyFuture<JSONObject>()).getOrNull() : null;
			final List<Organization> organizations = DatabaseUtil.executeBlock(db -> {
				final Dao<Organization, Integer> dao = db.getOrganizations();
				if (response != null) {
					TableUtils.clearTable(db.getConnectionSource(), Organization.class);
					final JSONArray rows = response.optJSONArray("organizations");
					for (int i = 0; i < rows.length(); i++) {
						final Organization org = new Organization();
						org._id = rows.optJSONObject(i).optInt("_id");
						org.name = rows.optJSONObject(i).optString("name");
						dao.create(org);
					}
				}
				// Stored rows either way; empty if nothing was ever saved.
				return dao.queryForAll();
			});
			new Handler(Looper.getMainLooper()).post(() -> {
				// Removed so each id gets at most one delivery; after a cancel the result is
				// dropped.
				final OrganizationRecyclerViewAdapter.Delegate delegate = callbacks.remove(transactionId);
				if (delegate != null) {
					delegate.organizationsLoaded(organizations);
				}
			});
		});
	}

	public static void cancelOrgLoadedCallback(String transactionId) {
		callbacks.remove(transactionId);
	}
}
