/*
 * Shows a web address in a WebViewFragment. The url extra becomes the fragment's "address"
 * argument, and the title extra becomes the activity title.
 */
package net.parentlink.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

public class CustomLink extends PLActivity {
	@Override protected String getAnalyticsViewTitle() {
		return "Web View - Custom Link";
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		final FrameLayout root = new FrameLayout(this);
		// The root needs an id so the fragment transaction can add the fragment into it.
		root.setId(R.id.root);
		setContentView(root);
		final Bundle args = new Bundle();
		args.putString("address", getIntent().getStringExtra("url"));
		getSupportFragmentManager().beginTransaction().add(R.id.root, Fragment.instantiate(this, WebViewFragment.class.getName(), args)).commit();
	}
}
