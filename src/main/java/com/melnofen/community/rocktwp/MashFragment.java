/*
 * Shows the items of one set of feeds, chosen by the fragment's "mash" argument, as rows of title
 * and date that open in CustomLink. loadFeedIDs picks the feed ids and fetches their items on a
 * pool thread. It then passes the JSON array to showItems on the UI thread, which rebuilds the
 * list backing the SimpleAdapter. refresh repeats the same path.
 */
package com.melnofen.community.rocktwp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.parentlink.common.CustomLink;
import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.RefreshableFragment;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

// The items of one type's feeds ("mash" 1: news, 2: sports), newest first.
public class MashFragment extends RefreshableFragment implements AdapterView.OnItemClickListener {
	/**
	 * Each row maps title, date and url. Title and date fill the two text views; url is kept for
	 * the click.
	 */
	private final List<Map<String, String>> items = new ArrayList<>();
	private SimpleAdapter adapter;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.list, container, false);
		final ListView list = view.findViewById(R.id.list);
		list.setEmptyView(view.findViewById(R.id.empty));
		adapter = new SimpleAdapter(getActivity(), items, android.R.layout.simple_list_item_2, new String[]{"title", "date"}, new int[]{android.R.id.text1, android.R.id.text2});
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		loadFeedIDs();
		return view;
	}

	// The feeds chosen in SourceSelection, or all of the type when none are chosen.
	public void loadFeedIDs() {
		// mash is 1-based: 1 selects SourceType.values()[0], NEWS, and 2 selects SPORTS. The name
		// is both the settings prefix and the Feed.type value.
		final String type = SourceSelection.SourceType.values()[getArguments().getInt("mash") - 1].name();
		// E.g. NEWS reads the NEWS_sources setting, the list SourceSelection writes.
		final List<Integer> feedIDs = SettingsManager.getIntegerList(Setting.fromKey(type + "_sources"));
		if (feedIDs.isEmpty()) {
			final Cursor c = DatabaseUtil.executeSelectQuery("SELECT _id FROM Feed WHERE type = ?", type);
			while (c.moveToNext()) {
				feedIDs.add(c.getInt(0));
			}
			// The cursor is closed as soon as its ids have been copied.
			c.close();
		}
		// Read on the UI thread before the pool task runs, so the result is posted through this
		// activity.
		final Activity activity = getActivity();
		PLUtil.execute(() -> {
			final JSONObject response = Api.FeedItemsGet(feedIDs, new VolleyFuture<JSONObject>()).getOrNull();
			// A failed fetch passes an empty array, which clears the list and shows the empty
			// view.
			activity.runOnUiThread(() -> showItems(response == null ? new JSONArray() : response.optJSONArray("items")));
		});
	}

	private void showItems(JSONArray feedItems) {
		items.clear();
		for (int i = 0; i < feedItems.length(); i++) {
			final JSONObject item = feedItems.optJSONObject(i);
			final Map<String, String> row = new HashMap<>();
			row.put("title", item.optString("title"));
			// The date string is parsed as an ISO instant and shifted into the district's time
			// zone before formatting. An item stamped near midnight UTC can therefore show the
			// previous or next day.
			row.put("date", new DateTime(item.optString("date")).withZone(PLUtil.getLoginOrgTimezone()).toString("MMM d, yyyy"));
			row.put("url", item.optString("url"));
			items.add(row);
		}
		// items is changed in place and the adapter keeps the same list, so the adapter must be
		// told to redraw.
		adapter.notifyDataSetChanged();
	}

	@Override protected void refresh() {
		loadFeedIDs();
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(getActivity(), CustomLink.class).putExtra("url", items.get(position).get("url")).putExtra("title", items.get(position).get("title")));
	}
}
