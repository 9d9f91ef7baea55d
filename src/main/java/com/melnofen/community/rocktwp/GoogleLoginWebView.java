/*
 * Loads the district's Google sign-in page in a WebView and checks every navigation for a code
 * query parameter. The first address that carries one ends the activity with that code as its
 * result.
 */
package com.melnofen.community.rocktwp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.parentlink.common.PLActivity;

// The district's Google sign-in page; its redirect's code is returned as auth_code.
public class GoogleLoginWebView extends PLActivity {
	@Override protected String getAnalyticsViewTitle() {
		return "Log in - Google - Web View";
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		final WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				final String code = Uri.parse(url).getQueryParameter("code");
				// Addresses without a code load normally in the WebView. Returning true for the
				// code address stops it from loading.
				if (code == null) {
					return false;
				}
				setResult(RESULT_OK, new Intent().putExtra("auth_code", code));
				finish();
				return true;
			}
		});
		setContentView(webView);
		// The address is built from the stored virtual host, so a district must already be chosen.
		webView.loadUrl("https://" + PLUtil.getVirtualHost() + "/main/login/google");
	}
}
