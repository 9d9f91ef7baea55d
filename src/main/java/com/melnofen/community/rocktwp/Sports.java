/*
 * Shows sports content as action-bar tabs, with up to three sources. News is a MashFragment,
 * present when the Sports setting is on. Scores and sites are WebViewFragments, each built from a
 * CustomLink row. All fragments go into one FrameLayout in a single transaction, are retained, and
 * are found again by tag when the screen is recreated. Selecting a tab shows its fragment, hides
 * the others and hands it the refresh menu item. The tab constants double as request codes: a news
 * result or the sports-changed broadcast sets needsRefresh, which onPostResume acts on, while a
 * scores or sites result is read as a CustomLink _id to load.
 */
package com.melnofen.community.rocktwp;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.WebViewFragment;

public class Sports extends PLActivity implements ActionBar.TabListener {
	/**
	 * Each fragment field stays null when its source is not configured, which is why onTabSelected
	 * checks the other fragments for null before hiding them.
	 */
	private MashFragment 	mMash;
	private WebViewFragment mScores;
	private WebViewFragment mSites;
	
	/**
	 * These values serve both as tab tags and as request codes for startActivityForResult.
	 */
	private final int NEWS = 0;
	private final int SCORES = 1;
	private final int SITES = 2;
	
	private MenuItem 		mSettingsMenuItem;
	private MenuItem 		mRefreshMenuItem;
	
	/**
	 * Set by the broadcast receiver or by a news result; onPostResume clears it after reloading
	 * the news feeds.
	 */
	private Boolean needsRefresh = false;

	@Override
	protected String getAnalyticsViewTitle() {
		// No single view title; each tab sends its own analytics view in onTabSelected.
		return "";
	}
	
	private BroadcastReceiver sportsChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// It only flags the change; the reload happens in onPostResume.
			needsRefresh = true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar bar = getActionBar();
		if(bar != null){
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
		PLUtil.registerReceiver(sportsChangedReceiver, "BROADCAST_SPORTS_CHANGED");
		
		FrameLayout root = new FrameLayout(this);
		root.setId(R.id.root);
		setContentView(root);
				
		// One transaction collects every fragment add and is committed once, after all three
		// sources are checked.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Tabs are collected here and added only after the commit, so the show/hide transaction
		// committed by onTabSelected is queued after the adds.
		List<ActionBar.Tab> tabs = new ArrayList<ActionBar.Tab>();
				
		if(SettingsManager.getBoolean(Setting.Sports, false)){
			Bundle args = new Bundle();
			args.putInt("mash", 2);
			args.putBoolean("refresh", false);
			
			// Retained fragments keep their state across configuration changes; a recreated screen
			// takes back the one it had instead of adding a second.
			mMash = (MashFragment)getSupportFragmentManager().findFragmentByTag("mash");
			if(mMash == null) mMash = (MashFragment)Fragment.instantiate(this, MashFragment.class.getName(), args);
			mMash.setRetainInstance(true);
			
			ActionBar.Tab t = getActionBar().newTab().setTabListener(this).setText(R.string.news).setTag(NEWS);
			tabs.add(t);
			if(!mMash.isAdded()) ft.add(R.id.root,mMash, "mash");
		}

		// With -1, nothing was saved and there is no scores tab at all. The SPORTSCORE fallback
		// applies only when a saved id no longer exists: saved id 12 with no row 12 falls back to
		// the first SPORTSCORE row.
		int selected = SettingsManager.getInteger(Setting.SportScoreSelected, -1);
		if (selected != -1) {
			Cursor c = DatabaseUtil.executeSelectQuery("SELECT url FROM CustomLink WHERE _id = " + selected);
			if(c.getCount() == 0){
				c.close();
				c = DatabaseUtil.executeSelectQuery("SELECT url FROM CustomLink WHERE type = 'SPORTSCORE' LIMIT 1");	
			}
			if (c.moveToFirst()) {
				Bundle args = new Bundle();
				args.putString("address", c.getString(0));
				args.putBoolean("refresh", false);
				// The cursor is closed once the URL is read; the else branch closes it when no row
				// was found.
				c.close();
				
				mScores = (WebViewFragment)getSupportFragmentManager().findFragmentByTag("scores");
				if(mScores == null) mScores = (WebViewFragment)Fragment.instantiate(this, WebViewFragment.class.getName(), args);
				mScores.setRetainInstance(true);
				
				ActionBar.Tab t = getActionBar().newTab().setTabListener(this).setText(R.string.scores).setTag(SCORES);
				tabs.add(t);
				if(!mScores.isAdded()) ft.add(R.id.root, mScores, "scores");
			}else{
				c.close();
			}
		}
		
		selected = SettingsManager.getInteger(Setting.SportWebsiteSelected, -1);
		if (selected != -1) {
			Cursor c = DatabaseUtil.executeSelectQuery("SELECT url FROM CustomLink WHERE _id = " + selected);
			if(c.getCount() == 0){
				c.close();
				c = DatabaseUtil
						.executeSelectQuery("SELECT url FROM CustomLink WHERE type = 'SPORTWEBSITE' LIMIT 1");
			}
			if (c.moveToFirst()) {
				Bundle args = new Bundle();
				args.putString("address", c.getString(0));
				args.putBoolean("refresh", false);
				c.close();
				
				mSites = (WebViewFragment)getSupportFragmentManager().findFragmentByTag("sites");
				if(mSites == null) mSites = (WebViewFragment)Fragment.instantiate(this, WebViewFragment.class.getName(), args);
				mSites.setRetainInstance(true);
				
				ActionBar.Tab t = getActionBar().newTab().setTabListener(this).setText(R.string.sites).setTag(SITES);
				tabs.add(t);
				if(!mSites.isAdded()) ft.add(R.id.root, mSites,"sites");
			}else{
				c.close();
			}
		}
		
		ft.commit();
		
		for(ActionBar.Tab t : tabs){
			getActionBar().addTab(t);
		}
		
		// No tabs means Sports is off and neither link resolved; the only dialog button closes the
		// screen through the dismiss listener.
		if(getActionBar().getTabCount() == 0){
			PLUtil.getAlertDialogBuilder(this)
			.setTitle(R.string.error)
			.setMessage("An error has occurred. Please try again later.")
			.setNeutralButton(R.string.ok, null)
			.setCancelable(false)
			.show()
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		}else{
			// The saved value is the tab position, not its tag. Positions move if a source was
			// removed since the save; one past the last tab selects the first.
			if (savedInstanceState != null && savedInstanceState.getInt("tab") < tabs.size()){
				ActionBar.Tab t = getActionBar().getTabAt(savedInstanceState.getInt("tab"));
				getActionBar().selectTab(t);
			}else{
				getActionBar().selectTab(tabs.get(0));
			}
		}
	}
	
