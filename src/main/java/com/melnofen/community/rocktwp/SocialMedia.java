/*
 * Opens the social-media feed of the kind named by the "type" extra. It looks up a URL in the Feed
 * table, either from the row saved under "<type>_selected" or from the first row of that type, and
 * records the row's id as recent. It then takes one of three paths: an error dialog that closes
 * the screen when there is no network, a hand-off for YouTube, or a WebViewFragment hosted in this
 * activity. When "<type>_multiple" is set, a menu item opens WebViewSelector. The result code it
 * returns is used as a Feed _id, whose URL is loaded and saved as both recent and selected.
 */
package com.melnofen.community.rocktwp;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.WebViewFragment;

public class SocialMedia extends PLActivity {
	private String 	mType;
	/**
	 * Read from the "<type>_multiple" setting in onCreate; it decides whether the selector is
	 * offered, both for YouTube and in the menu.
	 */
	private Boolean mHasMultiple = false;
	/**
	 * Stays null when no Feed row matches, so the fragment gets a null address and YouTube starts
	 * nothing.
	 */
	private String mURL;
	/**
	 * Only the web-view branch of onCreate assigns this, so it is null on the YouTube and
	 * no-network paths; onCreateOptionsMenu checks for that.
	 */
	private WebViewFragment mBrowser;
	
	@Override
	protected String getAnalyticsViewTitle(){
		String title = "";
		// An unmatched type falls through every case and yields an empty title.
		switch (mType){
		case "youtube":
			
			title = "Web View - YouTube";
			break;
		case "facebook":
			title = "Web View - Facebook";
			break;
		case "twitter":
			title = "Web View - Twitter";
			break;
		}
		return title;
	}
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		// Lowercased so it matches the switch labels and builds setting keys such as
		// "twitter_selected"; the query below uppercases it again to match Feed.type.
		mType = getIntent().getExtras().getString("type").toLowerCase();
		
		Cursor c;
		int selectedID = SettingsManager.getInteger(Setting.fromKey(mType + "_selected"), -1);
		if(selectedID != -1){
			c =  DatabaseUtil.executeSelectQuery(String.format("SELECT url, _id FROM Feed WHERE _id=%1$s", selectedID));
		}else{
			// With no saved choice, type "twitter" becomes WHERE type='TWITTER' limit 1, so the
			// first such row is used.
			c = DatabaseUtil.executeSelectQuery(String.format("SELECT url, _id FROM Feed WHERE type ='%1$s' limit 1", mType.toUpperCase()));
		
		}
		if (c.moveToFirst()){
			// Column 1 is _id and column 0 is url, following the SELECT order; with no row,
			// nothing is recorded and mURL stays null.
			SettingsManager.addRecentInteger(Setting.fromKey(mType + "_recent"), c.getInt(1) );
			mURL = c.getString(0);
		}
		c.close();
		mHasMultiple = SettingsManager.getBoolean(Setting.fromKey(mType + "_multiple"),false);

		// The dialog can't be cancelled, so OK is the only way out and it closes this screen.
		if(!PLUtil.isNetworkOn()){
			PLUtil.getAlertDialogBuilder(SocialMedia.this)
			.setTitle(R.string.error)
			.setMessage(getString(R.string.social_media_network_error, getIntent().getStringExtra("title")))
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SocialMedia.this.finish();
					
				}
			}
				).show();
			
		} else if ("youtube".equals(mType)){
			// YouTube is never shown inside this activity; after starting the selector or an
			// external viewer, or neither when there is no URL, the activity finishes.
			if(mHasMultiple){
				Intent i = new Intent(this, WebViewSelector.class);
				i.putExtra("type",mType);
				i.putExtra("title", getString(R.string.youtube_channels));
				startActivity(i);
			}else if(mURL != null){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(mURL));
				startActivity(i);
			}
			finish();
		}else{
			Bundle args = new Bundle();
			args.putString("address", mURL);
			args.putBoolean("refresh", true);
			mBrowser = (WebViewFragment)Fragment.instantiate(this, WebViewFragment.class.getName(), args);
			FrameLayout root = new FrameLayout(this);
			// The id is needed so the fragment transaction below can add into R.id.root.
			root.setId(R.id.root);
			setContentView(root);
			getSupportFragmentManager().beginTransaction().add(R.id.root, mBrowser).commit();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		if(mBrowser != null){
			mBrowser.onCreateOptionsMenu(menu, getMenuInflater());

			if(mHasMultiple){
				Intent i = new Intent(this, WebViewSelector.class);
				i.putExtra("type",mType);
				int icon = 0;
				String title = "";
				switch(mType){
				case "youtube":
					title = getString(R.string.youtube_channels);
					icon = R.drawable.ic_youtube;
					break;
				case "facebook":
					title = getString(R.string.facebook_pages);
					icon = R.drawable.ic_facebook;
					break;
				case "twitter":
					title = getString(R.string.twitter_feeds);
					icon = R.drawable.ic_twitter;
					break;
				}
				i.putExtra("title", title);
				i.putExtra("logo", icon);

				// The intent rides on the item; onOptionsItemSelected starts it for a result under
				// the ab_settings id.
				menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.change)
					.setIcon(R.drawable.ic_menu_preferences)
					.setIntent(i)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean retVal = true;
		// The fragment gets the first chance at each item; only items it declines are handled
		// here.
		if (!mBrowser.onOptionsItemSelected(item)){
			switch (item.getItemId()){
				case R.id.ab_settings:
					startActivityForResult(item.getIntent(), 0);
					break;
				default:
					retVal = super.onOptionsItemSelected(item);
			}
		}
		return retVal;
	}
	@Override
	public void onBackPressed(){
		if(!mBrowser.onBackPressed())
			super.onBackPressed();
	}
	@Override
	protected void onActivityResult(int request, int result, Intent data){
		// Any non-cancel result code is taken as a Feed _id. For example, 7 loads the URL of row 7
		// and stores 7 as recent and selected, so the next onCreate opens that feed.
		if(result != RESULT_CANCELED){
			Cursor c = DatabaseUtil.executeSelectQuery("SELECT url FROM Feed WHERE _id = " + result);
			c.moveToFirst();
			mBrowser.loadWebsite(c.getString(0));
			
			SettingsManager.addRecentInteger(Setting.fromKey( mType + "_recent"), result);
			SettingsManager.setInteger(Setting.fromKey( mType + "_selected"), result);
			c.close();
		}
	}
}
