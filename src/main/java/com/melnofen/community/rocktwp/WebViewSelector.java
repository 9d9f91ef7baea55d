/*
 * Lists the _id, name and url rows of one table whose type matches the upper-cased "type" extra.
 * The table is Feed unless a subclass overrides table().
 */
package com.melnofen.community.rocktwp;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;

// Lists one type's links; a pick returns the link's _id as the result code, or opens it when no result is awaited.
public class WebViewSelector extends PLActivity implements AdapterView.OnItemClickListener {
	/**
	 * Open cursor backing the adapter. onItemClick reads addresses from it, and onDestroy closes
	 * it.
	 */
	private Cursor links;

	/**
	 * Subclasses override this to read the same three columns from another table. The name is
	 * joined into the SQL text rather than bound.
	 */
	protected String table() {
		return "Feed";
	}

	@Override protected String getAnalyticsViewTitle() {
		return "Web View Selector";
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		// A missing logo extra passes 0.
		getActionBar().setIcon(getIntent().getIntExtra("logo", 0));
		setContentView(R.layout.list);
		// The type is upper-cased, e.g. "sports" matches rows stored as SPORTS.
		links = DatabaseUtil.executeSelectQuery("SELECT _id, name, url FROM " + table() + " WHERE type = ?", getIntent().getStringExtra("type").toUpperCase());
		final ListView list = findViewById(R.id.list);
		list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, links, new String[]{"name"}, new int[]{android.R.id.text1}, 0));
		list.setOnItemClickListener(this);
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getCallingActivity is null when this screen was started without expecting a result, so
		// the link opens in whatever app handles ACTION_VIEW.
		if (getCallingActivity() == null) {
			links.moveToPosition(position);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links.getString(2))));
		} else {
			// id is the row's _id supplied by the cursor adapter. It is cast to int and returned
			// as the result code, with no data intent.
			setResult((int) id);
		}
		finish();
	}

	@Override protected void onDestroy() {
		links.close();
		super.onDestroy();
	}
}
