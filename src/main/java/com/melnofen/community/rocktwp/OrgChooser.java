/*
 * Lets the user pick one organization from a searchable list and returns it to the caller as the
 * "org" and "orgID" extras with RESULT_OK. If the user leaves without picking, the result stays
 * RESULT_CANCELED. onCreate starts an asynchronous load, and organizationsLoaded fills the
 * adapter, clears the loading state and rebuilds the menu. When the caller gives a
 * FILTER_ORGS_BY_SETTING extra, the list is limited to the organization ids stored in that
 * setting. Typing in the search view filters the adapter, and closing it resets the filter.
 */
package com.melnofen.community.rocktwp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.List;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.OrganizationRecyclerViewAdapter;
import net.parentlink.common.PLRecyclerViewActivity;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Organization;
import net.parentlink.common.util.RecyclerViewRow;

public class OrgChooser extends PLRecyclerViewActivity
		implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener,
		OrganizationRecyclerViewAdapter.Delegate {
	@Override protected String getAnalyticsViewTitle() { return ""; }

	/**
	 * Intent extra key whose value is a setting key; that setting's integer list holds the
	 * organization ids to show.
	 */
	public static final String FILTER_ORGS_BY_SETTING = "orgIdFilterSetting";

	private OrganizationRecyclerViewAdapter organizations;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final String titleOverride = getIntent().getStringExtra("title");
		if(titleOverride == null) {
			setTitle(PLUtil.getOrgLabel(false));
		} else {
			setTitle(titleOverride);
		}

		setEmptyText(R.string.no_results);

		this.organizations = new OrganizationRecyclerViewAdapter();
		this.setAdapter(this.organizations);
		// Set first so that any exit without a selection returns a cancelled result.
		this.setResult(Activity.RESULT_CANCELED);
		this.showLoading(true);

		final String transactionId = "OrgChooser";
		// The same transaction id is passed to cancelOrgLoadedCallback in onDestroy; the two
		// strings must match so the pending callback is dropped.
		Organization.loadOrganizationsWithCompletion(transactionId, this);
	}

	@Override protected void onDestroy() {
		Organization.cancelOrgLoadedCallback("OrgChooser");

		super.onDestroy();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)  {
		super.onCreateOptionsMenu(menu);

		// The search item is added only once the adapter exists, and invalidateOptionsMenu in
		// organizationsLoaded rebuilds this menu after loading.
		if(organizations != null) {
			MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.searchview, menu);

			final MenuItem searchItem = menu.findItem(R.id.menu_search);
			if (searchItem != null) {
				searchItem.setOnActionExpandListener(this);

				final SearchView searchView = (SearchView) searchItem.getActionView();
				if (searchView != null) {
					searchView.setOnQueryTextListener(this);
				}
			}
		}

		return true;
	}

	@Override
	public void onFilterUpdated() {
		if(organizations.isEmpty()) {

		}
		// The loading indicator follows the adapter's filtering state, so it stays up while a
		// search query is running.
		showLoading(organizations.isCurrentlyFiltering());
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.search_field:
				final ActionBar actionBar = getActionBar();
				if (actionBar != null) {
					actionBar.setIcon(R.drawable.plmark);
				}
				item.getActionView().requestFocus();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override public void onItemSelected(RecyclerView parentView, RecyclerView.ViewHolder v, final int index, long id) {

		RecyclerViewRow<OrganizationRecyclerViewAdapter.RowType> row = organizations.getRow(index);

		// Only organization rows finish the chooser; other row types are ignored.
		if(row.type == OrganizationRecyclerViewAdapter.RowType.ORGANIZATION) {
			Intent i = new Intent();
			Organization org = (Organization) row.data;
			i.putExtra("org", org);
			i.putExtra("orgID", org.getId());

			this.setResult(Activity.RESULT_OK, i);

			finish();
		}
	}


	/** Organization Search **/
	@Override public boolean onQueryTextSubmit(String s) {
		// Submitting runs the same filter as typing, so pressing enter changes nothing beyond the
		// current text.
		return onQueryTextChange(s);
	}

	@Override public boolean onQueryTextChange(String query) {
		organizations.getFilter().filter(query);
		return true;
	}

	@Override public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override public boolean onMenuItemActionCollapse(MenuItem item) {
		// Closing the search view brings back the full list and hides the keyboard, which could
		// otherwise stay open after the search field is gone.
		organizations.resetFilter();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(item.getActionView().getWindowToken(), 0);
		return true;
	}

	/** End Organization Search **/


	@Override public void organizationsLoaded(@Nullable List<Organization> organizations) {
		// Stays null when no filter setting is given, so setOrganizations receives a null query in
		// that case.
		PreparedQuery<Organization> preparedQuery = null;

		final String filterSettingKey = getIntent().getStringExtra(FILTER_ORGS_BY_SETTING);
		if (filterSettingKey != null) {
			final List<Integer> orgIDs = SettingsManager.getIntegerList(Setting.fromKey(filterSettingKey));

			preparedQuery = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<PreparedQuery<Organization>>() {
				@Nullable
				@Override
				public PreparedQuery<Organization> databaseTransaction(@NonNull Data db) throws SQLException{
					// Selects only the organizations whose _id is in the setting's list of ids.
					return db.getOrganizations().queryBuilder().where().in("_id", orgIDs).prepare();
				}
			});
		}

		this.organizations.setOrganizations(preparedQuery);

		showLoading(false);
		invalidateOptionsMenu();
	}
}
