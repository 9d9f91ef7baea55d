/*
 * Reuses WebViewSelector but reads its links from the CustomLink table instead of Feed.
 */
package com.melnofen.community.rocktwp;

public class SportsPageSelector extends WebViewSelector {
	@Override protected String table() {
		return "CustomLink";
	}
}