	protected void onSaveInstanceState(Bundle b){
		super.onSaveInstanceState(b);
		// Without a tab only the error dialog shows, so there is no tab to keep.
		if(getActionBar().getTabCount() > 0) b.putInt("tab", getActionBar().getSelectedTab().getPosition());
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		action_menu = menu;
		// Without a tab only the error dialog shows, so there is nothing to refresh or set up.
		if(getActionBar().getTabCount() == 0) return true;
		
		mRefreshMenuItem = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh);
			mRefreshMenuItem.setIcon(R.drawable.ic_menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mSettingsMenuItem = menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings).setIcon(R.drawable.ic_menu_preferences);
			mSettingsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// The tag is one of NEWS, SCORES or SITES, set when the tab was built, so the matching
		// fragment gets the refresh item.
		int t = (Integer)getActionBar().getSelectedTab().getTag();
		
		switch(t){
			case NEWS:
				mMash.setRefreshMenuItem(mRefreshMenuItem);
				break;
			case SCORES:
				mScores.setRefreshMenuItem(mRefreshMenuItem);
				break;
			case SITES:
				mSites.setRefreshMenuItem(mRefreshMenuItem);
				break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		
		int t = (Integer)getActionBar().getSelectedTab().getTag();

		// Refresh goes to the fragment of the current tab, and its answer becomes the return
		// value.
		switch(item.getItemId()){
			case R.id.ab_refresh:
				if(t == NEWS) retVal = mMash.onOptionsItemSelected(item);
				else if(SCORES == t) retVal = mScores.onOptionsItemSelected(item);
				else if(SITES == t)	retVal = mSites.onOptionsItemSelected(item);
				break;
			case R.id.ab_settings:
				Intent i = new Intent();
				// The request code is set to the tab constant so onActivityResult knows which
				// source changed.
				int requestCode = NEWS;
				if(t == NEWS){
					i.setClass(this, SourceSelection.class);
					// News settings open SourceSelection limited to the SPORTS source type; scores
					// and sites open SportsPageSelector with the matching CustomLink type.
					i.putStringArrayListExtra("types", 
							PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.SPORTS}));
					i.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
					requestCode = NEWS;
				}else if(SCORES == t){
					i.setClass(this, SportsPageSelector.class);
					i.putExtra("type", "SPORTSCORE");
					i.putExtra("title", getString(R.string.placeholder_scores, getTitle()));
					i.putExtra("logo", R.drawable.ic_sports);
					requestCode = SCORES;
				}else if(SITES == t){
					i.setClass(this, SportsPageSelector.class);
					i.putExtra("type", "SPORTWEBSITE");
					i.putExtra("title", getString(R.string.placeholder_sites, getTitle()));
					i.putExtra("logo", R.drawable.ic_sports);
					requestCode = SITES;
				}
				startActivityForResult(i, requestCode);
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A news result only flags a reload. For scores or sites, the result code is a CustomLink
		// _id: a scores result of 5 loads the URL of row 5 into mScores and saves 5 under the
		// "SPORTSCORE_recent" and "SPORTSCORE_selected" keys.
		if(resultCode != RESULT_CANCELED){
			if(requestCode == NEWS)
				needsRefresh = true;
			else{
				String type;
				if(requestCode == SCORES){
					type = "SPORTSCORE";
				}else{
					type = "SPORTWEBSITE";
				}
				
				Cursor c = DatabaseUtil.executeSelectQuery("SELECT url FROM CustomLink WHERE _id = " + resultCode + ";");
				c.moveToFirst();
				
				if(requestCode == SCORES){
					mScores.loadWebsite(c.getString(0));
				}else{
					mSites.loadWebsite(c.getString(0));
				}
				c.close();
				SettingsManager.addRecentInteger(Setting.fromKey(type + "_recent"), resultCode);
				SettingsManager.setInteger(Setting.fromKey(type + "_selected"), resultCode);
			}
		}
	
	}
	
	@Override
	protected void onPostResume(){
		super.onPostResume();
		// Deferred to here so news changes made in another screen, or announced by broadcast, are
		// picked up once the activity is back in front.
		if(needsRefresh){
			mMash.loadFeedIDs();
			needsRefresh = false;
		}
	}
	@Override
	public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
		// The fragments come from the support library, so they are switched in their own
		// transaction; the platform transaction passed in is left unused.
		FragmentTransaction fft = getSupportFragmentManager().beginTransaction();

		switch((Integer)tab.getTag()){
			case NEWS:
				PLUtil.analyticsSendView("Mash - Sports");
				// The settings item is null until the options menu is built, so it is only
				// adjusted once it exists.
				if(mSettingsMenuItem != null)
					mSettingsMenuItem.setVisible(true);
				
				fft.show(mMash);
				mMash.setRefreshMenuItem(mRefreshMenuItem);
				
				if(mScores != null){
					mScores.setRefreshMenuItem(null);
					fft.hide(mScores);
				}
				if(mSites != null){
					mSites.setRefreshMenuItem(null);
					fft.hide(mSites);
				}
				break;
			case SCORES:
				PLUtil.analyticsSendView("Web View - Sports Score");

				if(mSettingsMenuItem != null)
					mSettingsMenuItem.setVisible(SettingsManager.getBoolean(Setting.SportScoreMultiple, false));

				fft.show(mScores);
				mScores.setRefreshMenuItem(mRefreshMenuItem);
				
				if(mSites != null){
					mSites.setRefreshMenuItem(null);
					fft.hide(mSites);
				}
				if(mMash != null){
					mMash.setRefreshMenuItem(null);
					fft.hide(mMash);
				}
				break;
			case SITES:
				PLUtil.analyticsSendView("Web View - Sports Website");

				if(mSettingsMenuItem != null)
					mSettingsMenuItem.setVisible(SettingsManager.getBoolean(Setting.SportWebsiteMultiple, false));

				fft.show(mSites);
				mSites.setRefreshMenuItem(mRefreshMenuItem);
				
				if(mScores != null){
					mScores.setRefreshMenuItem(null);
					fft.hide(mScores);
				}
				if(mMash != null){
					mMash.setRefreshMenuItem(null);
					fft.hide(mMash);
				}
				break;
		}
		fft.commit();
	}
	/**
	 * Nothing is needed here, since the newly selected tab's handler hides every other fragment.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			android.app.FragmentTransaction ft) {
	}
	@Override
	public void onTabReselected(ActionBar.Tab tab, 
			android.app.FragmentTransaction ft) {
	}
}
