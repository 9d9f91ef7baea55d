/*
 * Tests the organization picker: loading the list, filtering it by search text, limiting it to the
 * ids stored in a setting, and returning the picked id. The search ignores case, since "rOCK"
 * matches names spelled with a capital R. Collapsing the search item restores the full list.
 */
package com.melnofen.community.rocktwp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OrgChooserTest extends AppTest {
	@Test public void loadsSearchesAndReturnsThePickedOrganization() throws Exception {
		useDistrict();
		final OrgChooser chooser = Robolectric.buildActivity(OrgChooser.class).setup().get();
		assertEquals("School", chooser.getTitle());
		final RecyclerView list = chooser.findViewById(R.id.list);
		final String all = "[Rock Township High School] [Rock Middle School] [Maple Elementary] [Oak Elementary] [District Office] ";
		assertShows(all, list);
		chooser.onQueryTextChange("rOCK");
		assertShows("[Rock Township High School] [Rock Middle School] ", list);
		chooser.onMenuItemActionCollapse(shadowOf(chooser).getOptionsMenu().findItem(R.id.menu_search));
		assertShows(all, list);
		// Position 1 is the second entry of the full list, and its orgID of 2 comes back in the
		// result intent.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(2, shadowOf(chooser).getResultIntent().getIntExtra("orgID", 0));
	}

	@Test public void showsOnlyTheSettingsOrganizationsAndNoResults() throws Exception {
		useDistrict();
		// Ids 3 and 5 are stored under myOrgs. Passing that key as orgIdFilterSetting limits the
		// list to those two, so searching for an organization outside them shows No results.
		SettingsManager.addRecentInteger(Setting.fromKey("myOrgs"), 3);
		SettingsManager.addRecentInteger(Setting.fromKey("myOrgs"), 5);
		final OrgChooser chooser = Robolectric.buildActivity(OrgChooser.class, new Intent().putExtra("orgIdFilterSetting", "myOrgs").putExtra("title", "Pick")).setup().get();
		assertEquals("Pick", chooser.getTitle());
		assertShows("[Maple Elementary] [District Office] ", chooser.findViewById(R.id.list));
		chooser.onQueryTextChange("Oak");
		assertShows("[No results] ", chooser.findViewById(android.R.id.content));
	}
}
