/*
 * Lists the Feed rows of the types given in the "types" extra as a multiple-choice list. Rows
 * already saved in their type's _sources setting start checked. Every tap rewrites each type's
 * setting from the checked rows and sends a local BROADCAST_<type>_CHANGED broadcast, so choices
 * are saved immediately rather than on exit. The feeds cursor stays open for the activity's life
 * because the adapter and save both read it.
 */
package com.melnofen.community.rocktwp;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

// Turns the feeds of the given types on and off for the mash screens.
public class SourceSelection extends PLActivity {
	/**
	 * The constant names are used as Feed.type values and as setting prefixes such as
	 * NEWS_sources.
	 */
	public enum SourceType { NEWS, SPORTS }

	private List<String> types;
	private Cursor feeds;
	private ListView list;

	@Override protected String getAnalyticsViewTitle() {
		return "Source Selection";
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		setContentView(R.layout.list);
		types = getIntent().getStringArrayListExtra("types");
		// One ? placeholder per type, e.g. two types give IN (?,?), with the type names bound as
		// the arguments.
		feeds = DatabaseUtil.executeSelectQuery("SELECT _id, name, type FROM Feed WHERE type IN ("
				+ TextUtils.join(",", Collections.nCopies(types.size(), "?")) + ")", types.toArray(new String[0]));
		list = findViewById(R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, feeds, new String[]{"name"}, new int[]{android.R.id.text1}, 0));
		// moveToPosition returns false past the last row, which ends the loop. Cursor position i
		// is list position i.
		for (int i = 0; feeds.moveToPosition(i); i++) {
			// Each row is checked against the setting of its own type, so mixed types use their
			// own lists.
			list.setItemChecked(i, SettingsManager.getIntegerList(Setting.fromKey(feeds.getString(2) + "_sources")).contains(feeds.getInt(0)));
		}
		list.setOnItemClickListener((parent, view, position, id) -> save());
	}

	private void save() {
		for (String type : types) {
			final List<Integer> chosen = new ArrayList<>();
			// The whole cursor is scanned once per type, keeping only that type's checked rows. No
			// checked rows saves an empty list, which MashFragment treats as all feeds of the
			// type.
			for (int i = 0; feeds.moveToPosition(i); i++) {
				if (type.equals(feeds.getString(2)) && list.isItemChecked(i)) {
					chosen.add(feeds.getInt(0));
				}
			}
			SettingsManager.setIntegerList(Setting.fromKey(type + "_sources"), chosen);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BROADCAST_" + type + "_CHANGED"));
		}
		// RESULT_OK is set after any tap, so the caller sees OK once anything was saved.
		setResult(RESULT_OK);
	}

	@Override protected void onDestroy() {
		feeds.close();
		super.onDestroy();
	}
}
