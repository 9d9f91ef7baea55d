/*
 * Shows a web page with JavaScript on, starting at the "address" argument; refresh reloads it, and
 * back steps through the page history before letting the press go.
 */
package net.parentlink.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewFragment extends RefreshableFragment {
	private WebView webView;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link taps inside this view instead of handing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		loadWebsite(getArguments().getString("address"));
		return webView;
	}

	public void loadWebsite(String address) {
		// Writing the address back to the arguments lets a recreated view open the last page;
		// webView must already exist when this runs.
		getArguments().putString("address", address);
		webView.loadUrl(address);
	}

	public boolean onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@Override protected void refresh() {
		webView.reload();
	}
}
